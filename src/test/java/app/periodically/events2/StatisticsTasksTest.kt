/*
 * Checks the history statistics tasks on fixed yyyymmdd dates. HistoryStatsTask2 reports row
 * count, average interval, longest gap and longest streak. HistoryStatsTask lists streaks, and
 * RangeStatsTask lists gaps between consecutive dates. Each task reports through a listener, and
 * the test copies the result into a local value.
 */
package app.periodically.events2

import app.periodically.events2.CoreTestData.addHistory
import app.periodically.events2.CoreTestData.context
import app.periodically.events2.CoreTestData.insertEvent
import app.periodically.events2.CoreTestData.run
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatisticsTasksTest {
    @Before
    fun setUp() = CoreTestData.reset()

    /**
     * The period these tests call open, which takes in every history date below.
     */
    private val open = DateRange.forOption(2)

    /**
     * Returns rowCount, dateDiffAverage, maxDateDiff and longestStreak in that order.
     */
    private fun stats2(id: Int, period: DateRange): List<Int> {
        var totals = emptyList<Int>()
        val listener = object : HistoryStatsTask2.StatsListener {
            override fun onStatsComputed(rowCount: Int, dateDiffAverage: Int, maxDateDiff: Int, longestStreak: Int) {
                totals = listOf(rowCount, dateDiffAverage, maxDateDiff, longestStreak)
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
        // Inside 20240102 to 20240110 three dates remain. A span of 8 days over 2 intervals
        // averages 4, the 7-day gap stays, and the streak shrinks to 2.
        val bounded = DateRange().apply { start = "20240102"; end = "20240110" }
        assertEquals(listOf(3, 4, 7, 2), stats2(id, bounded))

        val once = insertEvent("Once")
        addHistory(once, "20240101")
        // With one date there is no interval, so the three derived values are -1.
        assertEquals(listOf(1, -1, -1, -1), stats2(once, open))
    }

    @Test
    fun topStreaksAndTopGapsComeLongestFirst() {
        val id = insertEvent("Run")
        addHistory(id, "20240101", "20240102", "20240103", "20240110", "20240111", "20240120")
        // Formats each range as start-end:length; a null range fails the !!.
        fun summary(ranges: Array<DateRange?>?) = ranges!!.map { "${it!!.start}-${it.end}:${it.length}" }
        var streaks = emptyList<String>()
        val streakListener = object : HistoryStatsTask.AverageChartListener {
            override fun onStatsReady(dateRanges: Array<DateRange?>) { streaks = summary(dateRanges) }
        }
        HistoryStatsTask(context, id, open, streakListener).run()
        // Streaks come longest first, and the entries after the real streaks have null dates and
        // length 0.
        assertEquals(listOf("20240101-20240103:3", "20240110-20240111:2", "20240120-20240120:1", "null-null:0"), streaks.take(4))

        var gaps = emptyList<String>()
        val gapListener = object : RangeStatsTask.RangeStatsCallback {
            override fun onRangesComputed(ranges: Array<DateRange?>?) { gaps = summary(ranges) }
        }
        RangeStatsTask(context, id, open, gapListener).run()
        // Gaps come longest first, 9 then 7. Of the three 1-day gaps, only the one in third place
        // is checked.
        assertEquals(listOf("20240111-20240120:9", "20240103-20240110:7", "20240101-20240102:1"), gaps.take(3))
        // Six dates give five gaps (1, 1, 7, 1, 9); any further entries have length 0.
        assertEquals(5, gaps.count { !it.endsWith(":0") })

        // One date forms no gap.
        val once = insertEvent("Once")
        addHistory(once, "20240101")
        RangeStatsTask(context, once, open, gapListener).run()
        assertEquals(0, gaps.count { !it.endsWith(":0") })
    }
}
