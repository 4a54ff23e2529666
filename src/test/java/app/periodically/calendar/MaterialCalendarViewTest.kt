package app.periodically.calendar

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle

import app.decorators.CircleSelectorDecorator
import app.decorators.DateSetDecorator
import app.decorators.SelectedDayDecorator
import app.decorators.TodayDecorator

@RunWith(RobolectricTestRunner::class)
class MaterialCalendarViewTest {
    private val calendar = MaterialCalendarView(RuntimeEnvironment.getApplication())

    /** The day views in grid order: six weeks of seven days. */
    private fun days(): List<TextView> = (2..7).flatMap { row ->
        val week = calendar.getChildAt(row) as ViewGroup
        (0 until 7).map { (week.getChildAt(it) as ViewGroup).getChildAt(0) as TextView }
    }

    private fun dayView(day: Int) = days().single { it.visibility == View.VISIBLE && it.text.toString() == "$day" }

    private fun header(index: Int) = (calendar.getChildAt(0) as ViewGroup).getChildAt(index)

    @Test
    fun gridStartsOnTheFirstDayOfWeek() {
        // 1 September 2024 is a Sunday.
        calendar.setCurrentDate(CalendarDay.from(2024, 9, 10))
        calendar.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS).setFirstDayOfWeek(DayOfWeek.MONDAY).commit()
        assertEquals(6, days().indexOf(dayView(1)))
        assertEquals(35, days().indexOf(dayView(30)))
        assertEquals(30, days().count { it.visibility == View.VISIBLE })
        calendar.state().edit().setFirstDayOfWeek(DayOfWeek.SUNDAY).commit()
        assertEquals(0, days().indexOf(dayView(1)))
        val firstLabel = (calendar.getChildAt(1) as ViewGroup).getChildAt(0) as TextView
        assertEquals(DayOfWeek.SUNDAY.getDisplayName(TextStyle.SHORT, calendar.resources.configuration.locales[0]), firstLabel.text)
    }

    @Test
    fun tapsLongClicksAndMonthsReachTheListeners() {
        val heard = ArrayList<String>()
        calendar.setCurrentDate(CalendarDay.from(2024, 9, 1))
        calendar.setTitleFormatter(MonthTitleFormatter(Array(12) { "M${it + 1}" }))
        calendar.setOnDateChangedListener { _, day, selected -> heard.add("${day.month}/${day.day} $selected") }
        calendar.setOnDateLongClickListener { _, day -> heard.add("long ${day.day}") }
        calendar.setOnMonthChangedListener { _, day -> heard.add("month ${day.year}-${day.month}") }
        calendar.setOnTitleClickListener { heard.add("title") }

        dayView(15).performClick()
        assertTrue(dayView(15).isActivated)
        assertEquals(listOf(CalendarDay.from(2024, 9, 15)), calendar.getSelectedDates())
        dayView(15).performClick()
        assertFalse(dayView(15).isActivated)
        dayView(3).performLongClick()
        calendar.setDateSelected(CalendarDay.from(2024, 10, 31), true)
        header(2).performClick()
        assertEquals("M10 2024", (header(1) as TextView).text.toString())
        assertTrue(dayView(31).isActivated)
        header(1).performClick()
        header(0).performClick()
        calendar.setCurrentDate(CalendarDay.from(2023, 12, 25))
        calendar.setCurrentDate(CalendarDay.from(2023, 12, 1))
        assertEquals(listOf("9/15 true", "9/15 false", "long 3", "month 2024-10", "title", "month 2024-9", "month 2023-12"), heard)
    }

    @Test
    fun decoratorsMarkOnlyTheirDays() {
        val today = LocalDate.now()
        val noteDay = if (today.dayOfMonth == 1) 2 else 1
        val notes = DateSetDecorator(0xFF0000)
        notes.addDate(String.format("%04d%02d%02d", today.year, today.monthValue, noteDay))
        calendar.addDecorator(TodayDecorator())
        calendar.addDecorator(notes)
        val prediction = SelectedDayDecorator(calendar.context, 0x00FF00)
        prediction.setSelectedDay(CalendarDay.from(today.year, today.monthValue, noteDay))
        calendar.addDecorator(prediction)
        calendar.addDecorator(CircleSelectorDecorator(calendar.context, 0x0000FF))
        calendar.setCurrentDate(CalendarDay.today())
        calendar.setDateSelected(CalendarDay.today(), true)
        val shown = days().filter { it.visibility == View.VISIBLE }
        assertEquals(listOf(dayView(noteDay)), shown.filter { (it.text as Spanned).getSpans(0, 1, DotSpan::class.java).isNotEmpty() })
        assertEquals(listOf(dayView(noteDay)), shown.filter { it.background is LayerDrawable })
        assertEquals(listOf(dayView(today.dayOfMonth)), shown.filter { it.typeface.style == Typeface.BOLD })
        // The selector's circle, under the prediction's ring, shows on the selected day only.
        val selectors = shown.map { (it.background as? LayerDrawable)?.getDrawable(0) ?: it.background }
        assertEquals(listOf(today.dayOfMonth - 1), selectors.indices.filter { selectors[it].current !is ColorDrawable })
    }
}
