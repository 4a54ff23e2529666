package app.periodically.settings

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.periodically.R
import app.periodically.events2.CoreTestData
import app.periodically.reminder.createNotificationChannels
import app.periodically.util.MessageDialogFragment
import app.periodically.util.TechnicalDataReporter
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

/** The technical report that the feedback dialog mails (SettingsTest follows the mail itself). */
@RunWith(RobolectricTestRunner::class)
class SettingsFilesTest {
    @Before
    fun setUp() = CoreTestData.reset()

    @Test
    fun technicalReportDescribesTheSettingsAndAnEmailAppIsAskedForWhenThereIsNone() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.ThemeDayNight)
        val host = controller.setup().get()
        createNotificationChannels(host)
        PreferenceManager.getDefaultSharedPreferences(host).edit().putInt("PREF_WEEK_START", 6)
            .putString("PREF_BACKUP_MANUAL_LAST", "202401051230").putString("PREF_BACKUP_AUTO_LAST", "x").commit()

        // The report is built once the text-to-speech engine reports its start.
        TechnicalDataReporter(host).generateReport("Question")
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        val report = File(host.filesDir, "technical_data.txt").readText()
        for (line in listOf("Week starts on: Sunday", "Last manual backup: Jan 5, 2024, 12:30", "Last auto backup: null",
                "Init status: success", "(Lateness reminders) importance_default (High)")) {
            assertTrue(line, report.contains(line + "\n"))
        }
        assertTrue(host.supportFragmentManager.fragments.single() is MessageDialogFragment)
    }
}
