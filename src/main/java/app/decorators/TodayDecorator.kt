/*
 * Flags the day matching today as today; the date is captured once when the decorator is made, so
 * it does not advance later.
 */
package app.decorators

import app.periodically.calendar.CalendarDay
import app.periodically.calendar.CalendarFacade
import app.periodically.calendar.DayDecorator

class TodayDecorator : DayDecorator {

    private val today: CalendarDay = CalendarDay.today()

    override fun decorate(facade: CalendarFacade) {
        facade.setIsToday(true)
    }

    override fun shouldDecorate(day: CalendarDay): Boolean {
        return day.isSameDay(today)
    }
}
