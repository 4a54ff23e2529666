/*
 * Runs off the main thread to copy the app's SQLite database file into a chosen Uri, then reports
 * an integer result code to the launching activity. doInBackground first checkpoints the
 * write-ahead log so the main file holds all committed data, then copies the file while holding a
 * transaction, and saves the backup timestamp only after a successful copy. resultCode carries the
 * outcome from the background steps to onPostExecute: 0 for success, 2 for a failed copy.
 */
package app.periodically.settings2

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.ParcelFileDescriptor
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.periodically.database.EventsDatabaseHelper
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.ref.WeakReference

/**
 * Copies the app's database to the given backup Uri and records the backup date.
 */
class ExportDatabaseTask(context: Context, private var backupUri: Uri, private var backupDateYmdHm: String) : AsyncTask<Unit, Void, Unit>() {

    /**
     * The constructor throws ClassCastException unless the context is a FragmentActivity; the weak
     * reference lets that activity be collected if it goes away before the task finishes.
     */
    private var activityRef: WeakReference<FragmentActivity> = WeakReference(context as FragmentActivity)
    private val taskAppContext = context.applicationContext
    private var resultCode = 0

    private fun checkpointWal() {
        val db = EventsDatabaseHelper.getInstance(taskAppContext).readableDatabase
        // Write the WAL contents back into the main database file before copying it. The pragma
        // runs only when its cursor is stepped.
        db.rawQuery("pragma wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
    }

    private fun exportDatabase() {
        val db = EventsDatabaseHelper.getInstance(taskAppContext).writableDatabase
        // Android begins this transaction in exclusive mode, so other writers wait while the file
        // is copied; nothing is written inside it, so marking it successful commits no changes.
        db.beginTransaction()
        try {
            try {
                val `in` = FileInputStream(taskAppContext.getDatabasePath("periodically.db"))
                val parcel: ParcelFileDescriptor? = taskAppContext.contentResolver.openFileDescriptor(backupUri, "w")
                if (parcel == null) {
                    throw Exception()
                }
                val out = FileOutputStream(parcel.fileDescriptor)
                val sourceChannel = `in`.channel
                val destChannel = out.channel
                // Copies size() bytes of the database file into the backup, starting at offset 0.
                destChannel.transferFrom(sourceChannel, 0, sourceChannel.size())
                sourceChannel.close()
                `in`.close()
                destChannel.close()
                out.close()
                parcel.close()
                resultCode = 0
                EventsDatabaseHelper.getInstance(taskAppContext).writableDatabase.setTransactionSuccessful()
            } catch (e: Exception) {
                // Any failure, including a null descriptor from the resolver, lands here, and the
                // transaction then ends without being marked successful.
                resultCode = 2
            }
        } finally {
            EventsDatabaseHelper.getInstance(taskAppContext).writableDatabase.endTransaction()
        }
    }

    private fun saveBackupDate() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(taskAppContext)
        sharedPrefs.edit().putString("PREF_BACKUP_MANUAL_LAST", backupDateYmdHm).apply()
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        checkpointWal()
        exportDatabase()
        if (resultCode != 0) {
            return null
        }
        saveBackupDate()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        // If the activity is gone, no callback is made; otherwise it must implement ExportCallback
        // or the cast throws.
        val activity = activityRef.get() ?: return
        (activity as ExportCallback).onExportFinished(resultCode)
    }

    interface ExportCallback {
        fun onExportFinished(resultCode: Int)
    }

}
