/*
 * Month 12 reads monthNames[11], so an array shorter than 12 throws for the later months.
 */
package app.periodically.calendar

/**
 * Titles the shown month as its name from monthNames (index 0 is January) and the year.
 */
class MonthTitleFormatter(private val monthNames: Array<String>) {
    fun format(day: CalendarDay): CharSequence {
        return monthNames[day.month - 1] + " " + day.year
    }
}
