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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventTasksTest {
    @Before
    fun setUp() = CoreTestData.reset()

    private class Loaded : EventLoadTask.GapsListener {
        var event: EventItem? = null
        var archived = false
        var recordedToday = false
        override fun onEventLoaded(modifiedEvent: EventItem?, fetchedEventComplete: Boolean, addedEventHasHistoryRecordedToday: Boolean) {
            event = modifiedEvent
            archived = fetchedEventComplete
            recordedToday = addedEventHasHistoryRecordedToday
        }
    }

    private fun load(id: Int) = Loaded().also { EventLoadTask(context, id, it).run() }

    @Test
    fun insertUpdateAndArchiveAreReadBackByEventLoadTask() {
        InsertEventTask(context, EventData().apply {
            name = "Haircut"
            colorIndex = 3
            predictionReminderDays = 2
            predictionReminderTime = "0930"
            latenessReminderDays = -1
            latenessReminderTime = "0000"
            intervalReminderDays = 14
            intervalReminderTime = "2000"
        }).run()
        val id = idOf("Haircut")
        var loaded = load(id)
        with(loaded.event!!) {
            assertEquals("Haircut", name)
            assertEquals(3, colorIndex)
            assertEquals("" to "", lastDate to predictionDate)
            assertEquals(2 to "0930", predictionReminderDays to predictionReminderTime)
            assertEquals(-1 to "0000", latenessReminderDays to latenessReminderTime)
            assertEquals(14 to "2000", intervalReminderDays to intervalReminderTime)
        }
        assertFalse(loaded.archived)

        val edited = loaded.event!!.apply { name = "Barber"; latenessReminderDays = 3; latenessReminderTime = "0800" }
        UpdateEventTask(context, edited).run()
        addHistory(id, day(-3), day(0))
        loaded = load(id)
        assertEquals("Barber", loaded.event!!.name)
        assertEquals(3 to "0800", loaded.event!!.latenessReminderDays to loaded.event!!.latenessReminderTime)
        assertTrue(loaded.recordedToday)

        ArchiveEventTask(context, id, 1).run()
        assertTrue(load(id).archived)
        ArchiveEventTask(context, id, 0).run()
        assertFalse(load(id).archived)
    }

    private fun idOf(name: String): Int =
        context.contentResolver.query(MyContentProvider.eventsUri, arrayOf("_id"), "events_name = ?", arrayOf(name), null)!!
            .use { it.moveToFirst(); it.getInt(0) }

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

        assertNull(load(gone).event)
        assertEquals(emptyList<String>(), historyDates(gone))
        assertEquals(listOf(day(-1)), historyDates(kept))
        assertEquals(1, count(MyContentProvider.correlationsUri, "1"))
        assertEquals(1, count(MyContentProvider.correlationsUri, "correlations_event_a = $kept and correlations_event_b = $other"))
    }
}
