/*
 * Backs up and restores the app's SQLite database, either to the hidden app-data space of a Google
 * Drive account or to a document the user picks through the system file picker. A Drive backup
 * runs as a fixed chain: stamp the start time, clear local files, checkpoint the WAL, copy the
 * database file into app storage, load the saved account, build the Drive client, upload, then
 * record the time. The instance carries state between those steps in lastBackupTime, backupFile,
 * backupAccount and drive, so each step relies on the earlier ones having run on the same
 * instance. Drive calls in the Task-based methods run on a serial background executor and report
 * back through SettingsBackupFragment callbacks.
 */
package app.periodically.settings

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import app.billing.BillingManager
import app.periodically.R
import app.periodically.database.EventsDatabaseHelper
import app.periodically.settings2.ExportDatabaseTask
import app.periodically.settings2.ImportDatabaseTask
import app.periodically.util.AppUtils
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.FileContent
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.FileList
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class BackupManager(private val context: Context) {

    // Shared Drive service (used by both backup and restore paths)
    private var drive: Drive? = null
    /**
     * Set by exportDatabase to the local copy that uploadFile sends; null until an export has run.
     */
    private var backupFile: File? = null

    /**
     * Epoch millis stamped by markBackupStart; every name and timestamp helper formats this value,
     * so they format time 0 until a start has been marked.
     */
    private var lastBackupTime = 0L
    private var backupAccount: Account? = null
    /**
     * One Calendar shared by the formatting helpers; each sets its time from lastBackupTime just
     * before reading it.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Twelve digits from year to minute; Drive names begin with it, so sorting names descending
     * lists the newest backup first.
     */
    private val fileTimestampFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
    private val displayNameFormat = SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.ENGLISH)

    fun scheduleBackup() {
        BackupWorker.scheduleBackup(context)
    }

    fun cancelBackup() {
        BackupWorker.cancelBackup(context)
    }

    fun startDriveBackup(callback: SettingsBackupFragment) {
        // performBackupTask runs on AsyncTask's serial executor, off the main thread and queued
        // behind earlier work there; any exception it throws fails the Task and leads to
        // onAutoBackupFailed.
        Tasks.call(AsyncTask.SERIAL_EXECUTOR) { performBackupTask(this) }
            .addOnSuccessListener { callback.onAutoBackupDone() }
            .addOnFailureListener { callback.onAutoBackupFailed() }
    }

    fun runScheduledBackup() {
        // Users without premium get no scheduled backup, and the method returns before any state
        // changes.
        if (!BillingManager.isPremium(context)) return
        markBackupStart()
        // Each failing step ends the run with nothing recorded and no callback.
        if (!clearFiles()) return
        checkpointWal()
        if (!exportDatabase()) return
        if (!loadBackupAccount()) return
        initDriveService()
        // The last-backup time is saved only when the upload succeeds, while pruning below runs
        // either way because the Drive client exists by then.
        if (uploadFile(backupFile)) {
            recordBackupTime()
        }
        pruneOldBackups()
    }

    /** Lists the Drive backups newest-first; passes FileList to callback on success. */
    fun listDriveBackups(callback: SettingsBackupFragment) {
        // Without a saved account the listing never starts and the fragment gets code 6; a failed
        // listing gives 7.
        if (!loadBackupAccount()) {
            callback.onAutoRestoreFailed(6)
            return
        }
        initDriveService()
        listBackupFilesAsync()
            .addOnSuccessListener { callback.onDriveFilesListed(it) }
            .addOnFailureListener { callback.onAutoRestoreFailed(7) }
    }

    /** Launches ACTION_CREATE_DOCUMENT via [launcher]; returns 0 if launched, non-zero error code otherwise. */
    fun launchCreateDocument(launcher: ActivityResultLauncher<Intent>): Int {
        // Stamping first makes the suggested title here and the timestamp exportToUri later hands
        // to ExportDatabaseTask come from the same moment.
        markBackupStart()
        return try {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/x-sqlite3"
                putExtra(Intent.EXTRA_TITLE, buildBackupDisplayName())
            }
            launcher.launch(intent)
            // Any exception from building or launching the intent, such as no activity to handle
            // it, is returned as 4.
            0
        } catch (e: Exception) { 4 }
    }

    fun exportToUri(uri: Uri?) {
        uri ?: return
        // formatBackupTimestamp reads lastBackupTime, so this expects launchCreateDocument to have
        // stamped it on this instance.
        ExportDatabaseTask(context, uri, formatBackupTimestamp()).execute()
    }

    /** Launches ACTION_OPEN_DOCUMENT via [launcher]; returns 0 if launched, non-zero error code otherwise. */
    fun launchOpenDocument(launcher: ActivityResultLauncher<Intent>): Int {
        return try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // Any MIME type is accepted, so the picker does not limit the choice to SQLite
                // files.
                type = "*/*"
            }
            launcher.launch(intent)
            0
        } catch (e: Exception) { 5 }
    }

    fun importDatabase(uri: Uri?, prefName: String) {
        uri ?: return
        // prefName goes to ImportDatabaseTask unchanged.
        ImportDatabaseTask(context, uri, prefName).execute()
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private fun buildBackupDisplayName(): String {
        calendar.timeInMillis = lastBackupTime
        // The result is the backup_filename string, then the time with seconds in parentheses,
        // then the device model in parentheses.
        return context.getString(R.string.backup_filename) + " (" + displayNameFormat.format(calendar.time) + ") (" + Build.MODEL + ")"
    }

    private fun formatBackupTimestamp(): String {
        calendar.timeInMillis = lastBackupTime
        return fileTimestampFormat.format(calendar.time)
    }

    private fun buildBackupFileName(): String {
        calendar.timeInMillis = lastBackupTime
        // The model follows with no separator, so the name starts with the 12-digit timestamp that
        // the name-descending lists sort on.
        return fileTimestampFormat.format(calendar.time) + Build.MODEL
    }

    private fun initDriveService() {
        // The drive.appdata scope reaches only the app-data folder, which is where uploads go and
        // listings look.
        val credential = GoogleAccountCredential.usingOAuth2(context, setOf("https://www.googleapis.com/auth/drive.appdata"))
        // backupAccount must already be set by loadBackupAccount.
        credential.setSelectedAccount(backupAccount)
        // The system property periodically.drive.url, when set, points the client at another Drive server.
        val builder = Drive.Builder(NetHttpTransport(), GsonFactory(), credential)
            .setApplicationName("Periodically")
        System.getProperty("periodically.drive.url")?.let { builder.setRootUrl(it) }
        // Replaces any earlier client; the drive!! calls below throw if this has not run first.
        drive = builder.build()
    }

    private fun markBackupStart() {
        lastBackupTime = System.currentTimeMillis()
    }

    private fun clearFiles(): Boolean {
        return try {
            // Any exception becomes false so the caller can stop its chain.
            AppUtils.clearFiles(context)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun checkpointWal() {
        val db = EventsDatabaseHelper.getInstance(context).readableDatabase
        // TRUNCATE moves the WAL contents into periodically.db and empties the WAL, so copying
        // that one file carries the committed data. The pragma runs only when its cursor is stepped.
        db.rawQuery("pragma wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
    }

    private fun exportDatabase(): Boolean {
        val helper = EventsDatabaseHelper.getInstance(context)
        // Holding a write transaction on the helper's connection keeps writes through that helper
        // waiting until the copy ends; nothing is written inside it, so committing only closes it.
        helper.writableDatabase.beginTransaction()
        return try {
            val currentDB = context.getDatabasePath("periodically.db")
            val src = FileInputStream(currentDB)
            // The local copy uses the display name; uploadFile gives the Drive copy its own name.
            backupFile = File(context.filesDir, buildBackupDisplayName())
            val dst = FileOutputStream(backupFile)
            val fcSrc = src.channel
            val fcDst = dst.channel
            // Copies fcSrc.size() bytes starting at position 0 into the new file.
            fcDst.transferFrom(fcSrc, 0, fcSrc.size())
            fcSrc.close(); src.close()
            fcDst.close(); dst.close()
            helper.writableDatabase.setTransactionSuccessful()
            true
        } catch (e: Exception) {
            false
        } finally {
            // Runs on success and on failure, so the transaction does not stay open after this
            // method.
            helper.writableDatabase.endTransaction()
        }
    }

    private fun loadBackupAccount(): Boolean {
        val email = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("PREF_BACKUP_AUTO_ACCOUNT", null) ?: return false
        backupAccount = Account(email, "com.google")
        return true
    }

    private fun uploadFile(file: File?): Boolean {
        return try {
            // Parent appDataFolder places the file in the app-data space rather than the user's
            // visible Drive.
            val body = com.google.api.services.drive.model.File()
                .setParents(listOf(DRIVE_APP_DATA_FOLDER_ID))
                .setMimeType("application/x-sqlite3")
                .setName(buildBackupFileName())
            val fileData = FileContent("application/x-sqlite3", file)
            // Only the id field is requested; a non-null reply counts as success.
            val created = drive!!.files().create(body, fileData).setFields("id").execute()
            created != null
        } catch (e: IOException) {
            // Only IOException becomes false; other exceptions reach the caller.
            false
        }
    }

    private fun pruneOldBackups() {
        try {
            val result = drive!!.files().list()
                .setOrderBy("name desc")
                .setSpaces(DRIVE_APP_DATA_FOLDER_ID)
                .execute()
            // Keeps the first BACKUP_NUMBER entries of the newest-first list and deletes the rest;
            // with 32 files, indices 30 and 31 are deleted.
            if (result != null && !result.isEmpty()) {
                val files = result.files
                for (i in files.indices) {
                    if (i >= BACKUP_NUMBER) {
                        drive!!.files().delete(files[i].id).execute()
                    }
                }
            }
        } catch (e: Exception) { /* ignore cleanup errors */ }
    }

    private fun recordBackupTime() {
        calendar.timeInMillis = lastBackupTime
        // Stores the 12-digit timestamp string, not millis, under PREF_BACKUP_AUTO_LAST.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("PREF_BACKUP_AUTO_LAST", fileTimestampFormat.format(calendar.time))
            .apply()
    }

    private fun listBackupFilesAsync(): Task<FileList> {
        // Same ordering and space as pruning, so the callback receives the list newest-first.
        return Tasks.call(AsyncTask.SERIAL_EXECUTOR) {
            drive!!.files().list()
                .setOrderBy("name desc")
                .setSpaces(DRIVE_APP_DATA_FOLDER_ID)
                .execute()
        }
    }

    private fun downloadBackupAsync(fileId: String?): Task<Uri> {
        return Tasks.call(AsyncTask.SERIAL_EXECUTOR) {
            // The first request fetches metadata only, for the name of the local file; the second
            // downloads the content.
            val fileMetadata = drive!!.files().get(fileId).execute()
            // FileOutputStream truncates, so a file of the same name in filesDir is overwritten.
            val tempFile = File(context.filesDir, fileMetadata.name)
            FileOutputStream(tempFile).use { fos ->
                drive!!.files().get(fileId).executeMediaAndDownloadTo(fos)
            }
            // Returns a content Uri under the app.periodically.fileprovider authority instead of a
            // file path.
            FileProvider.getUriForFile(context, "app.periodically.fileprovider", tempFile)
        }
    }

    /** Downloads [fileId] from Drive and passes the content Uri of the local copy to the callback. */
    fun downloadBackup(callback: SettingsBackupFragment, fileId: String?) {
        if (!clearFiles()) {
            // 1 means the clearFiles step failed; 8 means the download failed.
            callback.onRestoreListFailed(1)
            return
        }
        downloadBackupAsync(fileId)
            .addOnSuccessListener { uri -> callback.restoreFromUri(uri) }
            .addOnFailureListener { callback.onRestoreListFailed(8) }
    }

    /**
     * Same chain as runScheduledBackup without the premium check and pruning; each failure throws
     * so the surrounding Task fails, and success schedules the periodic worker again.
     */
    private fun performBackupTask(manager: BackupManager) {
        manager.markBackupStart()
        if (!manager.clearFiles()) throw Exception()
        manager.checkpointWal()
        if (!manager.exportDatabase()) throw Exception()
        if (!manager.loadBackupAccount()) throw Exception()
        manager.initDriveService()
        if (!manager.uploadFile(manager.backupFile)) throw Exception()
        manager.recordBackupTime()
        BackupWorker.scheduleBackup(manager.context)
    }

    companion object {
        private const val DRIVE_APP_DATA_FOLDER_ID = "appDataFolder"
        /**
         * Number of Drive backups pruneOldBackups keeps.
         */
        private const val BACKUP_NUMBER = 30
    }
}
