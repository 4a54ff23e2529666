/*
 * Checks that DeleteEventTask removes an event together with its history rows and every
 * correlation that names it, while other events' rows stay. The deleted event is confirmed gone by
 * loading it back through EventLoadTask, whose listener receives null for it.
 */
package app.periodically.events2

import app.periodically.database.MyContentProvider
import app.periodically.events2.CoreTestData.addCorrelation
import app.periodically.events2.CoreTestData.addHistory
import app.periodically.events2.CoreTestData.context
import app.periodically.events2.CoreTestData.count
import app.periodically.events2.CoreTestData.day
import app.periodically.events2.CoreTestData.historyDates
import app.periodically.events2.CoreTestData.insertEvent
import app.periodically.events2.CoreTestData.run
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventTasksTest {
    @Before
    fun setUp() = CoreTestData.reset()

    /**
     * Captures the event passed to onEventLoaded; the test reads it right after run().
     */
    private class Loaded : EventLoadTask.GapsListener {
        var event: EventItem? = null
        override fun onEventLoaded(event: EventItem?, archived: Boolean, hasHistoryToday: Boolean) {
            this.event = event
        }
    }

    /**
     * Builds a listener, runs the load task for the id and returns the listener holding what was
     * loaded.
     */
    private fun load(id: Int) = Loaded().also { EventLoadTask(context, id, it).run() }

    @Test
    fun deleteRemovesTheEventWithItsHistoryAndCorrelations() {
        val gone = insertEvent("Gone")
        val kept = insertEvent("Kept")
        val other = insertEvent("Other")
        addHistory(gone, day(-2), day(-1))
        addHistory(kept, day(-1))
        addCorrelation(gone, kept, 1)
        addCorrelation(kept, gone, 1)
        addCorrelation(kept, other, 2)

        DeleteEventTask(context, gone).run()

        // The loaded event is null once the row is gone.
        assertNull(load(gone).event)
        assertEquals(emptyList<String>(), historyDates(gone))
        assertEquals(listOf(day(-1)), historyDates(kept))
        // The selection "1" matches every row, so exactly one correlation is left. Both links
        // involving Gone, in either direction, were deleted.
        assertEquals(1, count(MyContentProvider.correlationsUri, "1"))
        // The surviving row is the Kept to Other link.
        assertEquals(1, count(MyContentProvider.correlationsUri, "correlations_event_a = $kept and correlations_event_b = $other"))
    }
}
