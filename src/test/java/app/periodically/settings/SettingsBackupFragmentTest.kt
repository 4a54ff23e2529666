/*
 * Reaches the backup preferences through MainActivity's toolbar menu and Settings. It then tests
 * local backup and restore, choosing the Drive account, uploading and restoring from Drive, and
 * the scheduled backup worker. setUp gives every test a synchronous WorkManager, a local
 * DriveServer whose root URL goes into the periodically.drive.url system property, and no system
 * credential service. tearDown undoes the property and stops the server. The drive property builds
 * a Drive client against that same server so tests can seed and list files in appDataFolder.
 * RecordingAppWidgetManager records which widgets a restore refreshes.
 */
package app.periodically.settings

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.periodically.R
import app.periodically.main.MainActivity
import app.periodically.main.Screens
import app.periodically.main.Screens.launch
import app.periodically.main.Screens.menu
import app.periodically.main.Screens.shown
import app.periodically.receivers.PredictionReminderReceiver
import app.periodically.reminder.ReminderTestSupport.alarmFor
import app.periodically.reminder.ReminderTestSupport.context
import app.periodically.reminder.ReminderTestSupport.day
import app.periodically.reminder.ReminderTestSupport.deliver
import app.periodically.reminder.ReminderTestSupport.eventNames
import app.periodically.reminder.ReminderTestSupport.insertEvent
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import drive.DriveServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager
import java.io.File
import java.time.LocalDate

