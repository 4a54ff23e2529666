/*
 * Tests EventHistoryUtils and the history tasks against the test database that CoreTestData resets
 * before each test. Each test writes events and history rows through CoreTestData helpers, runs
 * the code under test, and reads back the results. It checks the history dates and the event's
 * stored last and prediction dates, which eventDates returns as a pair with "" for an unset date.
 * Dates come from day(n), an offset of n days from today, so the expected values hold on any run
 * date.
 */
package app.periodically.events2

import app.periodically.events2.CoreTestData.addHistory
import app.periodically.events2.CoreTestData.context
import app.periodically.events2.CoreTestData.day
import app.periodically.events2.CoreTestData.eventDates
import app.periodically.events2.CoreTestData.historyDates
import app.periodically.events2.CoreTestData.insertEvent
import app.periodically.events2.CoreTestData.run
import app.periodically.database.MyContentProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventHistoryUtilsTest {
    @Before
    fun setUp() = CoreTestData.reset()

    @Test
    fun recordingTodayAddsOneRowADayAndPredictsFromTheWeightedIntervals() {
        val single = insertEvent("Haircut")
        // Recording mode 0 twice on the same day must leave a single history row, because the
        // second call adds nothing.
        EventHistoryUtils.recordForMode(context, 0, single)
        EventHistoryUtils.recordForMode(context, 0, single)
        assertEquals(listOf(day(0)), historyDates(single))
        // One date gives no interval, so no prediction.
        assertEquals(day(0) to "", eventDates(single))

        // Through EventActionTask: intervals 4 (newest) and 6 give (4*2 + 6*1) / 3 = 4.67, so 5 days.
        val repeated = insertEvent("Dentist")
        addHistory(repeated, day(-10), day(-4))
        // Mode 1 appends today after the two older dates and recomputes both the last date and the
        // prediction from all three.
        EventHistoryUtils.recordForMode(context, 1, repeated)
        assertEquals(listOf(day(-10), day(-4), day(0)), historyDates(repeated))
        // The prediction is counted from the new last date: day(0) plus the rounded 4.67 gives
        // day(5).
        assertEquals(day(0) to day(5), eventDates(repeated))
    }

    @Test
    fun togglingADayRecomputesTheLastDateAndThePrediction() {
        val id = insertEvent("Run")
        var changes = 0
        val listener = object : ToggleHistoryTask.HistoryChangeListener {
            override fun onHistoryChanged() { changes++ }
        }
        // Each run adds the date if it is absent or removes it if present, then calls the
        // listener. With only day(-10) there is no interval, so the prediction stays empty.
        ToggleHistoryTask(context, id, day(-10), listener).run()
        assertEquals(day(-10) to "", eventDates(id))
        ToggleHistoryTask(context, id, day(-4), listener).run()
        // Adding day(-4) gives one interval of 6 days, so the prediction is day(-4) + 6 = day(2),
        // and the last date moves to the newer day.
        assertEquals(day(-4) to day(2), eventDates(id))
        // Toggling day(-4) again removes it, so the last date falls back to day(-10) and the
        // prediction clears.
        ToggleHistoryTask(context, id, day(-4), listener).run()
        assertEquals(listOf(day(-10)), historyDates(id))
        assertEquals(day(-10) to "", eventDates(id))
        ToggleHistoryTask(context, id, day(-10), listener).run()
        // Removing the only remaining date leaves both stored dates empty.
        assertEquals("" to "", eventDates(id))
        // The listener fired once for each of the four toggles, removals included.
        assertEquals(4, changes)
    }

    @Test
    fun sortOrdersOrderTheEventsOfEachMode() {
        // Ratios of (today - prediction) / (prediction - last): Delta 1.0, Bravo 0.25, alpha -0.5.
        insertEvent("Bravo", color = 0, last = day(-5), prediction = day(-1))
        // alpha and Delta share color 1 with Charlie, whose dates are left unset; Bravo alone has
        // color 0.
        insertEvent("alpha", color = 1, last = day(-30), prediction = day(30))
        insertEvent("Delta", color = 1, last = day(-20), prediction = day(-10))
        insertEvent("Charlie", color = 1)
        // The same projection as the event list's, which names the ISO forms the order uses.
        val projection = arrayOf("events_name",
            "substr(events_last_date,1,4)||'-'||substr(events_last_date,5,2)||'-'||substr(events_last_date,7,2) AS last_date_iso",
            "substr(events_prediction_date,1,4)||'-'||substr(events_prediction_date,5,2)||'-'||substr(events_prediction_date,7,2) AS prediction_date_iso")
        // Runs the events query with one mode's sort order and returns the names in cursor order.
        // The order clause refers to last_date_iso and prediction_date_iso, so the projection must
        // define them.
        fun names(mode: Int) = context.contentResolver.query(MyContentProvider.eventsUri, projection, null, null,
            EventHistoryUtils.buildSortOrder(context, mode))!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

        // Mode 0 sorts by name regardless of case, so alpha leads Bravo.
        assertEquals(listOf("alpha", "Bravo", "Charlie", "Delta"), names(0))
        // Modes 1 and 4 both put Bravo, the only event with color 0, first.
        assertEquals(listOf("Bravo", "alpha", "Charlie", "Delta"), names(1))
        // Mode 2 puts the largest ratio first: Delta 1.0, Bravo 0.25, alpha -0.5. Charlie has no
        // dates and comes last in every mode.
        assertEquals(listOf("Delta", "Bravo", "alpha", "Charlie"), names(2))
        // Mode 3 puts the oldest last date first (alpha day(-30), Delta day(-20), Bravo day(-5)),
        // and mode 5 reverses that order.
        assertEquals(listOf("alpha", "Delta", "Bravo", "Charlie"), names(3))
        assertEquals(listOf("Bravo", "alpha", "Delta", "Charlie"), names(4))
        assertEquals(listOf("Bravo", "Delta", "alpha", "Charlie"), names(5))
        // Mode 6 yields null instead of an order clause.
        assertNull(EventHistoryUtils.buildSortOrder(context, 6))
    }
}
