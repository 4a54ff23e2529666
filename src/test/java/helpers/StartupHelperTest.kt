package helpers

import androidx.preference.PreferenceManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupHelperTest {
    @Test
    fun aFirstInstallShowsNoUpdateCardAndANewVersionShowsIt() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().clear().commit()
        StartupHelper(context).run()
        assertFalse(prefs.getBoolean("PREF_SHOW_APP_UPDATED_MESSAGE", false))
        // The manifest's versionCode is 1: a start after version 0 is an update.
        prefs.edit().putLong("PREF_VERSION_CODE", 0).commit()
        StartupHelper(context).run()
        assertTrue(prefs.getBoolean("PREF_SHOW_APP_UPDATED_MESSAGE", false))
    }
}
