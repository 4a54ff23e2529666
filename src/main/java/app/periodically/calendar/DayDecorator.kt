/*
 * Every decorator runs over every grid cell on each rebind, in the order the decorators were
 * added.
 */
package app.periodically.calendar

/**
 * Changes the look of the days it applies to. The calendar asks shouldDecorate for each shown day
 * and lets decorate fill that day's CalendarFacade.
 */
interface DayDecorator {
    fun shouldDecorate(day: CalendarDay): Boolean

    fun decorate(facade: CalendarFacade)
}
