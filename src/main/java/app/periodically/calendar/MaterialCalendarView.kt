/*
 * Builds its whole view tree once, in the constructor: a header, seven week-day labels and a fixed
 * grid of 42 day views that every month reuses. bindMonth is the one place that fills the grid.
 * Cell i shows the date i days after the grid's first date, cells outside shownMonth are hidden,
 * and bindDay runs the decorators and wires the clicks for each cell. selectedDates holds the
 * selection, and each day view mirrors it in its activated state. The arrows, setCurrentDate, the
 * setters and StateBuilder.commit all end in a rebind.
 */
package app.periodically.calendar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.text.SpannableString
import android.text.Spanned
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.periodically.R

import java.text.DateFormatSymbols
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle

/**
 * A month calendar: a title between previous and next arrows, the names of the week days from the
 * first day of the week on, and six weeks of days. Tapping a day selects or unselects it, and
 * decorators change how chosen days look.
 */
class MaterialCalendarView : LinearLayout {
    private val leftArrow = ImageView(context)
    private val rightArrow = ImageView(context)
    private val title = TextView(context)
    private val weekDayViews = ArrayList<TextView>()
    /**
     * Filled row by row, so a cell's index is the row times 7 plus the column; setDateSelected
     * relies on this order.
     */
    private val dayViews = ArrayList<TextView>()

    /**
     * Starts at the current month by the system clock.
     */
    private var shownMonth = YearMonth.now()
    private var firstDayOfWeek = DayOfWeek.MONDAY
    private var titleFormatter = MonthTitleFormatter(DateFormatSymbols().months)
    /**
     * Only the value 1 is checked; any other value slides the title sideways.
     */
    private var titleAnimationOrientation = 0
    private var selectionColor = Color.GRAY
    /**
     * Keeps the selection order for getSelectedDates. Adding a day that is already selected
     * changes nothing, because days compare by date.
     */
    private val selectedDates = LinkedHashSet<CalendarDay>()
    /**
     * Order matters: for the same day, a later decorator's background replaces an earlier one's.
     */
    private val decorators = ArrayList<DayDecorator>()

