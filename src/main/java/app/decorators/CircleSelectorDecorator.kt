/*
 * Decorates every calendar day with a circle selector background tinted in the given color,
 * building the tinted drawable once when the decorator is made.
 */
package app.decorators

import android.content.Context
import android.graphics.drawable.Drawable
import app.periodically.R
import app.periodically.calendar.CalendarDay
import app.periodically.calendar.CalendarFacade
import app.periodically.calendar.DayDecorator
import app.periodically.util.AppUtils

class CircleSelectorDecorator(
    private val context: Context,
    private val color: Int
) : DayDecorator {

    private var drawable: Drawable? =
        AppUtils.getTintedDrawable(context, R.drawable.circle_selector, color)

    override fun decorate(facade: CalendarFacade) {
        facade.setDayBackground(drawable!!)
    }

    /**
     * Accepts any day unchecked, so every day gets the background.
     */
    override fun shouldDecorate(day: CalendarDay): Boolean {
        return true
    }
}
