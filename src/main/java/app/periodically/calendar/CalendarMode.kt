/*
 * StateBuilder.setCalendarDisplayMode accepts this value and ignores it.
 */
package app.periodically.calendar

/**
 * How many days the calendar shows at once: a whole month is its only mode.
 */
enum class CalendarMode {
    MONTHS
}
