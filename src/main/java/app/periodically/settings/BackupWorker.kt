/*
 * Runs BackupManager.runScheduledBackup as a daily WorkManager job under the unique name
 * "autoBackup". The job's constraints are built from the PREF_BACKUP_AUTO_WIFI preference when the
 * job is enqueued. scheduleBackup keeps an existing schedule untouched, rescheduleBackup replaces
 * it so new constraints take effect, and cancelBackup removes it. Exceptions during a backup are
 * caught and reported as failure.
 */
package app.periodically.settings

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class BackupWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    
    private val appContext = context
    
    private fun runBackup() {
        val backupManager = BackupManager(appContext)
        backupManager.runScheduledBackup()
    }
    
    override fun doWork(): Result {
        return try {
            runBackup()
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
    
    companion object {
        
        /**
         * Constraints are read from preferences only here, so changing the preference has no
         * effect until the work is enqueued again with the replacing policy.
         */
        private fun enqueueBackup(context: Context, policy: ExistingPeriodicWorkPolicy) {
            val constraintsBuilder = Constraints.Builder()
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // With PREF_BACKUP_AUTO_WIFI true, backups wait for an unmetered network; otherwise
            // any connected network will do. The preference defaults to false when it is unset.
            if (preferences.getBoolean(
                    "PREF_BACKUP_AUTO_WIFI", false)
            ) constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED)
            else
                constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED)
            // The job also waits while the battery is low.
            constraintsBuilder.setRequiresBatteryNotLow(true)
            // The first run becomes eligible 12 hours after enqueueing and later runs every 24
            // hours, each only while the constraints hold.
            val autoBackupWorkRequest = PeriodicWorkRequest
                .Builder(
                    BackupWorker::class.java,
                    24L, TimeUnit.HOURS
                )
                .setConstraints(constraintsBuilder.build())
                .setInitialDelay(12L, TimeUnit.HOURS)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "autoBackup",
                policy,
                autoBackupWorkRequest
            )
        }
        
        fun cancelBackup(context: Context) {
            WorkManager.getInstance(context)
                .cancelUniqueWork("autoBackup")
        }
        
        fun scheduleBackup(context: Context) {
            enqueueBackup(context, ExistingPeriodicWorkPolicy.KEEP)
        }
        
        /**
         * Use after the Wi-Fi preference changes; scheduleBackup's KEEP policy would leave the old
         * constraints in place.
         */
        fun rescheduleBackup(context: Context) {
            enqueueBackup(context, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE)
        }
    }
}
