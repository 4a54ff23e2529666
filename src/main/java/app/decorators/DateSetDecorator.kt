/*
 * Holds a set of calendar days parsed from year-month-day digit strings and adds a dot span in the
 * given color to each day in that set.
 */
package app.decorators

import app.periodically.calendar.CalendarDay
import app.periodically.calendar.CalendarFacade
import app.periodically.calendar.DayDecorator
import app.periodically.calendar.DotSpan

class DateSetDecorator(
    private val color: Int
) : DayDecorator {
    private val dates = HashSet<CalendarDay>()

    override fun decorate(facade: CalendarFacade) {
        facade.addSpan(DotSpan(8.0f, color))
    }

    override fun shouldDecorate(day: CalendarDay): Boolean {
        return dates.contains(day)
    }

    fun addDate(dateYmd: String) {
        val year = parseDatePart(dateYmd, 0, 4)
        val month = parseDatePart(dateYmd, 4, 6)
        val day = parseDatePart(dateYmd, 6, 8)

        // Characters 0–3 are the year, 4–5 the month and 6–7 the day; any part that fails to parse
        // becomes 0 and the whole date is skipped.
        if (year != 0 && month != 0 && day != 0) {
            dates.add(CalendarDay.from(year, month, day))
        }
    }

    fun addDates(datesYmd: ArrayList<String>) {
        for (dateYmd in datesYmd) {
            addDate(dateYmd)
        }
    }

    fun clear() {
        dates.clear()
    }

    fun contains(day: CalendarDay): Boolean {
        return dates.contains(day)
    }

    /**
     * Any failure, such as a string shorter than end or a non-numeric slice, is swallowed and
     * reported as 0.
     */
    private fun parseDatePart(s: String, start: Int, end: Int): Int {
        return try {
            s.substring(start, end).toInt()
        } catch (e: Exception) {
            0
        }
    }

    fun removeDate(dateYmd: String) {
        val year = parseDatePart(dateYmd, 0, 4)
        val month = parseDatePart(dateYmd, 4, 6)
        val day = parseDatePart(dateYmd, 6, 8)

        if (year != 0 && month != 0 && day != 0) {
            dates.remove(CalendarDay.from(year, month, day))
        }
    }
}
