/*
 * A new holder is made for each day cell: decorators write into it, and MaterialCalendarView then
 * reads its internal fields while binding that cell.
 */
package app.periodically.calendar

import android.graphics.drawable.Drawable

/**
 * Collects what the decorators set for one day; the calendar then applies it to the day's view.
 */
class CalendarFacade {
    internal var background: Drawable? = null
    internal var selectedBackground: Drawable? = null
    internal var today = false
    /**
     * Spans from all decorators add up, whereas each background setter keeps only the last value
     * it was given.
     */
    internal val spans = ArrayList<Any>()

    /**
     * Replaces the default selection circle. A state list shows its activated state on selected
     * days.
     */
    fun setDayBackground(drawable: Drawable) {
        background = drawable
    }

    /**
     * Drawn over the day background, whether or not the day is selected.
     */
    fun setSelectedDayBackground(drawable: Drawable) {
        selectedBackground = drawable
    }

    fun setIsToday(isToday: Boolean) {
        // Makes the day number bold.
        today = isToday
    }

    fun addSpan(span: Any) {
        spans.add(span)
    }
}
