/*
 * Holds start and end date strings for a reporting period, produced by FACTORY.forOption from a
 * period option number. Option 0 and any unlisted value give the six-month range, 1 gives five
 * years, and 2 and 3 leave both ends null. Both ends are formatted with DateFormats.compactDate,
 * and the end is always the current date.
 */
package app.periodically.events2

import app.periodically.util.DateFormats
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

class DateRange {
    var start: String? = null
    var end: String? = null
    /**
     * Never assigned by the factory, so it stays 0.
     */
    var length: Int = 0

    companion object FACTORY {
        private fun sixMonthRange(): DateRange {
            val range = DateRange()
            // Starts on the first day of the month six months before the current one, so the range
            // covers six whole months plus the current partial month.
            val sixMonthsAgo =
                LocalDate.now().with(TemporalAdjusters.firstDayOfMonth()).minusMonths(6)
            range.start = sixMonthsAgo.format(DateFormats.compactDate)
            range.end = LocalDate.now().format(DateFormats.compactDate)
            return range
        }

        private fun fiveYearRange(): DateRange {
            val range = DateRange()
            val fiveYearsAgo =
                LocalDate.now().with(TemporalAdjusters.firstDayOfMonth()).minusYears(5)
            range.start = fiveYearsAgo.format(DateFormats.compactDate)
            range.end = LocalDate.now().format(DateFormats.compactDate)
            return range
        }

        /**
         * Same state as a freshly constructed DateRange: both bounds null.
         */
        private fun emptyRange(): DateRange {
            val range = DateRange()
            range.start = null
            range.end = null
            return range
        }

        fun forOption(periodId: Int): DateRange {
            return when (periodId) {
                0 -> sixMonthRange()
                1 -> fiveYearRange()
                2, 3 -> emptyRange()
                else -> sixMonthRange()
            }
        }
    }
}
