/*
 * Marks at most one day, the one last passed to setSelectedDay, with a dotted circle background
 * tinted in the given color; passing null leaves no day selected.
 */
package app.decorators

import android.content.Context
import android.graphics.drawable.Drawable
import app.periodically.R
import app.periodically.calendar.CalendarDay
import app.periodically.calendar.CalendarFacade
import app.periodically.calendar.DayDecorator
import app.periodically.util.AppUtils

class SelectedDayDecorator(
    private val context: Context,
    private val color: Int
) : DayDecorator {

    private var selectedDay: CalendarDay? = null
    /**
     * Built once at construction, so the tint is fixed for the decorator's life.
     */
    private var drawable: Drawable? =
        AppUtils.getTintedDrawable(context, R.drawable.circle_dotted_with_inset, color)

    override fun decorate(facade: CalendarFacade) {
        facade.setSelectedDayBackground(drawable!!)
    }

    override fun shouldDecorate(day: CalendarDay): Boolean {
        return day == selectedDay
    }

    fun setSelectedDay(day: CalendarDay?) {
        selectedDay = day
    }
}
