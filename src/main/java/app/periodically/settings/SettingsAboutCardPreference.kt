package app.periodically.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.periodically.R
import app.billing.BillingManager
import java.util.Calendar
import java.util.Locale
import app.periodically.util.AppUtils

/**
 * Preference item to show some information about the app
 */
public class SettingsAboutCardPreference : Preference {
    
    /**
     * The two-argument constructor is the one used when the preference is inflated from XML; the
     * one-argument form is for creating it in code.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    
    constructor(context: Context) : super(context)
    
    /**
     * When AppUtils returns no version name, the line holds only the app name, and the label still
     * starts on a new line.
     */
    private fun bindVersionInfo(holder: PreferenceViewHolder) {
        val appVersionBuilder = StringBuilder()
        appVersionBuilder.append(context.getString(R.string.app_name))
        val versionName = AppUtils.getAppVersionName(context)
        if (null != versionName) appVersionBuilder.append(" ").append(versionName)
        appVersionBuilder.append("\n(")
        // Premium status is read on every bind, so the label changes only after the card is bound
        // again.
        if (BillingManager.isPremium(context))
            appVersionBuilder.append(context.getString(R.string.premium_version))
        else
            appVersionBuilder.append(context.getString(R.string.free_version))
        appVersionBuilder.append(")")
        val appVersionTextView = holder.findViewById(R.id.app_version) as TextView
        appVersionTextView.text = appVersionBuilder.toString()
    }
    
    private fun bindCopyright(holder: PreferenceViewHolder) {
        val copyright = holder.findViewById(R.id.copyright) as TextView
        val symbol = context.getString(R.string.copyright_symbol)
        val name = context.getString(R.string.developer_name)
        // Locale.ENGLISH makes the year use ASCII digits on every device locale; the year comes
        // from the device clock on each bind.
        val year = String.format(Locale.ENGLISH, "%d", Calendar.getInstance().get(Calendar.YEAR))
        copyright.text = "$symbol $name $year"
    }
    
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        bindVersionInfo(holder)
        bindCopyright(holder)
    }
}
