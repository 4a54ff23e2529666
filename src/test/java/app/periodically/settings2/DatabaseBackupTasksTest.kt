package app.periodically.settings2

import android.database.ContentObserver
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.periodically.database.MyContentProvider
import app.periodically.receivers.PredictionReminderReceiver
import app.periodically.reminder.ReminderTestSupport.alarmFor
import app.periodically.reminder.ReminderTestSupport.context
import app.periodically.reminder.ReminderTestSupport.day
import app.periodically.reminder.ReminderTestSupport.insertEvent
import app.periodically.reminder.ReminderTestSupport.reset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DatabaseBackupTasksTest {
    /** Stands in for MainActivity's two callbacks. */
    class Host : FragmentActivity(), ExportDatabaseTask.ExportCallback, ImportDatabaseTask.ImportCallback {
        val results = mutableListOf<String>()
        override fun onExportFinished(resultCode: Int) { results += "export $resultCode" }
        override fun onImportFinished(resultCode: Int, prefName: String) { results += "import $resultCode $prefName" }
    }

    private fun names(): List<String> = context.contentResolver.query(MyContentProvider.eventsUri, arrayOf("events_name"), null, null, "events_name")!!
        .use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }

    @Test
    fun backupFileRestoresItsEventsAndReminders() {
        reset()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        insertEvent("Dentist", prediction = day(3), predictionDays = 1)
        val file = Uri.fromFile(File(context.cacheDir, "backup.db"))
        ExportDatabaseTask(host, file, "202501021530").execute()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("202501021530", PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_BACKUP_MANUAL_LAST", null))

        insertEvent("Haircut")
        var changed = false
        context.contentResolver.registerContentObserver(MyContentProvider.eventsUri, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) { changed = true }
        })
        ImportDatabaseTask(host, file, "PREF_BACKUP_MANUAL_RESTORE").execute()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Dentist"), names())
        assertNotNull(alarmFor(PredictionReminderReceiver::class.java))
        assertEquals(true, changed)
        assertEquals(listOf("export 0", "import 0 PREF_BACKUP_MANUAL_RESTORE"), host.results)
    }

    @Test
    fun fileThatIsNotADatabaseIsRefused() {
        reset()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        insertEvent("Dentist")
        val file = File(context.cacheDir, "notes.txt").apply { writeText("not a database") }
        ImportDatabaseTask(host, Uri.fromFile(file), "PREF_BACKUP_MANUAL_RESTORE").execute()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("import 3 PREF_BACKUP_MANUAL_RESTORE"), host.results)
        assertEquals(listOf("Dentist"), names())
    }
}
