package app.periodically.settings

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.periodically.R
import app.periodically.events2.CoreTestData
import app.periodically.events2.CoreTestData.addHistory
import app.periodically.events2.CoreTestData.insertEvent
import app.periodically.events2.CoreTestData.run
import app.periodically.events2.ExportCsvTask
import app.periodically.reminder.createNotificationChannels
import app.periodically.util.MessageDialogFragment
import app.periodically.util.TechnicalDataReporter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

/** The files that the settings share through the app's FileProvider. */
@RunWith(RobolectricTestRunner::class)
class SettingsFilesTest {
    class ExportHost : FragmentActivity(), ExportCsvTask.ExportListener {
        var exportUri: Uri? = null
        override fun onExportFinished(exportUri: Uri?) { this.exportUri = exportUri }
    }

    @Before
    fun setUp() = CoreTestData.reset()

    private fun ExportHost.export(eventIds: ArrayList<Int>?): List<String> {
        ExportCsvTask(this, eventIds).run()
        assertEquals("content://app.periodically.fileprovider/files/Periodically.csv", exportUri.toString())
        return File(filesDir, "Periodically.csv").readLines()
    }

    @Test
    fun csvExportQuotesNamesAndNotesAndKeepsTheChosenEvents() {
        val run = insertEvent("Run \"5k\"")
        val yoga = insertEvent("Yoga")
        addHistory(run, "20240105", note = "felt \"great\"")
        addHistory(run, "20240101")
        addHistory(yoga, "20240103", note = "calm")
        val host = Robolectric.buildActivity(ExportHost::class.java).setup().get()

        val header = "\"Event\",\"Occurrence\",\"Note\""
        assertEquals(listOf(header, "\"Run \"\"5k\"\"\",\"20240101\",", "\"Run \"\"5k\"\"\",\"20240105\",\"felt \"\"great\"\"\""),
            host.export(arrayListOf(run)))
        // Select all hands no ids: every event's history, sorted by name and date.
        assertEquals(listOf(header, "\"Run \"\"5k\"\"\",\"20240101\",", "\"Run \"\"5k\"\"\",\"20240105\",\"felt \"\"great\"\"\"",
            "\"Yoga\",\"20240103\",\"calm\""), host.export(null))
    }

    /** The report is built once the text-to-speech engine reports its start. */
    private fun AppCompatActivity.report(subject: String): String {
        TechnicalDataReporter(this).generateReport(subject)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        return File(filesDir, "technical_data.txt").readText()
    }

    @Test
    fun technicalReportIsMailedAsAnAttachmentOrAnEmailAppIsAskedFor() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.ThemeDayNight)
        val host = controller.setup().get()
        createNotificationChannels(host)
        PreferenceManager.getDefaultSharedPreferences(host).edit().putInt("PREF_WEEK_START", 6)
            .putString("PREF_BACKUP_MANUAL_LAST", "202401051230").putString("PREF_BACKUP_AUTO_LAST", "x").commit()

        val report = host.report("Question")
        for (line in listOf("Week starts on: Sunday", "Last manual backup: Jan 5, 2024, 12:30", "Last auto backup: null",
                "Init status: success", "(Lateness reminders) importance_default (High)")) {
            assertTrue(line, report.contains(line + "\n"))
        }
        assertTrue(host.supportFragmentManager.fragments.single() is MessageDialogFragment)

        val mail = ComponentName("org.mail", "org.mail.Compose")
        shadowOf(host.packageManager).addActivityIfNotPresent(mail)
        shadowOf(host.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND))
        host.report("Problem")
        val email = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals("mailto:", email.selector!!.dataString)
        assertEquals("Problem (Periodically 1.0)", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertArrayEquals(arrayOf("dev@periodically.app"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("content://app.periodically.fileprovider/files/technical_data.txt",
            email.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        assertTrue(email.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
