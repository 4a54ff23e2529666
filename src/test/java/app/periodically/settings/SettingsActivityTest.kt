/*
 * Opens SettingsActivity directly and drives its preference rows. row finds a preference in the
 * SettingsMainFragment held by content_frame. click performs the preference and runs deliver.
 * choose answers the list dialog a click opened, and pick answers the document picker. setUp gives
 * each test a fresh database and reminder environment, so events inserted before opening are what
 * backup writes and what restore replaces. Results are read from shared preferences, row
 * summaries, the snackbar text and the events provider.
 */
package app.periodically.settings

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import app.periodically.R
import app.periodically.database.MyContentProvider
import app.periodically.reminder.ReminderTestSupport.context
import app.periodically.reminder.ReminderTestSupport.deliver
import app.periodically.reminder.ReminderTestSupport.eventNames
import app.periodically.reminder.ReminderTestSupport.insertEvent
import app.periodically.reminder.ReminderTestSupport.reset
import app.periodically.settings2.ThemeDialog
import app.periodically.settings2.WeekStartDialog
import app.periodically.settings2.WidgetStyleDialog
import app.periodically.writeVersionOneDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The earlier version's settings screen, started by an explicit intent. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)

    @Before
    fun setUp() = reset()

    /**
     * A null intent builds the activity with its default launch intent. Passing the recorded
     * restart intent replays the theme restart.
     */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

    /**
     * The cast fails if content_frame holds another fragment, for example after the About row has
     * replaced it.
     */
    private val SettingsActivity.screen get() = supportFragmentManager.findFragmentById(R.id.content_frame) as SettingsMainFragment

    private fun SettingsActivity.row(key: String) = screen.findPreference<Preference>(key)

    private fun SettingsActivity.click(key: String) {
        row(key)!!.performClick()
        deliver()
    }

    /** Picks an item of the single-choice dialog that the last click opened. */
    private inline fun <reified T : DialogFragment> SettingsActivity.choose(position: Int) {
        // single fails unless exactly one fragment of type T is attached, so only one such dialog
        // may be open.
        val dialog = supportFragmentManager.fragments.single { it is T } as T
        (dialog.dialog as AlertDialog).listView.performItemClick(null, position, position.toLong())
        deliver()
    }

    /** Answers the document picker that the last click opened. */
    private fun SettingsActivity.pick(file: File): Intent {
        // nextStartedActivityForResult takes the recorded request. Its intent is passed back with
        // the result so the activity matches the answer to that request.
        val started = shadowOf(this).nextStartedActivityForResult
        // The result carries a file: URI pointing at the given file.
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        deliver()
        return started.intent
    }

    private fun SettingsActivity.snackbar() =
        window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString()

    @Test
    fun opensWithTheMainFragmentWhoseAboutRowShowsTheAboutScreen() {
        val activity = open()
        assertEquals("Settings", activity.supportActionBar!!.title)
        assertEquals("About Periodically", activity.row("PREF_ABOUT")!!.title)
        // No consent was ever stored: the ads consent row is gone.
        assertNull(activity.row("PREF_ADS_CONSENT"))
        activity.click("PREF_ABOUT")
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_frame) is SettingsAboutFragment)
    }

    @Test
    fun themeWidgetStyleAndWeekStartRowsChangeTheirSettings() {
        val activity = open()
        activity.click("PREF_WIDGET_STYLE")
        activity.choose<WidgetStyleDialog>(1)
        assertEquals(1, prefs.getInt("PREF_WIDGET_STYLE", 0))
        assertEquals("Compact", activity.row("PREF_WIDGET_STYLE")!!.summary)

        activity.click("PREF_WEEK_START")
        activity.choose<WeekStartDialog>(0)
        // Position 0 of the week start dialog is Saturday, which is stored as 5.
        assertEquals(5, prefs.getInt("PREF_WEEK_START", 0))
        assertEquals("Saturday", activity.row("PREF_WEEK_START")!!.summary)

        // A new theme restarts the screen, which then shows in it.
        activity.click("PREF_THEME")
        activity.choose<ThemeDialog>(1)
        assertEquals(1, prefs.getInt("PREF_THEME", 0))
        // Advances the looper by 200 ms so delayed work, such as the restart, gets to run.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(200))
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.getBooleanExtra("THEME_CHANGED", false))
        val restarted = open(restart)
        // Theme 1 gives the restarted screen a night UI mode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, restarted.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun backupRowWritesTheDatabaseToTheChosenFile() {
        insertEvent("Dentist")
        val activity = open()
        val file = File(context.cacheDir, "backup.db")
        activity.click("PREF_BACKUP_DATABASE")
        val picker = activity.pick(file)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE)!!.startsWith("Periodically Backup ("))
        // The chosen file is opened as a plain SQLite database to check that the event row reached
        // it.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("select events_name from events", null).use { it.moveToFirst(); assertEquals("Dentist", it.getString(0)) }
        }
    }

    @Test
    fun restoreRowBringsBackAVersionOneFile() {
        val file = File(context.cacheDir, "v1.db")
        writeVersionOneDatabase(file)
        // Inserted before the restore. Afterwards only the file's event remains: Haircut, with
        // archived 0.
        insertEvent("Dentist")
        val activity = open()
        activity.click("PREF_RESTORE_DATABASE")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, activity.pick(file).action)
        assertEquals("Backup restored", activity.snackbar())
        context.contentResolver.query(MyContentProvider.eventsUri, arrayOf("events_name", "events_archived"), null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("Haircut", it.getString(0))
            assertEquals(0, it.getInt(1))
        }
    }

    @Test
    fun restoreRowKeepsTheEventsWhenTheFileIsNoDatabaseOrFromANewerVersion() {
        insertEvent("Dentist")
        val activity = open()

        activity.click("PREF_RESTORE_DATABASE")
        activity.pick(File(context.cacheDir, "notes.txt").apply { writeText("not a database") })
        // A text file is refused with the snackbar code 4, and the Dentist event survives.
        assertEquals("Error: 4", activity.snackbar())
        assertEquals(listOf("Dentist"), eventNames())

        val newer = File(context.cacheDir, "v7.db")
        // An empty database whose user_version is 7. Restoring it leaves the events untouched.
        SQLiteDatabase.openOrCreateDatabase(newer, null).use { it.version = 7 }
        activity.click("PREF_RESTORE_DATABASE")
        activity.pick(newer)
        assertEquals(listOf("Dentist"), eventNames())
    }
}
