/*
 * Runs CorrelationCalculator.recalculate as a periodic background job, once a day. schedule
 * enqueues it under the unique name "maintenanceWork" with KEEP, so an existing schedule is left
 * alone, while reschedule cancels the existing schedule and enqueues a new one. Any Exception
 * thrown during the recalculation is caught and reported as failure instead of crashing the
 * worker.
 */
package app.periodically.main

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.Worker
import app.periodically.correlations.CorrelationCalculator
import java.util.concurrent.TimeUnit

public class MaintenanceWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * Kept so the calculator gets the context the worker was constructed with.
     */
    private val appContext = context

    private fun runMaintenance() {
        val correlationCalculator = CorrelationCalculator(appContext)
        correlationCalculator.recalculate()
    }

    override fun doWork(): Result {
        return try {
            runMaintenance()
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }

    companion object {

        /**
         * The first run is due 24 hours after enqueueing, and later runs follow every 24 hours, so
         * a job enqueued at 09:00 first becomes eligible at 09:00 the next day.
         */
        private fun enqueueWork(context: Context, policy: ExistingPeriodicWorkPolicy) {
            val periodicWorkRequest =
                PeriodicWorkRequest.Builder(
                    MaintenanceWorker::class.java,
                    24L, TimeUnit.HOURS
                )
                    .setInitialDelay(24L, TimeUnit.HOURS)
                    .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "maintenanceWork",
                policy,
                periodicWorkRequest
            )
        }

        fun schedule(context: Context) {
            enqueueWork(context, ExistingPeriodicWorkPolicy.KEEP)
        }

        fun reschedule(context: Context) {
            enqueueWork(context, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE)
        }
    }
}
