/*
 * Finds, off the main thread, the longest gaps between consecutive history dates of one event,
 * optionally limited to a start and end date. It returns them longest first to a weakly held
 * callback on the main thread. runInBackground must call initSlots, computeRanges and sortRanges
 * in that order: the slots are filled with fresh DateRange objects, each gap overwrites the
 * shortest slot when it is longer, and then the slots are sorted. A single scratch DateRange is
 * shared by the gap scan and the sort's swap.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.Context
import android.database.DatabaseUtils
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import app.periodically.util.AppUtils
import java.lang.ref.WeakReference

class RangeStatsTask(
    context: Context,
    eventId: Int,
    rangePeriod: DateRange,
    callback: RangeStatsCallback
) : AsyncTask<Unit, Void, Unit?>() {
    private val eventId: Int
    private val rangePeriod: DateRange
    private val context: Context
    /**
     * Scratch object that computeRanges fills for each gap and swapRanges uses as a temporary; it
     * is reused only because those steps never overlap.
     */
    private val tempRange: DateRange
    private val ranges: Array<DateRange?>
    private val callbackRef: WeakReference<RangeStatsCallback>
    private val resolver: ContentResolver

    init {
        this.context = context.getApplicationContext()
        this.eventId = eventId
        this.rangePeriod = rangePeriod
        callbackRef = WeakReference(callback)
        resolver = this.context.getContentResolver()
        tempRange = DateRange()
        ranges = arrayOfNulls(STAT_RANGE_COUNT)
    }

    private fun replaceWorst() {
        val minIndex = findMinIndex()
        // Example: with slot lengths 12, 3 and 7, index 1 holds the shortest; a gap of 4 replaces
        // it, while a gap of 3 does not, because the test is strict.
        if (tempRange.length > ranges[minIndex]!!.length) {
            // The fields are copied instead of storing tempRange itself, since tempRange is
            // overwritten by the next gap.
            ranges[minIndex]!!.start = tempRange.start
            ranges[minIndex]!!.end = tempRange.end
            ranges[minIndex]!!.length = tempRange.length
        }
    }

    // Each pair of consecutive dates forms a range; only the longest ones are kept.
    private fun computeRanges() {
        val columns = arrayOf("history_date")
        var selection = "history_event_id = " + eventId
        // A null bound adds no limit; both bounds are inclusive and compared as strings, so date
        // strings must sort in the same order as the dates.
        if (rangePeriod.start != null) {
            selection = selection + " and history_date >= " + DatabaseUtils.sqlEscapeString(
                rangePeriod.start
            )
        }
        if (rangePeriod.end != null) {
            selection = selection + " and history_date <= " + DatabaseUtils.sqlEscapeString(
                rangePeriod.end
            )
        }
        val c =
            resolver.query(MyContentProvider.historyUri, columns, selection, null, "history_date")
        if (c == null) {
            return
        }
        val count = c.getCount()
        // Fewer than two dates gives no gap; the slots keep their initial values.
        if (count <= 1) {
            c.close()
            return
        }
        var i = 0
        while (i < count) {
            c.moveToPosition(i)
            // Stops at the last row, which has no successor; 4 rows give 3 gaps: 0–1, 1–2 and 2–3.
            if (c.isLast()) {
                break
            }
            tempRange.start = c.getString(0)
            c.moveToNext()
            tempRange.end = c.getString(0)
            tempRange.length =
                AppUtils.daysBetweenStrings(tempRange.start, tempRange.end)
            replaceWorst()
            i += 1
        }
        c.close()
    }


    private fun findMinIndex(): Int {
        // Strict < means the first of several equally short slots is picked.
        var min = Int.MAX_VALUE
        var minIndex = 0
        var i = 0
        while (i < STAT_RANGE_COUNT) {
            // Every slot must already hold a DateRange, so initSlots has to run first.
            if (ranges[i]!!.length < min) {
                min = ranges[i]!!.length
                minIndex = i
            }
            i += 1
        }
        return minIndex
    }

    private fun initSlots() {
        var i = 0
        while (i < STAT_RANGE_COUNT) {
            ranges[i] = DateRange()
            i += 1
        }
    }

    /**
     * Bubble sort, descending by length; it swaps slot contents, not the array entries.
     */
    private fun sortRanges() {
        var i = 0
        // With 10 slots this makes 9 passes; after pass i, the last i+1 slots hold the shortest
        // ranges in order.
        while (i < STAT_RANGE_COUNT - 1) {
            var j = 0
            while (j < STAT_RANGE_COUNT - 1 - i) {
                if (ranges[j]!!.length < ranges[j + 1]!!.length) {
                    swapRanges(ranges[j]!!, ranges[j + 1]!!)
                }
                j += 1
            }
            i += 1
        }
    }

    private fun swapRanges(a: DateRange, b: DateRange) {
        tempRange.start = a.start
        tempRange.end = a.end
        tempRange.length = a.length
        a.start = b.start
        a.end = b.end
        a.length = b.length
        b.start = tempRange.start
        b.end = tempRange.end
        b.length = tempRange.length
    }

    protected fun runInBackground(vararg params: Unit?): Unit? {
        initSlots()
        computeRanges()
        sortRanges()
        return null
    }

    protected fun deliverRanges(result: Unit?) {
        val callback = callbackRef.get() ?: return
        // The callback gets the task's own array, and every entry is non-null after initSlots;
        // slots no gap reached keep their initial values.
        callback.onRangesComputed(ranges)
    }

    override fun doInBackground(vararg params: Unit): Unit? {
        return runInBackground(*params)
    }

    override fun onPostExecute(result: Unit?) {
        deliverRanges(result)
    }

    interface RangeStatsCallback {
        fun onRangesComputed(ranges: Array<DateRange?>?)
    }

    companion object {
        private const val STAT_RANGE_COUNT = 10
    }
}
