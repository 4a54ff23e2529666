/*
 * Runs off the main thread to overwrite the app's database file with the bytes at a backup Uri,
 * then tells reminders, widgets and content observers that the data changed. The shared database
 * helper is closed before the copy and reopened afterwards, whatever the outcome. resultCode, read
 * later by onPostExecute, is 0 on success and 3 on failure, and it is passed to the activity
 * together with the unchanged prefName.
 */
package app.periodically.settings2

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.ParcelFileDescriptor
import androidx.fragment.app.FragmentActivity
import app.periodically.database.EventsDatabaseHelper
import app.periodically.database.MyContentProvider
import app.periodically.reminder.handleReminderAction
import app.periodically.widget.WidgetProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.ref.WeakReference

/**
 * Replaces the app's database with the backup at the given Uri.
 */
class ImportDatabaseTask(context: Context, private var backupUri: Uri, private var prefName: String) : AsyncTask<Unit, Void, Unit>() {

    private var activityRef: WeakReference<FragmentActivity> = WeakReference(context as FragmentActivity)
    private val taskAppContext = context.applicationContext
    private var resultCode = 0

    private fun notifyWidgets() {
        handleReminderAction(taskAppContext, 0)
        WidgetProvider.refreshWidgets(taskAppContext)
        taskAppContext.contentResolver.notifyChange(
            MyContentProvider.getEventsUri(), null
        )
    }

    private fun restoreDatabase() {
        // Closes the shared helper so that no open connection keeps using the file while it is
        // overwritten.
        EventsDatabaseHelper.getInstance(taskAppContext).close()
        try {
            val parcel: ParcelFileDescriptor? = taskAppContext.contentResolver.openFileDescriptor(backupUri, "r")
            if (parcel == null) {
                throw Exception()
            }
            val `in` = FileInputStream(parcel.fileDescriptor)
            val dbPath = taskAppContext.getDatabasePath("periodically.db")
            val out = FileOutputStream(dbPath)
            val sourceChannel = `in`.channel
            val destChannel = out.channel
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size())
            sourceChannel.close()
            `in`.close()
            destChannel.close()
            out.close()
            parcel.close()

            // Delete the old -shm and -wal files next to the restored database.
            var fd = File("${dbPath.path}-shm")
            // A leftover WAL belongs to the replaced database, and SQLite would otherwise read its
            // frames together with the restored file.
            if (fd.exists()) {
                fd.delete();
            }
            fd = File("${dbPath.path}-wal")
            if (fd.exists()) {
                fd.delete();
            }

            resultCode = 0
        } catch (e: Exception) {
            resultCode = 3
        }
        // Reopen the database
        EventsDatabaseHelper.getInstance(taskAppContext).readableDatabase
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        restoreDatabase()
        // notifyWidgets also runs after a failed restore, so reminders and widgets are refreshed
        // from whichever database was reopened.
        notifyWidgets()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        // If the activity is gone, no callback is made; otherwise the activity must implement
        // ImportCallback or the cast throws.
        val activity = activityRef.get() ?: return
        (activity as ImportCallback).onImportFinished(resultCode, prefName)
    }

    interface ImportCallback {
        fun onImportFinished(resultCode: Int, prefName: String)
    }

}
