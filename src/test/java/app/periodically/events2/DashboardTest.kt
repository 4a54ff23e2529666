/*
 * Drives the event dashboard inside MainActivity and the screens it opens. It reaches the
 * dashboard through an intent that asks for it directly or by tapping a row of the event list.
 * Each test resets the screen helpers, seeds rows through CoreTestData and launches. It then
 * clicks, long-presses, picks spinner ranges and presses dialog buttons, idling the main looper
 * after each step so the result is in place before the next assertion. Expected figures such as
 * average gaps, chart periods, and gap and streak rows are worked out here from dates counted back
 * from today. Stored changes are also checked in the provider.
 */
package app.periodically.events2

import android.app.Dialog
import android.content.Intent
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.billing.PremiumDialogFragment
import app.periodically.R
import app.periodically.calendar.CalendarDay
import app.periodically.calendar.DotSpan
import app.periodically.calendar.MaterialCalendarView
import app.periodically.events2.CoreTestData.addHistory
import app.periodically.database.MyContentProvider
import app.periodically.correlations.CorrelationsHelpDialog
import app.periodically.events2.CoreTestData.context
import app.periodically.events2.CoreTestData.count
import app.periodically.events2.CoreTestData.eventDates
import app.periodically.events2.CoreTestData.historyDates
import app.periodically.events2.CoreTestData.insertEvent
import app.periodically.events2.CoreTestData.ymd
import app.periodically.main.MainActivity
import app.periodically.main.Screens
import app.periodically.main.Screens.click
import app.periodically.main.Screens.idle
import app.periodically.main.Screens.inDialog
import app.periodically.main.Screens.shown
import app.periodically.main.Screens.launch
import app.periodically.main.Screens.menu
import app.periodically.main.Screens.rows
import app.periodically.main.Screens.waitFor
import com.github.mikephil.charting.charts.BarLineChartBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.Year
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/** The dashboard's jobs, from MainActivity as a notification or the event list opens it. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * today is fixed when the test instance is created; every seeded date and expected text is
     * counted from it, so they agree.
     */
    private val today = LocalDate.now()
    private fun day(offset: Long) = today.plusDays(offset)
    /**
     * Formats dates as the screen is expected to show them: a short month name in US English, the
     * day, then a four-digit year.
     */
    private fun shown(date: LocalDate) = date.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US))

    /**
     * These extras make MainActivity open one event's dashboard at once; every test passes colour
     * index 3.
     */
    private fun open(id: Int, name: String): MainActivity = launch(Intent(context, MainActivity::class.java)
        .putExtra("OPEN_EVENT_DASHBOARD", true).putExtra("EVENT_ID", id).putExtra("EVENT_NAME", name).putExtra("EVENT_COLOR_INDEX", 3))

    private fun MainActivity.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }

    private fun MainActivity.calendar() = findViewById<MaterialCalendarView>(R.id.dashboard_calendar_view)

    /**
     * Takes calendar children 2 to 7 as six week rows, each with seven day cells whose first child
     * holds the number. single() fails unless exactly one visible cell shows that day, so only the
     * month on screen counts.
     */
    private fun MainActivity.dayCell(day: Int): TextView = (2..7).flatMap { row ->
        val week = calendar().getChildAt(row) as ViewGroup
        (0 until 7).map { (week.getChildAt(it) as ViewGroup).getChildAt(0) as TextView }
    }.single { it.visibility == View.VISIBLE && it.text.toString() == "$day" }

    /** Each point of a chart as "label=value", oldest first. */
    private fun MainActivity.points(chartId: Int): List<String> {
        // Takes the entries of data set 0 and labels each through the chart's own x-axis
        // formatter, so labels match what the chart shows; each y value is cut to an int.
        val chart = findViewById<BarLineChartBase<*>>(chartId)
        val set = chart.data!!.getDataSetByIndex(0)
        return (0 until set.entryCount).map { set.getEntryForIndex(it) }
            .map { "${chart.xAxis.valueFormatter.getAxisLabel(it.x, chart.xAxis)}=${it.y.toInt()}" }
    }

    /** The calendar's header: previous-month arrow, title, next-month arrow. */
    private fun MainActivity.header(index: Int) = (calendar().getChildAt(0) as ViewGroup).getChildAt(index)

    private fun MainActivity.previousMonth() {
        // The previous-month arrow is child 0 of the header, and idle lets the calendar redraw
        // before cells are looked up.
        header(0).performClick()
        idle()
    }

    private fun MainActivity.tap(day: Int) {
        dayCell(day).performClick()
        idle()
    }

    /**
     * Counts the DotSpan marks on the day cell's text; the cast fails if that text is not Spanned.
     */
    private fun MainActivity.dots(day: Int) = dayCell(day).text.let { (it as Spanned).getSpans(0, it.length, DotSpan::class.java).size }

    /** Long-presses a recorded day and saves the text in the note sheet, which shows the stored note first. */
    private fun MainActivity.writeNote(day: Int, text: String, stored: (String) -> Unit = {}) {
        // The long press opens the note sheet, and idling lets it appear before inDialog looks for
        // it.
        dayCell(day).performLongClick()
        idle()
        inDialog<NoteEditSheet>(R.id.sheet_button) {
            val field = it.findViewById<TextView>(R.id.note_edit_text)
            // stored sees the field before it is overwritten, which is the note the sheet loaded
            // from the database.
            stored(field.text.toString())
            field.text = text
        }
    }

    /**
     * Reads the note of one event on one date. It expects a matching row; with none, getString on
     * the empty cursor throws.
     */
    private fun note(eventId: Int, date: LocalDate): String? = context.contentResolver.query(MyContentProvider.historyUri,
        arrayOf("history_note"), "history_event_id = $eventId and history_date = '${ymd(date)}'", null, null)!!.use { it.moveToFirst(); it.getString(0) }

    /** Lays out a list of the dialog and clicks its row at the position. */
    private fun Dialog.pick(listId: Int, position: Int) {
        val list = findViewById<RecyclerView>(listId)
        // Scrolling, then measuring and laying out at a fixed 480 by 800, makes the list bind a
        // view holder for the position. Without the layout, findViewHolderForAdapterPosition
        // returns null.
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Newest first: days 1 to 100 ago, "more" on the hundredth only, then the next page from day 101 ago. */
    private fun MainActivity.checkPages(listId: Int, dateId: Int, textId: Int, moreId: Int, secondPage: Int) {
        val list = findViewById<RecyclerView>(listId)
        // The list loads asynchronously, so this waits until the first page of 100 rows has
        // arrived.
        waitFor { list.adapter?.itemCount == 100 }
        // The caller seeds one row per day back from yesterday, with "Note N" on day -N, so the
        // first row is yesterday with "Note 1".
        assertEquals(listOf(shown(day(-1)), "Note 1"), rows(listId, dateId).take(1) + rows(listId, textId).take(1))
        // Only the last row of a page shows its more button; the first row's is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(moreId).visibility)
        list.scrollToPosition(99)
        idle()
        val last = list.findViewHolderForAdapterPosition(99)!!.itemView
        assertEquals(shown(day(-100)), last.findViewById<TextView>(dateId).text.toString())
        last.findViewById<View>(moreId).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        // After more, the list holds only the next page. With 130 occurrences that page has 30
        // rows, and with 110 notes it has 10, as secondPage says.
        waitFor { list.adapter?.itemCount == secondPage }
        list.scrollToPosition(0)
        idle()
        // The second page starts at day -101, directly after the hundredth row.
        assertEquals(shown(day(-101)), rows(listId, dateId).first())
    }

    /**
     * Looks up an id resource by name and returns 0 when none exists; lines treats 0 as a row with
     * no line view.
     */
    private fun MainActivity.id(name: String) = resources.getIdentifier(name, "id", packageName)

    /** The shown rows of gaps or streaks as "start length" (a detail screen's row 0 has no line of its own). */
    private fun MainActivity.lines(prefix: String, rows: IntRange) =
        rows.filter { id("${prefix}_line_$it").let { line -> line == 0 || findViewById<View>(line).visibility == View.VISIBLE } }
            .map { texts(id("${prefix}_start_$it"), id("${prefix}_length_$it")).joinToString(" ") }

    /** Rows as they should show: the start (days from today) and the length in days. */
    private fun lines(rows: List<Pair<Long, Int>>) = rows.map { (start, days) -> "${shown(day(start))} $days day${if (days == 1) "" else "s"}" }

    /**
     * The periods a chart shows for a range, oldest first, as label, first and last day: the last six
     * months, the last five years, the last twelve months (the first day is longer ago), the years
     * since the first day's (at most ten).
     */
    private fun periods(range: Int, first: LocalDate): List<Triple<String, LocalDate, LocalDate>> = when (range) {
        // Range 0 gives the last six months labelled with short month names, and range 2 the last
        // twelve labelled MM/yy. Range 1 gives five years, and range 3 the years back to the first
        // day's, capped at ten. For example, a first day in this year gives range 3 only this
        // year.
        0, 2 -> ((if (range == 0) 5L else 11L) downTo 0).map { YearMonth.now().minusMonths(it) }.map {
            Triple(if (range == 0) monthName(it) else it.format(DateTimeFormatter.ofPattern("MM/yy")), it.atDay(1), it.atEndOfMonth())
        }
        else -> ((if (range == 1) 4 else minOf(today.year - first.year, 9)).toLong() downTo 0).map { Year.now().minusYears(it) }
            .map { Triple("$it", it.atDay(1), it.atMonth(12).atEndOfMonth()) }
    }

    /**
     * Short month name in US English, as the six-month chart labels show it.
     */
    private fun monthName(month: YearMonth) = month.month.getDisplayName(TextStyle.SHORT, Locale.US)

    /** Days from first to last over the gaps between them, rounded; 0 with fewer than two days. */
    private fun average(dates: List<LocalDate>) =
        if (dates.size < 2) 0 else Math.round((dates.max().toEpochDay() - dates.min().toEpochDay()).toFloat() / (dates.size - 1))

    @Test
    fun theDashboardShowsFiguresChartsTopGapsAndStreaksTheLatestNoteAndTheRecordedDays() {
        Screens.reset()
        val dates = listOf(-40L, -10, -3, -2, -1).map { day(it) }
        val swim = insertEvent("Swim", last = ymd(day(-1)), prediction = ymd(day(4)))
        addHistory(swim, ymd(day(-40)), ymd(day(-3)), ymd(day(-1)))
        addHistory(swim, ymd(day(-10)), note = "Cold water")
        addHistory(swim, ymd(day(-2)), note = "Fast lane")
        val activity = open(swim, "Swim")

        // The last date and prediction come from the event row: yesterday reads "1 day ago", and
        // day +4 reads "In 4 days".
        assertEquals(listOf("Swim", shown(day(-1)), "1 day ago", shown(day(4)), "In 4 days"), activity.texts(R.id.dashboard_title,
            R.id.dashboard_last_occurrence_date, R.id.dashboard_last_occurrence_days, R.id.dashboard_prediction_date, R.id.dashboard_prediction_days))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dashboard_late_icon).visibility)
        // Gaps of 30, 7, 1 and 1 days: 39 days over 4 gaps; the last three days are a streak.
        assertEquals(listOf("5", "Every 10 days", "30 days", "3 days"), activity.texts(R.id.dashboard_total_occurrences,
            R.id.dashboard_total_average, R.id.dashboard_total_longest_gap, R.id.dashboard_total_longest_streak))
        // The gaps are 30 days from -40, 7 from -10, and 1 each from -3 and -2. Of the two 1-day
        // gaps, only the earlier one at -3 makes the top three.
        assertEquals(lines(listOf(-40L to 30, -10L to 7, -3L to 1)), activity.lines("dashboard_gaps", 1..3))
        // The streak from -3 to -1 lasts 3 days; the single days at -40 and -10 follow, older
        // first.
        assertEquals(lines(listOf(-3L to 3, -40L to 1, -10L to 1)), activity.lines("dashboard_streaks", 1..3))
        // The latest note is "Fast lane" at -2, newer than "Cold water" at -10.
        assertEquals(listOf("Fast lane", shown(day(-2))), activity.texts(R.id.dashboard_notes_text, R.id.dashboard_notes_date))

        // The last six months, this one last: occurrences in each, and the average up to its end.
        val months = periods(0, dates[0])
        assertEquals(months.map { (label, start, end) -> "$label=${dates.count { it in start..end }}" },
            activity.points(R.id.dashboard_occurrence_card_chart))
        // Each point is the rounded average of all dates up to that month's end. With all five
        // dates that is 39 days over 4 gaps, which is 9.75 and rounds to 10; with fewer than two
        // dates it is 0.
        assertEquals(months.map { (label, _, end) -> "$label=${average(dates.filter { it <= end })}" },
            activity.points(R.id.dashboard_average_card_chart))

        // Only the seeded dates in the current year are expected among the calendar's selected
        // dates.
        assertEquals(dates.filter { it.year == today.year }.map { CalendarDay.from(it.year, it.monthValue, it.dayOfMonth) }.toSet(),
            activity.calendar().getSelectedDates().toSet())
        // The noted day carries a dot; the calendar shows this month, so go back a month if needed.
        if (YearMonth.from(day(-2)) != YearMonth.now()) activity.previousMonth()
        // A recorded day shows as an activated cell.
        assertTrue(activity.dayCell(day(-2).dayOfMonth).isActivated)
        assertEquals(1, activity.dots(day(-2).dayOfMonth))
    }

    @Test
    fun tappingADayAddsOrRemovesItAndANotedDayAsksFirst() {
        Screens.reset()
        // Both days lie in last month, and every month has a 10th and a 20th.
        val month = YearMonth.now().minusMonths(1)
        val (tenth, twentieth) = month.atDay(10) to month.atDay(20)
        val swim = insertEvent("Swim", last = ymd(twentieth))
        addHistory(swim, ymd(twentieth), note = "Long swim")
        val activity = open(swim, "Swim")
        // The calendar opens on this month, so it has to go back one month to show the seeded day.
        activity.previousMonth()
        assertTrue(activity.dayCell(20).isActivated)

        // Tapping a day with no record adds it; the 20th stays the last date because it is later.
        activity.tap(10)
        assertEquals(listOf(ymd(tenth), ymd(twentieth)), historyDates(swim))
        // One gap of 10 days: the next is due 10 days after the last.
        assertEquals(ymd(twentieth) to ymd(twentieth.plusDays(10)), eventDates(swim))
        assertEquals(listOf("2", "Every 10 days", shown(twentieth), shown(twentieth.plusDays(10))), activity.texts(
            R.id.dashboard_total_occurrences, R.id.dashboard_total_average, R.id.dashboard_last_occurrence_date, R.id.dashboard_prediction_date))
        activity.tap(10)
        assertEquals(listOf(ymd(twentieth)), historyDates(swim))
        // With one date left, the average and the prediction show "--".
        assertEquals(listOf("1", "--", "--"), activity.texts(R.id.dashboard_total_occurrences, R.id.dashboard_total_average, R.id.dashboard_prediction_date))

        activity.tap(20)
        // Tapping a day that has a note asks first; button2 cancels, so the date stays.
        activity.inDialog<DeleteNoteConfirmationDialog>(android.R.id.button2)
        assertTrue(activity.dayCell(20).isActivated)
        assertEquals(listOf(ymd(twentieth)), historyDates(swim))
        activity.tap(20)
        // button1 confirms, and the date is removed together with its note.
        activity.inDialog<DeleteNoteConfirmationDialog>(android.R.id.button1)
        assertEquals(emptyList<String>(), historyDates(swim))
        assertFalse(activity.dayCell(20).isActivated)
        // With no dates left, the last date and its day count both show "--".
        assertEquals(listOf("0", "--", "--"), activity.texts(R.id.dashboard_total_occurrences, R.id.dashboard_last_occurrence_date, R.id.dashboard_last_occurrence_days))
    }

    @Test
    fun theMonthYearPickerMovesTheCalendarTodayReturnsAndTheHelpOpens() {
        Screens.reset()
        // The only date is years back, so the picker must change both the month and the year to
        // reach it.
        val swim = insertEvent("Swim", last = "20210315")
        addHistory(swim, "20210315")
        val activity = open(swim, "Swim")
        // Header child 1 is the month title, and clicking it opens the month-year picker.
        activity.header(1).performClick()
        idle()
        val dialog = activity.shown<MonthYearPickerDialog>()!!.requireDialog()
        dialog.findViewById<View>(R.id.year_month_picker_month_button).performClick()
        // Position 2 of the month list is March, as the assertion below confirms.
        dialog.pick(R.id.year_month_picker_month_selector, 2)
        dialog.findViewById<View>(R.id.year_month_picker_year_button).performClick()
        // Position 2021 - 1900 picks 2021; the assertion below shows the year list counts from
        // 1900.
        dialog.pick(R.id.year_month_picker_year_selector, 2021 - 1900)
        assertEquals(listOf("March", "2021"), listOf(R.id.year_month_picker_month_button, R.id.year_month_picker_year_button)
            .map { dialog.findViewById<TextView>(it).text.toString() })
        activity.inDialog<MonthYearPickerDialog>(android.R.id.button1)
        assertEquals("March 2021", (activity.header(1) as TextView).text.toString())
        // After confirming, the calendar shows March 2021, where the 15th is recorded.
        assertTrue(activity.dayCell(15).isActivated)

        // The Today button brings the calendar back to this month, titled with the full standalone
        // month name and the year.
        activity.click(R.id.dashboard_calendar_now)
        val now = YearMonth.now()
        assertEquals("${now.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.US)} ${now.year}", (activity.header(1) as TextView).text.toString())
        activity.click(R.id.dashboard_calendar_help)
        val help = activity.shown<CalendarHelpDialog>()!!.requireDialog()
        assertTrue(help.isShowing)
        // The help text must appear among the texts in the dialog's view tree.
        assertTrue(Screens.texts(help.window!!.decorView).contains(activity.getString(R.string.calendar_help)))
    }

    @Test
    fun aNoteIsAddedEditedAndClearedOnARecordedDay() {
        // Notes require premium, so the helpers are reset with premium set.
        Screens.reset(premium = true)
        val swim = insertEvent("Swim", last = ymd(today))
        addHistory(swim, ymd(today))
        val activity = open(swim, "Swim")
        // With no note yet, the notes card stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dashboard_notes_card).visibility)

        activity.writeNote(today.dayOfMonth, "  Felt good ")
        // The stored note has its surrounding spaces trimmed.
        assertEquals("Felt good", note(swim, today))
        assertEquals(listOf("Felt good", shown(today)), activity.texts(R.id.dashboard_notes_text, R.id.dashboard_notes_date))
        assertEquals(1, activity.dots(today.dayOfMonth))

        // Opening the sheet again shows the stored note before it is replaced.
        activity.writeNote(today.dayOfMonth, "Felt great") { assertEquals("Felt good", it) }
        assertEquals("Felt great", note(swim, today))
        assertEquals("Felt great", activity.texts(R.id.dashboard_notes_text)[0])

        // Saving empty text clears the note: the column reads null, the card hides and the day
        // loses its dot.
        activity.writeNote(today.dayOfMonth, "")
        assertEquals(null, note(swim, today))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dashboard_notes_card).visibility)
        assertEquals(0, activity.dots(today.dayOfMonth))
    }

    @Test
    fun theOccurrenceAndNoteListsShowTheRowsAHundredAPageWithMore() {
        Screens.reset()
        // Days 1 to 110 back get a note each, and days 111 to 130 get none, so the occurrence list
        // has 130 rows and the note list 110.
        val swim = insertEvent("Swim", last = ymd(day(-1)))
        (1L..110).forEach { addHistory(swim, ymd(day(-it)), note = "Note $it") }
        (111L..130).forEach { addHistory(swim, ymd(day(-it))) }
        val activity = open(swim, "Swim")

        activity.click(R.id.dashboard_last_occurrence_button)
        activity.checkPages(R.id.occurrence_list_recycler_view, R.id.occurrence_list_item_date, R.id.occurrence_list_item_text, R.id.occurrence_list_item_more, 30)
        // Going back returns to the dashboard before the notes list is opened.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        activity.click(R.id.dashboard_notes_card_button)
        activity.checkPages(R.id.note_list_recycler_view, R.id.note_list_item_date, R.id.note_list_item_text, R.id.note_list_item_more, 10)
    }

    @Test
    fun theFourDetailScreensShowTheirFiguresForEachRangeOfTheSpinner() {
        Screens.reset()
        // 400 days back lies outside six months but inside five years; 3000 days back lies outside
        // five years.
        val offsets = listOf(-3000L, -400, -5, -2, -1)
        val dates = offsets.map { day(it) }
        val swim = insertEvent("Swim", last = ymd(day(-1)))
        dates.forEach { addHistory(swim, ymd(it)) }
        val activity = open(swim, "Swim")
        // Ranges 0 and 1 (six months, five years) hold the last three and four days, 2 and 3 all; the others are left out.
        val totals = listOf(listOf("3", "Every 2 days", "3 days", "2 days"), listOf("4", "Every 133 days", "395 days", "2 days"),
            listOf("5", "Every 750 days", "2600 days", "2 days"))
        // Gaps sorted longest first happen to be oldest first here, so dropping left of them
        // removes exactly the gaps that start outside the range.
        val gaps = listOf(-3000L to 2600, -400L to 395, -5L to 3, -2L to 1)
        // Streaks sort longest first, then older first; the filter keeps those that start within
        // the range.
        val streaks = listOf(-2L to 2, -3000L to 1, -400L to 1, -5L to 1)
        val screens = listOf(R.id.dashboard_occurrence_card_button to "occurrences", R.id.dashboard_average_card_button to "average",
            R.id.dashboard_gaps_card_button to "gaps", R.id.dashboard_streaks_card_button to "streaks")
        for ((button, screen) in screens) {
            activity.click(button)
            for (range in 0..3) {
                activity.findViewById<Spinner>(activity.id("detail_${screen}_range_spinner")).setSelection(range)
                idle()
                // left counts the oldest dates outside the range: 2, 1, 0 and 0 for ranges 0 to 3.
                val left = dates.size - listOf(3, 4, 5, 5)[range]
                // The gaps and streaks screens show only the occurrence and average totals.
                val shownTotals = listOf("occurrences", "average", "longest_gap", "longest_streak").take(if (screen in listOf("gaps", "streaks")) 2 else 4)
                    .map { activity.texts(activity.id("detail_${screen}_total_$it"))[0] }
                // Range 0 averages (5-1)/2 = 2, and range 1 averages (400-1)/3 = 133. Ranges 2 and
                // 3 share (3000-1)/4 = 749.75, which rounds to 750.
                assertEquals(totals[minOf(range, 2)].take(shownTotals.size), shownTotals)
                val periods = periods(range, dates[0])
                when (screen) {
                    "occurrences" -> assertEquals(periods.map { (label, start, end) -> "$label=${dates.count { it in start..end }}" },
                        activity.points(R.id.detail_occurrences_occurrence_card_chart))
                    "average" -> assertEquals(periods.map { (label, _, end) -> "$label=${average(dates.filter { it <= end })}" },
                        activity.points(R.id.detail_average_average_card_chart))
                    "gaps" -> assertEquals(lines(gaps.drop(left)), activity.lines("detail_gaps", 0..9))
                    else -> assertEquals(lines(streaks.filter { it.first >= offsets[left] }), activity.lines("detail_streaks", 0..9))
                }
            }
            // Going back to the dashboard lets the next detail button be clicked.
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
        }
    }

    @Test
    fun archiveUnarchiveAndDeleteEachRunAfterTheirConfirmation() {
        Screens.reset(premium = true)
        val swim = insertEvent("Swim")
        val old = insertEvent("Old", archived = 1)
        addHistory(swim, ymd(day(-1)))
        // Launched with no extras, MainActivity shows the event list, which leaves out the
        // archived "Old".
        val activity = launch()
        waitFor { activity.rows(R.id.event_list_recycler_view, R.id.event_item_name) == listOf("Swim") }
        // Tapping the row opens the dashboard fragment.
        activity.findViewById<RecyclerView>(R.id.event_list_recycler_view).getChildAt(0).performClick()
        waitFor { activity.shown<EventDetailFragment>() != null }
        // Unarchive is hidden for an event that is not archived; the archived event below hides
        // Archive instead.
        assertFalse(activity.findViewById<Toolbar>(R.id.dashboard_toolbar).menu.findItem(R.id.action_unarchive).isVisible)
        activity.menu(R.id.dashboard_toolbar, R.id.action_archive)
        activity.inDialog<ArchiveConfirmationDialog>(android.R.id.button1)
        assertEquals(1, count(MyContentProvider.eventsUri, "_id = $swim and events_archived = 1"))
        // After archiving, the dashboard closes, and the list is empty because both events are now
        // archived.
        waitFor { activity.shown<EventDetailFragment>() == null && activity.findViewById<View>(R.id.event_list_empty_view).isShown }

        val archived = open(old, "Old")
        assertFalse(archived.findViewById<Toolbar>(R.id.dashboard_toolbar).menu.findItem(R.id.action_archive).isVisible)
        archived.menu(R.id.dashboard_toolbar, R.id.action_unarchive)
        archived.inDialog<UnarchiveConfirmationDialog>(android.R.id.button1)
        assertEquals(1, count(MyContentProvider.eventsUri, "_id = $old and events_archived = 0"))
        assertEquals(null, archived.shown<EventDetailFragment>())

        val deleting = open(swim, "Swim")
        deleting.menu(R.id.dashboard_toolbar, R.id.action_delete)
        // button2 cancels the delete, so the row stays.
        deleting.inDialog<DeleteEventDialog>(android.R.id.button2)
        assertEquals(1, count(MyContentProvider.eventsUri, "_id = $swim"))
        deleting.menu(R.id.dashboard_toolbar, R.id.action_delete)
        deleting.inDialog<DeleteEventDialog>(android.R.id.button1)
        // The confirmed delete removes the event and all of its history rows.
        assertEquals(listOf(0, 0), listOf(count(MyContentProvider.eventsUri, "_id = $swim"), count(MyContentProvider.historyUri, "history_event_id = $swim")))
        assertEquals(null, deleting.shown<EventDetailFragment>())
    }

    @Test
    fun recalculatingFromTheHelpDialogShowsTheCorrelationsOnTheDashboard() {
        Screens.reset(premium = true)
        val coffee = insertEvent("Coffee")
        val headache = insertEvent("Headache")
        // Each Headache date falls 1 day after a Coffee date, three times over.
        addHistory(coffee, ymd(day(-10)), ymd(day(-7)), ymd(day(-4)))
        addHistory(headache, ymd(day(-9)), ymd(day(-6)), ymd(day(-3)))
        val activity = open(coffee, "Coffee")
        // Before any calculation, the correlations text shows the info string.
        assertEquals(activity.getString(R.string.correlations_info), activity.texts(R.id.dashboard_correlations_text)[0])
        activity.click(R.id.dashboard_correlations_help)
        val help = Screens.texts(activity.shown<CorrelationsHelpDialog>()!!.requireDialog().window!!.decorView)
        // The help dialog reports that no calculation has run yet.
        assertTrue(help.toString(), help.any { it.endsWith("Last calculation: --") })
        // Confirming the help dialog runs the recalculation, and its result is checked right
        // after.
        activity.inDialog<CorrelationsHelpDialog>(android.R.id.button1)

        // Each headache comes a day after a coffee: stored once, for the pair in that order.
        assertEquals(1, count(MyContentProvider.correlationsUri, "correlations_days >= 0"))
        assertEquals(1, count(MyContentProvider.correlationsUri, "correlations_event_a = $coffee and correlations_event_b = $headache and correlations_days = 1"))
        assertTrue(Screens.prefs.contains("PREF_CORRELATION_LAST"))
        assertEquals("1 day before Headache", activity.texts(R.id.dashboard_correlations_text)[0])
        // The warning view shows once a correlation is displayed.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dashboard_correlations_warning).visibility)
        // The other event's dashboard reads the same row from its side, as "after".
        assertEquals("1 day after Coffee", open(headache, "Headache").texts(R.id.dashboard_correlations_text)[0])
    }

    @Test
    fun anUnpaidAppGetsThePremiumDialogForThePremiumActions() {
        Screens.reset()
        val swim = insertEvent("Swim", last = ymd(today))
        addHistory(swim, ymd(today))
        val activity = open(swim, "Swim")
        // Without premium, the correlations text shows only its premium label.
        assertEquals("Correlations (Premium)", activity.texts(R.id.dashboard_correlations_text)[0])
        // Each action must open the premium dialog. map records that dialog's message and
        // dismisses it before the next action runs, so the dialogs never stack.
        val asked = listOf(
            { activity.click(R.id.dashboard_calendar_premium) },
            { activity.click(R.id.dashboard_correlations_premium) },
            { activity.dayCell(today.dayOfMonth).performLongClick() },
            { activity.menu(R.id.dashboard_toolbar, R.id.action_archive) },
            {
                activity.click(R.id.dashboard_last_occurrence_button)
                waitFor { activity.rows(R.id.occurrence_list_recycler_view, R.id.occurrence_list_item_date).size == 1 }
                // This opens the occurrence list, waits for its single row and presses that row's
                // edit button.
                activity.findViewById<RecyclerView>(R.id.occurrence_list_recycler_view).getChildAt(0).findViewById<View>(R.id.occurrence_list_item_edit).performClick()
            }).map { action ->
            action()
            idle()
            val dialog = activity.supportFragmentManager.findFragmentByTag("PremiumFeatureDialog") as PremiumDialogFragment
            dialog.dismiss()
            idle()
            dialog.requireArguments().getInt("MESSAGE_RESOURCE")
        }
        // Notes in the calendar, in the list and by long press all share one message; correlations
        // and archiving each have their own.
        assertEquals(listOf(R.string.notes_description, R.string.correlations_feature, R.string.notes_description,
            R.string.event_archive_feature, R.string.notes_description), asked)
        // None of the premium actions went ahead: no note sheet, no archive dialog and no archived
        // event.
        assertEquals(null, activity.shown<NoteEditSheet>())
        assertEquals(null, activity.shown<ArchiveConfirmationDialog>())
        assertEquals(0, count(MyContentProvider.eventsUri, "events_archived = 1"))
    }
}