/** The backup screen as a user reaches it: event list, Settings, Backup. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAppWidgetManager::class])
class SettingsBackupFragmentTest {
    private lateinit var server: DriveServer
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)
    /** Google's Drive API as a client sees it, for seeding and reading the replacement. */
    private val drive get() = Drive.Builder(NetHttpTransport(), GsonFactory()) { it.headers.authorization = "Bearer test" }
        .setRootUrl(server.rootUrl).setApplicationName("test").build()

    @Before
    fun setUp() {
        Screens.reset()
        // Robolectric's system credential service never answers; without one, Credential Manager
        // uses the provider that the manifest names, as on Android before 14.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // SynchronousExecutor runs work on the calling thread, so a worker finishes within the
        // test driver's call.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = DriveServer.start()
        System.setProperty("periodically.drive.url", server.rootUrl)
    }

    @After
    fun tearDown() {
        // Cleared before stopping, so nothing later reads the URL of a server that is no longer
        // running.
        System.clearProperty("periodically.drive.url")
        server.stop()
    }

    /** An account on the device: Robolectric keeps accounts per context, so the activity's gets it too. */
    private fun addAccount(activity: Context? = null) = listOfNotNull(context, activity).forEach {
        // Called with no activity, as the worker test does, this adds the account to the
        // application context only.
        AccountManager.get(it).addAccountExplicitly(Account("ann@example.com", "com.google"), null, null)
    }

    private fun open() = launch().apply {
        menu(R.id.event_list_toolbar, R.id.action_settings)
        click(this, "PREF_BACKUP")
    }

    /**
     * The !! makes a missing row fail at the lookup rather than later.
     */
    private fun MainActivity.row(key: String) = shown<PreferenceFragmentCompat>()!!.findPreference<Preference>(key)!!

    private fun click(activity: MainActivity, key: String) {
        activity.row(key).performClick()
        deliver()
    }

    /** Answers the document picker that the last click opened. */
    private fun pick(activity: MainActivity, uri: Uri): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        deliver()
        return started.intent
    }

    private fun snackbar(activity: MainActivity) =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString()

    /**
     * setOrderBy "name desc" lists names in reverse order, and with date-stamped names that puts
     * the newest first.
     */
    private fun driveNames() = drive.files().list().setSpaces("appDataFolder").setOrderBy("name desc").execute().files.map { it.name }

    /**
     * Returns the unique work named autoBackup that is not cancelled, or null. It is also null
     * when more than one such entry exists.
     */
    private fun autoBackup() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("autoBackup").get().singleOrNull { it.state != WorkInfo.State.CANCELLED }

    @Test
    fun manualBackupWritesTheFileAndRestoreBringsItsEventsBack() {
        // The prediction is 3 days ahead with a 1-day reminder, so a restore has an alarm to set
        // again.
        insertEvent("Dentist", prediction = day(3), predictionDays = 1)
        val activity = open()
        val file = Uri.fromFile(File(context.cacheDir, "backup.db"))
        click(activity, "PREF_BACKUP_MANUAL_MAKE")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(activity, file).action)
        assertEquals("Done", snackbar(activity))
        val summary = activity.row("PREF_BACKUP_MANUAL_COMMENT").summary.toString()
        // Only the summary's prefix and the current year are checked.
        assertTrue(summary, summary.startsWith("Last backup: ") && summary.contains(LocalDate.now().year.toString()))

        // Added after the backup, so restoring that file must drop it.
        insertEvent("Haircut")
        val widget = RecordingAppWidgetManager.addWidget()
        click(activity, "PREF_BACKUP_MANUAL_RESTORE")
        // refreshedBy collects the widget refreshes made while the picker result is handled.
        val refreshed = RecordingAppWidgetManager.refreshedBy { assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(activity, file).action) }
        assertEquals(listOf("Dentist"), eventNames())
        assertTrue(alarmFor(PredictionReminderReceiver::class.java) != null)
        assertEquals(listOf(widget), refreshed)
        assertEquals("Backup restored", snackbar(activity))
    }

    @Test
    fun documentThatCannotBeOpenedIsReportedAndChangesNothing() {
        insertEvent("Dentist")
        val activity = open()
        click(activity, "PREF_BACKUP_MANUAL_RESTORE")
        pick(activity, Uri.fromFile(File(context.cacheDir, "missing.db")))
        // A missing file is reported with code 3, and the events stay as they were.
        assertEquals("Error: 3", snackbar(activity))
        assertEquals(listOf("Dentist"), eventNames())
    }

    @Test
    fun choosingTheDriveAccountSchedulesTheBackupOnTheChosenNetwork() {
        // Marks the app as paid. Without this, the account row opens the premium dialog instead.
        prefs.edit().putBoolean("PREF_PREMIUM_INAPP", true).commit()
        val activity = open()
        click(activity, "PREF_BACKUP_AUTO_ACCOUNT")
        // With no account on the device, nothing is stored and no work is scheduled.
        assertNull(prefs.getString("PREF_BACKUP_AUTO_ACCOUNT", null))
        assertEquals("No data found.", snackbar(activity))
        assertNull(autoBackup())

        // The account goes into both contexts, so the lookup made from the activity finds it.
        addAccount(activity)
        click(activity, "PREF_BACKUP_AUTO_ACCOUNT")
        assertEquals("ann@example.com", prefs.getString("PREF_BACKUP_AUTO_ACCOUNT", null))
        assertEquals("ann@example.com", activity.row("PREF_BACKUP_AUTO_ACCOUNT").summary)
        // Choosing an account enqueues the backup, needing any connected network. The Wi-Fi row
        // then changes that to unmetered.
        assertEquals(NetworkType.CONNECTED, autoBackup()!!.constraints.requiredNetworkType)

        click(activity, "PREF_BACKUP_AUTO_WIFI")
        assertEquals(NetworkType.UNMETERED, autoBackup()!!.constraints.requiredNetworkType)
    }

    @Test
    fun unpaidAppOffersPremiumInsteadOfDrive() {
        val activity = open()
        addAccount(activity)
        click(activity, "PREF_BACKUP_AUTO_ACCOUNT")
        assertTrue(activity.supportFragmentManager.findFragmentByTag("PremiumFeatureDialog") != null)
        assertNull(prefs.getString("PREF_BACKUP_AUTO_ACCOUNT", null))
        // Without premium, the make-now row stays disabled.
        assertEquals(false, activity.row("PREF_BACKUP_AUTO_MAKE_NOW").isEnabled)
    }

    @Test
    fun backUpNowUploadsAndRestoreFromDriveListsNewestFirst() {
        prefs.edit().putBoolean("PREF_PREMIUM_INAPP", true).putString("PREF_BACKUP_AUTO_ACCOUNT", "ann@example.com").commit()
        // A seeded empty backup whose name sorts after every current-year name.
        drive.files().create(com.google.api.services.drive.model.File().setName("200001010000old").setParents(listOf("appDataFolder")),
            ByteArrayContent("application/x-sqlite3", ByteArray(0))).execute()
        insertEvent("Dentist")
        val activity = open()
        addAccount(activity)
        click(activity, "PREF_BACKUP_AUTO_MAKE_NOW")
        assertEquals("Done", snackbar(activity))
        // The upload adds a second file beside the seeded one.
        assertEquals(2, driveNames().size)
        assertTrue(prefs.getString("PREF_BACKUP_AUTO_LAST", null)!!.startsWith(LocalDate.now().year.toString()))

        insertEvent("Haircut")
        click(activity, "PREF_BACKUP_AUTO_RESTORE")
        val dialog = (activity.supportFragmentManager.fragments.single { it is RestoreBackupDialog } as AppCompatDialogFragment).dialog as AlertDialog
        // The restore dialog lists both files. Item 0 is the new upload and item 1 is the seeded
        // file from 2000.
        assertEquals(2, dialog.listView.adapter.count)
        assertTrue(dialog.listView.adapter.getItem(0).toString().contains(LocalDate.now().year.toString()))
        assertTrue(dialog.listView.adapter.getItem(1).toString().contains("2000"))
        // Restoring the newest file, made while only Dentist existed, removes Haircut.
        dialog.listView.performItemClick(null, 0, 0)
        deliver()
        assertEquals(listOf("Dentist"), eventNames())
        assertEquals("Backup restored", snackbar(activity))
    }

    @Test
    fun workerUploadsForAPremiumAppAndKeepsTheNewestThirty() {
        for (i in 1..30) {
            // %02d pads the counter, so the names run from 200001010001 to 200001010030.
            drive.files().create(com.google.api.services.drive.model.File().setName("2000010100%02d".format(i)).setParents(listOf("appDataFolder")),
                ByteArrayContent("application/x-sqlite3", ByteArray(0))).execute()
        }
        fun runWorker() {
            // rescheduleBackup enqueues the unique work. The test driver then marks its
            // constraints and initial delay as met, which runs it synchronously.
            BackupWorker.rescheduleBackup(context)
            val id = autoBackup()!!.id
            WorkManagerTestInitHelper.getTestDriver(context)!!.run { setAllConstraintsMet(id); setInitialDelayMet(id) }
        }
        addAccount()
        prefs.edit().putString("PREF_BACKUP_AUTO_ACCOUNT", "ann@example.com").commit()
        // Not premium yet: the worker uploads nothing and PREF_BACKUP_AUTO_LAST stays unset.
        runWorker()
        assertEquals(30, driveNames().size)
        assertNull(prefs.getString("PREF_BACKUP_AUTO_LAST", null))

        prefs.edit().putBoolean("PREF_PREMIUM_INAPP", true).commit()
        // Premium: one upload makes 31 files. 200001010001, the last in name order, is removed,
        // leaving 30 with 200001010002 last.
        runWorker()
        val names = driveNames()
        assertEquals(30, names.size)
        assertTrue(names.first().startsWith(LocalDate.now().year.toString()))
        assertEquals("200001010002", names.last())
    }
}
