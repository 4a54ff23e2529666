/*
 * Wraps a LocalDate. Equality, hashing and isSameDay all compare only that date, so two instances
 * made separately for the same day match.
 */
package app.periodically.calendar

import java.time.LocalDate

/**
 * One day of the calendar. Months run from 1 (January) to 12, as in java.time.
 */
class CalendarDay internal constructor(internal val date: LocalDate) {
    val year: Int get() = date.year
    val month: Int get() = date.monthValue
    val day: Int get() = date.dayOfMonth

    fun isSameDay(other: CalendarDay): Boolean {
        return date == other.date
    }

    // Decorators keep days in hash sets and the selection is looked up with contains.
    override fun equals(other: Any?): Boolean {
        return other is CalendarDay && date == other.date
    }

    override fun hashCode(): Int {
        return date.hashCode()
    }

    companion object {
        fun from(year: Int, month: Int, day: Int): CalendarDay {
            // LocalDate.of throws DateTimeException for an impossible date, such as month 13.
            return CalendarDay(LocalDate.of(year, month, day))
        }

        fun today(): CalendarDay {
            // Read from the system clock in the default time zone.
            return CalendarDay(LocalDate.now())
        }
    }
}
