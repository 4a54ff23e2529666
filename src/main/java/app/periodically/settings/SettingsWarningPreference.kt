/*
 * Preference whose warning icon is shown or removed by a flag that setWarningVisible stores before
 * asking for a re-bind.
 */
package app.periodically.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.periodically.R

class SettingsWarningPreference : Preference {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    private var visible = false

    fun setWarningVisible(visible: Boolean) {
        this.visible = visible
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // A layout without warning_icon is left unchanged.
        val icon = holder.itemView.findViewById<View>(R.id.warning_icon) ?: return
        // GONE removes the icon from layout instead of leaving an empty gap.
        icon.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
