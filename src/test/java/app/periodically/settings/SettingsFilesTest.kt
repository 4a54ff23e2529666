/*
 * Checks the technical report that TechnicalDataReporter writes to technical_data.txt in the app's
 * files folder, on a bare AppCompatActivity that has the app's theme and notification channels.
 * Each test starts from CoreTestData.reset(), asks for a report, runs the main looper, then reads
 * the file back. The first test fires the text-to-speech start by hand and checks several report
 * lines. The second installs a shadow whose engine fails inside its own constructor, so the report
 * must be written with no later callback.
 */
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The technical report that the feedback dialog mails (SettingsTest follows the mail itself). */
@RunWith(RobolectricTestRunner::class)
class SettingsFilesTest {
    @Before
    fun setUp() = CoreTestData.reset()

    private fun host(): AppCompatActivity {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup(), so it is already in effect when onCreate builds the
        // activity's views.
        controller.get().setTheme(R.style.ThemeDayNight)
        // The channels are needed because the report lists each notification channel with its
        // importance, as the expected "(Lateness reminders)" line shows.
        return controller.setup().get().also { createNotificationChannels(it) }
    }

    @Test
    fun technicalReportDescribesTheSettingsAndAnEmailAppIsAskedForWhenThereIsNone() {
        val host = host()
        // Worked values: week start 6 must read "Sunday". "202401051230" must read "Jan 5, 2024,
        // 12:30". The unreadable "x" must come out as "null".
        PreferenceManager.getDefaultSharedPreferences(host).edit().putInt("PREF_WEEK_START", 6)
            .putString("PREF_BACKUP_MANUAL_LAST", "202401051230").putString("PREF_BACKUP_AUTO_LAST", "x").commit()

        // The report is built once the text-to-speech engine reports its start.
        TechnicalDataReporter(host).generateReport("Question")
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        val report = File(host.filesDir, "technical_data.txt").readText()
        for (line in listOf("Week starts on: Sunday", "Last manual backup: Jan 5, 2024, 12:30", "Last auto backup: null",
                "Init status: success", "(Lateness reminders) importance_default (High)")) {
            // The trailing "\n" makes each expected text match through the end of its line, so a
            // longer value on that line does not pass.
            assertTrue(line, report.contains(line + "\n"))
        }
        // No mail app is registered here, so the reporter shows a MessageDialogFragment instead of
        // starting an intent. single() also fails if any other fragment is present.
        assertTrue(host.supportFragmentManager.fragments.single() is MessageDialogFragment)
    }

    @Test
    @Config(shadows = [NoEngineTextToSpeech::class])
    fun technicalReportIsWrittenWhenTheEngineFailsInsideItsConstructor() {
        val host = host()
        TechnicalDataReporter(host).generateReport("Question")
        // No onInit is fired by hand here, because the shadow calls the listener before the
        // constructor returns.
        shadowOf(Looper.getMainLooper()).idle()
        val report = File(host.filesDir, "technical_data.txt").readText()
        assertTrue(report, report.contains("Init status: error (-1)\n"))
    }

    /** A device with no usable engine: TextToSpeech reports the failure inside its constructor. */
    @Implements(TextToSpeech::class)
    class NoEngineTextToSpeech : ShadowTextToSpeech() {
        @RealObject
        private lateinit var engine: TextToSpeech

        @Implementation
        override fun initTts(): Int {
            // Reads the listener that the app passed to the real TextToSpeech from its private
            // field and calls it with ERROR, which is -1, so the report must show "error (-1)".
            ReflectionHelpers.getField<TextToSpeech.OnInitListener>(engine, "mInitListener").onInit(TextToSpeech.ERROR)
            return TextToSpeech.ERROR
        }
    }
}
