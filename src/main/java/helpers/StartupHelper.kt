/*
 * Compares the installed version code with the one stored in the default shared preferences, and
 * writes only when the two differ.
 */
package helpers

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import androidx.preference.PreferenceManager

/**
 * Start-up housekeeping, run once per process: when the app starts in a version other than the one
 * stored at its last start, the event list shows its "app updated" card. A first install only
 * stores its version.
 */
class StartupHelper(private val context: Context) {
    fun run() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
        // -1 stands for no stored version, as on a first install.
        val storedVersionCode = prefs.getLong("PREF_VERSION_CODE", -1)
        if (storedVersionCode == versionCode) return
        val editor = prefs.edit().putLong("PREF_VERSION_CODE", versionCode)
        // Any change sets the flag, a downgrade included: a stored 7 and an installed 6 differ.
        if (storedVersionCode != -1L) editor.putBoolean("PREF_SHOW_APP_UPDATED_MESSAGE", true)
        editor.apply()
    }
}
