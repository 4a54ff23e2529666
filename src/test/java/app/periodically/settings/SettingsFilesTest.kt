package app.periodically.settings

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import app.periodically.events2.CoreTestData
import app.periodically.events2.CoreTestData.addHistory
import app.periodically.events2.CoreTestData.insertEvent
import app.periodically.events2.CoreTestData.run
import app.periodically.events2.ExportCsvTask
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
}