    private var onDateChangedListener: ((MaterialCalendarView, CalendarDay, Boolean) -> Unit)? = null
    private var onDateLongClickListener: ((MaterialCalendarView, CalendarDay) -> Unit)? = null
    private var onMonthChangedListener: ((MaterialCalendarView, CalendarDay) -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL
        // One size for the arrows, the header and week-day heights, and every day cell.
        val cellSize = dp(40)

        val header = LinearLayout(context)
        header.gravity = Gravity.CENTER_VERTICAL
        leftArrow.setImageResource(R.drawable.calendar_arrow_left)
        leftArrow.setOnClickListener { showMonth(shownMonth.minusMonths(1)) }
        rightArrow.setImageResource(R.drawable.calendar_arrow_right)
        rightArrow.setOnClickListener { showMonth(shownMonth.plusMonths(1)) }
        title.gravity = Gravity.CENTER
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        header.addView(leftArrow, LayoutParams(cellSize, cellSize))
        header.addView(title, LayoutParams(0, cellSize, 1f))
        header.addView(rightArrow, LayoutParams(cellSize, cellSize))
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val weekDays = LinearLayout(context)
        for (i in 0 until 7) {
            val weekDayView = TextView(context)
            weekDayView.gravity = Gravity.CENTER
            weekDayViews.add(weekDayView)
            weekDays.addView(weekDayView, LayoutParams(0, cellSize, 1f))
        }
        addView(weekDays, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Six rows hold any month whatever its first day, so the height never changes.
        for (row in 0 until 6) {
            val week = LinearLayout(context)
            for (column in 0 until 7) {
                val cell = FrameLayout(context)
                val dayView = TextView(context)
                dayView.gravity = Gravity.CENTER
                // Selected days show their number in white over the selection circle.
                dayView.setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_activated), intArrayOf()),
                    intArrayOf(Color.WHITE, dayView.currentTextColor)))
                dayViews.add(dayView)
                cell.addView(dayView, FrameLayout.LayoutParams(cellSize, cellSize, Gravity.CENTER))
                week.addView(cell, LayoutParams(0, cellSize, 1f))
            }
            addView(week, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        // Binds the current month at once, so the calendar shows its days before any setter runs.
        bindMonth()
    }

    constructor(context: Context) : this(context, null)

    /**
     * Each call makes a new State, and the builder reads the first day of the week when edit is
     * called.
     */
    fun state(): State {
        return State()
    }

    fun setTitleFormatter(formatter: MonthTitleFormatter) {
        titleFormatter = formatter
        // Only the title is redrawn; the grid is left as it is.
        title.text = formatter.format(getCurrentDate())
    }

    /**
     * 0 slides a new month's title in sideways, 1 from above or below.
     */
    fun setTitleAnimationOrientation(orientation: Int) {
        titleAnimationOrientation = orientation
    }

    fun getLeftArrow(): Drawable {
        return leftArrow.drawable
    }

    fun getRightArrow(): Drawable {
        return rightArrow.drawable
    }

    fun setSelectionColor(color: Int) {
        selectionColor = color
        // The selection circle is made anew in each bind, so the grid is rebound to pick up the
        // new colour.
        bindMonth()
    }

    fun addDecorator(decorator: DayDecorator) {
        decorators.add(decorator)
        // Every addition rebinds all 42 cells.
        bindMonth()
    }

    fun invalidateDecorators() {
        // The calendar does not watch a decorator's data, so call this after that data changes.
        bindMonth()
    }

    fun setOnDateChangedListener(listener: (MaterialCalendarView, CalendarDay, Boolean) -> Unit) {
        onDateChangedListener = listener
    }

    fun setOnDateLongClickListener(listener: (MaterialCalendarView, CalendarDay) -> Unit) {
        onDateLongClickListener = listener
    }

    fun setOnMonthChangedListener(listener: (MaterialCalendarView, CalendarDay) -> Unit) {
        onMonthChangedListener = listener
    }

    fun setOnTitleClickListener(listener: View.OnClickListener) {
        title.setOnClickListener(listener)
    }

    /**
     * The first day of the shown month.
     */
    fun getCurrentDate(): CalendarDay {
        return CalendarDay(shownMonth.atDay(1))
    }

    /**
     * Shows the month of the given day; the month-changed listener hears of a new month.
     */
    fun setCurrentDate(day: CalendarDay) {
        // A day in the month already shown changes nothing.
        showMonth(YearMonth.from(day.date))
    }

    /**
     * Changes the selection without telling the date-changed listener.
     */
    fun setDateSelected(day: CalendarDay, selected: Boolean) {
        // Days outside the shown month can be selected too; their view only picks this up at the
        // next bind.
        if (selected) selectedDates.add(day) else selectedDates.remove(day)
        // Example: with Monday as the first day and a month that starts on a Wednesday, there are
        // 2 leading cells, so day 10 sits at index 2 + 10 - 1 = 11, in the second row and fifth
        // column.
        if (YearMonth.from(day.date) == shownMonth) dayViews[leadingDays(shownMonth.atDay(1)) + day.day - 1].isActivated = selected
    }

    fun getSelectedDates(): List<CalendarDay> {
        return ArrayList(selectedDates)
    }

    private fun showMonth(month: YearMonth) {
        // Returning early skips the rebind, the animation and the listener.
        if (month == shownMonth) return
        val forward = month.isAfter(shownMonth)
        shownMonth = month
        bindMonth()
        // The new title slides in from the side (or from below or above) that the month came from.
        val shift = (if (forward) 1 else -1) * dp(24).toFloat()
        title.alpha = 0f
        if (titleAnimationOrientation == 1) title.translationY = shift else title.translationX = shift
        // Both translations go back to 0, so an offset left over from the other orientation is
        // cleared as well.
        title.animate().alpha(1f).translationX(0f).translationY(0f).setDuration(200).start()
        onMonthChangedListener?.invoke(this, getCurrentDate())
    }

    /**
     * Days from the start of the first row to the first of the month.
     */
    private fun leadingDays(first: LocalDate): Int {
        // Adding 7 keeps the result between 0 and 6. For example, a month that starts on Sunday
        // (7) with Monday (1) as the first day gives (7 - 1 + 7) % 7 = 6.
        return (first.dayOfWeek.value - firstDayOfWeek.value + 7) % 7
    }

    private fun bindMonth() {
        title.text = titleFormatter.format(getCurrentDate())
        // The week-day names follow the first configured locale, while the title uses the
        // formatter's own names.
        val locale = resources.configuration.locales[0]
        for (i in 0 until 7) weekDayViews[i].text = firstDayOfWeek.plus(i.toLong()).getDisplayName(TextStyle.SHORT, locale)
        val first = shownMonth.atDay(1)
        val start = first.minusDays(leadingDays(first).toLong())
        for (i in dayViews.indices) {
            val date = start.plusDays(i.toLong())
            val dayView = dayViews[i]
            // Days of the months before and after keep their place but are not shown.
            dayView.visibility = if (YearMonth.from(date) == shownMonth) View.VISIBLE else View.INVISIBLE
            // Hidden cells are still bound, so decorators are asked about the neighbouring months'
            // days as well.
            bindDay(dayView, CalendarDay(date))
        }
    }

    private fun bindDay(dayView: TextView, day: CalendarDay) {
        // A new facade for each cell, so nothing from one day carries over to another.
        val facade = CalendarFacade()
        for (decorator in decorators) {
            if (decorator.shouldDecorate(day)) decorator.decorate(facade)
        }
        // Each day gets its own copy of the background; without a decorator background, the
        // default circle is used.
        val background = facade.background?.let { copyOf(it) } ?: selectionCircle()
        val selectedBackground = facade.selectedBackground
        // The selected-day drawable is layered above the background.
        dayView.background = if (selectedBackground == null) background else LayerDrawable(arrayOf(background, copyOf(selectedBackground)))
        dayView.typeface = if (facade.today) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val text = SpannableString(day.day.toString())
        // Each span covers the whole number text.
        for (span in facade.spans) text.setSpan(span, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        dayView.text = text
        dayView.isActivated = selectedDates.contains(day)
        dayView.setOnClickListener {
            // Toggles based on the set at click time, then tells the listener the new state.
            val selected = !selectedDates.contains(day)
            setDateSelected(day, selected)
            onDateChangedListener?.invoke(this, day, selected)
        }
        dayView.setOnLongClickListener {
            onDateLongClickListener?.invoke(this, day)
            // Returns true, which consumes the long press, only when a listener is set.
            onDateLongClickListener != null
        }
    }

    private fun selectionCircle(): Drawable {
        val circle = GradientDrawable()
        circle.shape = GradientDrawable.OVAL
        circle.setColor(selectionColor)
        val drawable = StateListDrawable()
        // No other state is added, so nothing is drawn unless the day is activated.
        drawable.addState(intArrayOf(android.R.attr.state_activated), circle)
        return drawable
    }

    /**
     * A decorator's drawable is shared by many days, and each day view needs its own state.
     */
    private fun copyOf(drawable: Drawable): Drawable {
        // Without a constant state, the original drawable is shared as it is.
        return drawable.constantState?.newDrawable(resources)?.mutate() ?: drawable
    }

    private fun dp(value: Int): Int {
        // The result is truncated: at density 2.625, 40 gives 105 and 24 gives 63.
        return (value * resources.displayMetrics.density).toInt()
    }

    inner class State {
        fun edit(): StateBuilder {
            return StateBuilder()
        }
    }

    inner class StateBuilder {
        /**
         * Taken when the builder is made, so a commit with no change keeps the current value.
         */
        private var newFirstDayOfWeek = firstDayOfWeek

        /**
         * Months are the calendar's only mode.
         */
        fun setCalendarDisplayMode(mode: CalendarMode): StateBuilder {
            return this
        }

        fun setFirstDayOfWeek(day: DayOfWeek): StateBuilder {
            newFirstDayOfWeek = day
            return this
        }

        fun commit() {
            firstDayOfWeek = newFirstDayOfWeek
            // Rebinding moves the week-day labels and the grid positions; the selection itself
            // does not change.
            bindMonth()
        }
    }
}
