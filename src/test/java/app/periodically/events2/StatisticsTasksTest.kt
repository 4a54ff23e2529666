package app.periodically.events2

import app.periodically.events2.CoreTestData.addHistory
import app.periodically.events2.CoreTestData.context
import app.periodically.events2.CoreTestData.insertEvent
import app.periodically.events2.CoreTestData.run
import app.periodically.events2.CoreTestData.ymd
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

@RunWith(RobolectricTestRunner::class)
class StatisticsTasksTest {
    @Before
    fun setUp() = CoreTestData.reset()

    private val open = DateRange.forOption(2)
    private val monthStart = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth())
    private val yearStart = LocalDate.now().withDayOfYear(1)

    private fun ys(entries: List<Entry?>?) = entries!!.sortedBy { it!!.x }.map { it!!.y.toInt() }

    private fun monthLabel(date: LocalDate) = "%02d/%02d".format(date.monthValue, date.year % 100)

    private fun stats2(id: Int, period: DateRange): List<Int> {
        var totals = emptyList<Int>()
        val listener = object : HistoryStatsTask2.StatsListener {
            override fun onStatsComputed(rowCount: Int, dateDiffAverage: Int, maxDateDiff: Int, dayStreakAtMost: Int) {
                totals = listOf(rowCount, dateDiffAverage, maxDateDiff, dayStreakAtMost)
            }
        }
        HistoryStatsTask2(context, id, period, listener).run()
        return totals
    }

    @Test
    fun totalsCountAverageIntervalLongestGapAndLongestStreak() {
        val id = insertEvent("Run")
        addHistory(id, "20240101", "20240102", "20240103", "20240110")
        // A span of 9 days over 3 intervals, a gap of 7, and 3 days in a row.
        assertEquals(listOf(4, 3, 7, 3), stats2(id, open))
        val bounded = DateRange().apply { start = "20240102"; end = "20240110" }
        assertEquals(listOf(3, 4, 7, 2), stats2(id, bounded))

        val once = insertEvent("Once")
        addHistory(once, "20240101")
        assertEquals(listOf(1, -1, -1, -1), stats2(once, open))
    }

    @Test
    fun topStreaksAndTopGapsComeLongestFirst() {
        val id = insertEvent("Run")
        addHistory(id, "20240101", "20240102", "20240103", "20240110", "20240111", "20240120")
        fun summary(ranges: Array<DateRange?>?) = ranges!!.map { "${it!!.start}-${it.end}:${it.periodType}" }
        var streaks = emptyList<String>()
        val streakListener = object : HistoryStatsTask.AverageChartListener {
            override fun onStatsReady(dateRanges: Array<DateRange?>) { streaks = summary(dateRanges) }
        }
        HistoryStatsTask(context, id, open, streakListener).run()
        assertEquals(listOf("20240101-20240103:3", "20240110-20240111:2", "20240120-20240120:1", "null-null:0"), streaks.take(4))

        var gaps = emptyList<String>()
        val gapListener = object : RangeStatsTask.RangeStatsCallback {
            override fun onRangesComputed(ranges: Array<DateRange?>?) { gaps = summary(ranges) }
        }
        RangeStatsTask(context, id, open, gapListener).run()
        assertEquals(listOf("20240111-20240120:9", "20240103-20240110:7", "20240101-20240102:1"), gaps.take(3))
        assertEquals(5, gaps.count { !it.endsWith(":0") })

        // One date forms no gap.
        val once = insertEvent("Once")
        addHistory(once, "20240101")
        RangeStatsTask(context, once, open, gapListener).run()
        assertEquals(0, gaps.count { !it.endsWith(":0") })
    }

    @Test
    fun monthlyAndYearlyCountsPerBar() {
        val monthly = insertEvent("Monthly")
        addHistory(monthly, ymd(monthStart.minusMonths(2)), ymd(monthStart), ymd(monthStart.plusDays(1)))
        val months = IntArray(6) { monthStart.minusMonths(5L - it).monthValue - 1 }

        val listener = Counts()
        MonthCountTask(context, monthly, listener).run()
        assertEquals(listOf(0, 0, 0, 1, 0, 2), ys(listener.results))
        assertArrayEquals(months, listener.numbers)
        YearMonthCountTask(context, monthly, listener).run()
        assertEquals(listOf(1, 0, 2), ys(listener.results))
        assertEquals(List(3) { monthLabel(monthStart.minusMonths(2L - it)) }, listener.labels)

        val yearly = insertEvent("Yearly")
        addHistory(yearly, ymd(yearStart.minusYears(3)), ymd(yearStart), ymd(yearStart.plusDays(1)))
        YearCountTask(context, yearly, listener).run()
        assertEquals(listOf(0, 1, 0, 0, 2), ys(listener.results))
        assertArrayEquals(IntArray(5) { yearStart.year - 4 + it }, listener.numbers)
        YearCountsTask(context, yearly, listener).run()
        assertEquals(listOf(1, 0, 0, 2), ys(listener.results))
        assertArrayEquals(IntArray(4) { yearStart.year - 3 + it }, listener.numbers)
    }

    @Test
    fun runningAveragesCountEveryDateUpToEachBar() {
        val monthly = insertEvent("Monthly")
        val firstMonth = monthStart.minusMonths(2)
        addHistory(monthly, ymd(firstMonth), ymd(monthStart), ymd(monthStart.plusDays(1)))
        // Three dates up to this month; before it only one, which gives 0.
        val monthAverage = Math.round(ChronoUnit.DAYS.between(firstMonth, monthStart.plusDays(1)) / 2f)

        val listener = Counts()
        MonthlyStatsTask(context, monthly, listener).run()
        assertEquals(listOf(0, 0, 0, 0, 0, monthAverage), ys(listener.results))
        assertArrayEquals(IntArray(6) { monthStart.minusMonths(5L - it).monthValue - 1 }, listener.numbers)
        MonthHistoryTask(context, monthly, listener).run()
        assertEquals(listOf(0, 0, monthAverage), ys(listener.results))
        assertEquals(List(3) { monthLabel(firstMonth.plusMonths(it.toLong())) }, listener.labels)

        val yearly = insertEvent("Yearly")
        val firstYear = yearStart.minusYears(3)
        addHistory(yearly, ymd(firstYear), ymd(yearStart), ymd(yearStart.plusDays(1)))
        val yearAverage = Math.round(ChronoUnit.DAYS.between(firstYear, yearStart.plusDays(1)) / 2f)
        YearlyStatsTask(context, yearly, listener).run()
        assertEquals(listOf(0, 0, 0, 0, yearAverage), ys(listener.results))
        assertArrayEquals(IntArray(5) { yearStart.year - 4 + it }, listener.numbers)
        YearHistoryTask(context, yearly, listener).run()
        assertEquals(listOf(0, 0, 0, yearAverage), ys(listener.results))
        assertArrayEquals(IntArray(4) { yearStart.year - 3 + it }, listener.numbers)
    }

    /** Takes every count and average task's result: the bars, and month or year numbers or labels. */
    private class Counts : MonthCountTask.MonthCountCallback, YearCountTask.YearCountCallback,
        YearMonthCountTask.YearMonthCallback, YearCountsTask.YearCountsListener,
        MonthlyStatsTask.MonthlyStatsListener, YearlyStatsTask.YearlyStatsListener,
        MonthHistoryTask.MonthHistoryCallback, YearHistoryTask.YearHistoryCallback {
        var results: List<Entry?>? = null
        var numbers: IntArray? = null
        var labels: List<String?>? = null

        private fun take(entries: List<Entry?>?, numbers: IntArray?) {
            results = entries
            this.numbers = numbers
        }

        override fun onMonthCountsLoaded(results: List<BarEntry>, counts: IntArray) = take(results, counts)
        override fun onCountsLoaded(results: List<BarEntry>, counts: IntArray) = take(results, counts)
        override fun onYearCountsLoaded(results: List<BarEntry?>?, years: IntArray?) = take(results, years)
        override fun onYearMonthCountsLoaded(results: List<BarEntry>, yearMonths: Array<String?>) {
            take(results, null)
            labels = yearMonths.toList()
        }
        override fun onMonthlyStatsReady(results: List<Entry>, months: IntArray) = take(results, months)
        override fun onYearlyStatsReady(results: List<Entry>, years: IntArray) = take(results, years)
        override fun onMonthsLoaded(results: List<Entry>, yearMonths: Array<String?>) {
            take(results, null)
            labels = yearMonths.toList()
        }
        override fun onYearsLoaded(results: List<Entry>, years: IntArray) = take(results, years)
    }
}
