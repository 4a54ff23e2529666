/*
 * Finds the ten longest runs of consecutive days in one event's history, optionally limited to a
 * date range, and hands them to a listener longest first. doInBackground runs three steps in
 * order: reset the ten slots, walk the sorted history dates while tallying each run and keeping it
 * if it beats the shortest kept run, then sort the slots. The tally object is shared scratch space
 * for both counting and swapping, so sorting must not start until the walk is done.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import app.periodically.util.AppUtils
import java.lang.ref.WeakReference

class HistoryStatsTask(context: Context, private val eventId: Int, private val rangePeriod: DateRange, callback: AverageChartListener) : AsyncTask<Unit, Unit, Unit?>() {
    private val appContext: Context
    private val resolver: ContentResolver
    private val tally: DateRange = DateRange()
    private val slots: Array<DateRange?> = arrayOfNulls<DateRange>(10)
    private val callbackRef: WeakReference<AverageChartListener>

    private fun updateSlot() {
        val slot = findMinSlot()
        // The slot is replaced only by a strictly longer run, so when runs tie the earlier one
        // stays.
        if (tally.length > slots[slot]!!.length) {
            slots[slot]!!.start = tally.start
            slots[slot]!!.end = tally.end
            slots[slot]!!.length = tally.length
        }
    }

    /**
     * query history table and compute consecutive day streaks after they end:
     * if there are more than 10 streaks, keep the longest ones.
     */
    private fun queryHistoryDates() {
        var where = "history_event_id = $eventId"
        // A null bound leaves that side of the range open; bounds are compared as strings against
        // history_date.
        if (rangePeriod.start != null) {
            where += " and " + "history_date" + " >= " + DatabaseUtils.sqlEscapeString(rangePeriod.start)
        }
        if (rangePeriod.end != null) {
            where += " and " + "history_date" + " <= " + DatabaseUtils.sqlEscapeString(rangePeriod.end)
        }
        // Rows are ordered by history_date so that adjacent rows are the candidates for
        // consecutive days.
        val cursor = resolver.query(MyContentProvider.historyUri, arrayOf("history_date"), where, null, "history_date") ?: return
        if (cursor.count == 0) {
            cursor.close()
            return
        }
        while (cursor.moveToNext()) {
            tally.start = cursor.getString(0)
            tally.length = 1
            countConsecutive(cursor)
            // countConsecutive leaves the cursor on the run's last row, so this reads the end date
            // and the outer moveToNext starts the next run. For days 1, 2, 3 and 5 of a month, the
            // first run counts 3 and ends on day 3, then day 5 forms a run of 1.
            tally.end = cursor.getString(0)
            updateSlot()
        }
        cursor.close()
    }

    // return the slot number of dateRange stats with the lowest number of consecutive days
    private fun findMinSlot(): Int {
        var min = Int.MAX_VALUE
        var minSlot = 0
        for (i in 0 until 10) {
            if (slots[i]!!.length < min) {
                min = slots[i]!!.length
                minSlot = i
            }
        }
        return minSlot
    }

    private fun initSlots() {
        // initialize array with empty date ranges
        for (i in 0 until 10) {
            slots[i] = DateRange()
        }
    }

    private fun countConsecutive(cursor: Cursor) {
        var areConsecutive = true
        while (areConsecutive) {
            if (cursor.isLast) {
                break
            }
            val date1 = cursor.getString(0)
            cursor.moveToNext()
            val date2 = cursor.getString(0)
            if (AppUtils.daysBetweenStrings(date1, date2) == 1) {
                tally.length++
            } else {
                // Steps back so the row that broke the run becomes the start of the next one.
                cursor.moveToPrevious()
                areConsecutive = false
            }
        }
    }

    // simple bubble sort, longest streaks first, since the array size is small
    private fun sortSlots() {
        for (i in 0 until 9) {
            for (j in 0 until 9 - i) {
                if (slots[j]!!.length < slots[j + 1]!!.length) {
                    // Fields are copied instead of swapping the array entries, and tally is
                    // overwritten as the temporary.
                    swapSlots(slots[j], slots[j + 1])
                }
            }
        }
    }

    private fun swapSlots(s1: DateRange?, s2: DateRange?) {
        // tally used as temporary slot
        tally.start = s1!!.start
        tally.end = s1.end
        tally.length = s1.length
        // s1 slot
        s1.start = s2!!.start
        s1.end = s2.end
        s1.length = s2.length
        // s2 slot
        s2.start = tally.start
        s2.end = tally.end
        s2.length = tally.length
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        initSlots()
        queryHistoryDates()
        sortSlots()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        val listener = callbackRef.get() ?: return
        // The listener receives the task's own slots array.
        listener.onStatsReady(slots)
    }

    interface AverageChartListener {
        fun onStatsReady(dateRanges: Array<DateRange?>)
    }

    init {
        appContext = context.applicationContext
        callbackRef = WeakReference(callback)
        resolver = appContext.contentResolver
    }
}
