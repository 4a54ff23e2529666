/*
 * Checks that setting the calendar to a second day of the month it already shows does not fire the
 * month-changed listener, so the listener hears December 2023 only once.
 */
package app.periodically.calendar

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MaterialCalendarViewTest {
    /** The dashboard's Today button and month picker may name the month already shown: no month change. */
    @Test
    fun showingTheShownMonthAgainIsNoMonthChange() {
        val calendar = MaterialCalendarView(RuntimeEnvironment.getApplication())
        val heard = ArrayList<String>()
        calendar.setOnMonthChangedListener { _, day -> heard.add("${day.year}-${day.month}") }
        calendar.setCurrentDate(CalendarDay.from(2023, 12, 25))
        // This is the same month as the date before, so heard must still hold a single entry.
        calendar.setCurrentDate(CalendarDay.from(2023, 12, 1))
        assertEquals(listOf("2023-12"), heard)
    }
}
