/*
 * Sets up process-wide state: a localized base context that is refreshed on configuration changes,
 * and a WorkManager configuration with a serial executor, so workers run one after another. At
 * startup it applies night mode, creates the notification channels, schedules the maintenance and
 * backup jobs with KEEP, so pending periodic work is not reset on each launch, and runs the
 * startup helper.
 */
package app.periodically.main

import android.app.Application
import android.content.Context
import android.os.AsyncTask
import androidx.work.Configuration
import app.periodically.settings.BackupWorker
import helpers.StartupHelper
import app.periodically.reminder.createNotificationChannels
import app.periodically.util.AppUtils

class MainApplication : Application(), Configuration.Provider {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppUtils.createLocalizedContext(base))
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        AppUtils.handleConfigurationChange(this)
    }

    private fun initEmpty() {
    }

    /**
     * AsyncTask.SERIAL_EXECUTOR runs one task at a time, so a maintenance run and a backup run
     * never overlap.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setExecutor(AsyncTask.SERIAL_EXECUTOR)
            .build()

    /**
     * Notification channels are created before any scheduled work or startup step could post a
     * notification.
     */
    override fun onCreate() {
        super.onCreate()

        initEmpty()
        AppUtils.applyNightMode(this)
        createNotificationChannels(this)
        MaintenanceWorker.schedule(this)
        BackupWorker.scheduleBackup(this)
        StartupHelper(this).run()
    }
}
