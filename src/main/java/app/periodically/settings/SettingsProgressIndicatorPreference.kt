/*
 * Preference row that can show or hide a progress indicator in its layout. setShowProgress stores
 * the flag and calls notifyChanged so the list rebinds the row, and onBindViewHolder then makes
 * the view with id progress_indicator visible or gone; a layout without that view is left as it
 * is.
 */
package app.periodically.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import app.periodically.R

class SettingsProgressIndicatorPreference : Preference {
    private var showProgress = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context)

    fun setShowProgress(value: Boolean) {
        showProgress = value
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val progressView = holder.findViewById(R.id.progress_indicator) ?: return

        progressView.visibility = if (showProgress) View.VISIBLE else View.GONE
    }
}
