/*
 * Keeps a flag for whether the restore tip view shows, and applies it each time the preference's
 * row is bound, after setAutoBackupVisible asks for a rebind.
 */
package app.periodically.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.periodically.R

/** A [Preference] whose restore tip view can be shown or hidden. */
class SettingsRestoreAutoBackupPreference : Preference {

    private var autoBackupVisible: Boolean = false

    constructor(context: Context) : super(context)
    constructor(context: Context, set: AttributeSet?) : super(context, set)

    fun setAutoBackupVisible(visible: Boolean) {
        autoBackupVisible = visible
        // Requests a rebind so onBindViewHolder applies the new flag.
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Returns early, changing nothing, when the bound layout has no tip view.
        val icon = (holder.findViewById(R.id.restore_auto_backup_tip) ?: return)
        icon.visibility = if (autoBackupVisible) View.VISIBLE else View.GONE
    }
}
