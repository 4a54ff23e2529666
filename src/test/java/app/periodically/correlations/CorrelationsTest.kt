/*
 * Seeds three events and checks that CorrelationCalculator stores a row only for the pair whose
 * gap repeats on every date. It then checks that CorrelationTask, CorrelationsTask and
 * EventCountTask read that one row back as per-event texts, a list of names and a count. The
 * second test schedules MaintenanceWorker under the WorkManager test driver and shows that nothing
 * is stored until the work's initial delay is marked as met. CoreTestData.reset gives each test a
 * new database and makes AsyncTask background work run at once.
 */
package app.periodically.correlations

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.periodically.database.MyContentProvider
import app.periodically.events2.CoreTestData
import app.periodically.events2.CoreTestData.addHistory
import app.periodically.events2.CoreTestData.context
import app.periodically.events2.CoreTestData.count
import app.periodically.events2.CoreTestData.day
import app.periodically.events2.CoreTestData.insertEvent
import app.periodically.events2.CoreTestData.run
import app.periodically.events2.CorrelationTask
import app.periodically.events2.CorrelationsTask
import app.periodically.events2.EventCountTask
import app.periodically.main.MaintenanceWorker
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CorrelationsTest {
    private var first = 0
    private var follower = 0
    private var irregular = 0

    /** The follower comes 2 days after each date of the first; the irregular one keeps no gap. */
    @Before
    fun setUp() {
        CoreTestData.reset()
        first = insertEvent("Payday")
        follower = insertEvent("Shopping")
        irregular = insertEvent("Cinema")
        // Payday falls on days -40, -30, -20 and -10 and Shopping on -38, -28, -18 and -8, so
        // every Shopping date is 2 days after a Payday date.
        addHistory(first, day(-40), day(-30), day(-20), day(-10))
        addHistory(follower, day(-38), day(-28), day(-18), day(-8))
        // Cinema keeps no steady gap to either event: -39 is 1 day after -40, but -35 is 5 days
        // after -40. No row is expected for it.
        addHistory(irregular, day(-39), day(-35), day(-24), day(-11))
    }

    /**
     * Counts rows for the ordered pair a then b with a 2-day gap; the tests expect 0 or 1.
     */
    private fun stored(a: Int, b: Int) =
        count(MyContentProvider.correlationsUri, "correlations_event_a = $a and correlations_event_b = $b and correlations_days = 2")

    @Test
    fun recalculationStoresOnlyThePairWhoseGapRepeatsAndTheTasksReadIt() {
        CorrelationCalculator(context).recalculate()
        // The selection "1" matches every row, so this is the table's total row count.
        assertEquals(1, count(MyContentProvider.correlationsUri, "1"))
        assertEquals(1, stored(first, follower))

        val texts = mutableListOf<Pair<String?, Boolean>>()
        val listener = object : CorrelationTask.CorrelationCallback {
            override fun onCorrelationsReady(correlations: String?, correlationsExist: Boolean) {
                texts.add(correlations to correlationsExist)
            }
        }
        // run executes each task and idles the main looper, so each callback has fired before the
        // next task starts. The texts arrive in the order first, follower, irregular.
        for (id in listOf(first, follower, irregular)) CorrelationTask(context, id, listener).run()
        assertEquals(listOf("2 days before Shopping" to true, "2 days after Payday" to true,
            "No related events found." to false), texts)

        var found: String? = null
        val namesListener = object : CorrelationsTask.CorrelationsListener {
            override fun onCorrelationsFound(result: String) { found = result }
        }
        CorrelationsTask(context, namesListener).run()
        assertEquals("Related events:\n\nPayday\nShopping", found)

        var counted = -1
        val countListener = object : EventCountTask.CountCallback {
            override fun onCountReady(count: Int) { counted = count }
        }
        // The count callback must report 1, the same number as the single stored row.
        EventCountTask(context, countListener).run()
        assertEquals(1, counted)
    }

    @Test
    fun theMaintenanceWorkerRunsTheRecalculationADayAfterItIsScheduled() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Scheduling alone runs nothing, because the work waits on its initial delay.
        MaintenanceWorker.schedule(context)
        assertEquals(0, stored(first, follower))
        // The work is found by its unique name; single() fails if scheduling enqueued no work or
        // more than one.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("maintenanceWork").get().single()
        // With the synchronous executor, marking the delay as met runs the worker on this thread,
        // so the row is already there on the next line.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(work.id)
        assertEquals(1, stored(first, follower))
    }
}
