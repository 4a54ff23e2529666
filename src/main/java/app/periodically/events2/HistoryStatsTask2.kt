/*
 * Computes summary figures for one event's history within an optional date range and hands them to
 * a listener. doInBackground queries the history dates sorted by history_date. Only when there are
 * at least two rows does it walk the shared cursor for the average gap, largest gap and longest
 * streak, then close it. The figures live in fields so that onPostExecute can pass them on the
 * main thread; any figure not computed stays -1.
 */
package app.periodically.events2

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import app.periodically.util.AppUtils.daysBetweenStrings
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

class HistoryStatsTask2(
    context: Context,
    private val eventId: Int,
    private val period: DateRange,
    callback: StatsListener
) : AsyncTask<Unit, Unit, Unit>() {
    interface StatsListener {
        fun onStatsComputed(
            rowCount: Int,
            dateDiffAverage: Int,
            maxDateDiff: Int,
            longestStreak: Int
        )
    }

    private val appContext = context.applicationContext
    /**
     * Held weakly so a finished screen can be collected; onPostExecute skips the callback if it is
     * gone.
     */
    private val callbackRef: WeakReference<StatsListener> = WeakReference(callback)
    private val contentResolver = appContext.contentResolver
    private var cursor: Cursor? = null
    private var rowCount = 0
    private var longestStreak = -1
    private var maxDateDiff = -1
    private var dateDiffAverage = -1

    // Span between the first and last entry, divided by the number of gaps
    private fun computeAverageInterval() {
        cursor!!.moveToFirst()
        val first = cursor!!.getString(0)
        cursor!!.moveToLast()
        val last = cursor!!.getString(0)
        val dateDiff = daysBetweenStrings(first, last)
        // With dates on days 1, 4 and 10, the span is 9 over 2 gaps, so 4.5 rounds to 5; this runs
        // only when rowCount is above 1, so the divisor is never zero.
        dateDiffAverage = (dateDiff.toFloat() / (rowCount - 1)).roundToInt()
    }

    private fun computeLongestInterval() {
        // Compares each row with the next; the last row has no successor, so the loop stops there
        // after rowCount - 1 comparisons.
        for (i in 0 until rowCount) {
            cursor!!.moveToPosition(i)
            if (cursor!!.isLast) break
            val first = cursor!!.getString(0)
            cursor!!.moveToNext()
            val last = cursor!!.getString(0)
            val dateDiff = daysBetweenStrings(first, last)
            if (dateDiff > maxDateDiff) {
                maxDateDiff = dateDiff
            }
        }
    }

    // A streak is a run of entries on consecutive days
    private fun computeStreaks() {
        var currentStreak = 1
        for (i in 0 until rowCount) {
            cursor!!.moveToPosition(i)
            // The final run has no later gap to end it, so it is recorded here. For days 1, 2, 3,
            // 5 the gaps 1, 1, 2 close a run of 3, and the last row records a run of 1, leaving 3.
            if (cursor!!.isLast) {
                updateLongestStreak(currentStreak)
                break
            }
            val first = cursor!!.getString(0)
            cursor!!.moveToNext()
            val last = cursor!!.getString(0)
            val dateDiff = daysBetweenStrings(first, last)
            if (dateDiff == 1) {
                currentStreak += 1
            } else {
                updateLongestStreak(currentStreak)
                currentStreak = 1
            }
        }
    }

    private fun closeCursor() {
        cursor!!.close()
    }

    private fun queryHistory(): Boolean {
        val projection = arrayOf("history_date")
        var selection = "history_event_id = $eventId"
        val periodStart = period.start
        // Each bound is optional and inclusive, and sqlEscapeString quotes it as an SQL string
        // literal.
        if (periodStart != null) {
            selection += " and history_date >= " +
                DatabaseUtils.sqlEscapeString(periodStart)
        }
        val periodEnd = period.end
        if (periodEnd != null) {
            selection += " and history_date <= " +
                DatabaseUtils.sqlEscapeString(periodEnd)
        }
        cursor = contentResolver.query(
            MyContentProvider.historyUri,
            projection, selection, null, "history_date"
        )
        if (cursor == null) {
            return false
        } else {
            rowCount = cursor!!.count
            // Fewer than two rows give no gap to measure, so the cursor is closed here and the
            // stats stay -1 while rowCount still reports 0 or 1.
            if (rowCount > 1) {
                return true
            }
            cursor!!.close()
            return false
        }
    }

    private fun updateLongestStreak(currentStreak: Int) {
        if (currentStreak > longestStreak) {
            longestStreak = currentStreak
        }
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        if (queryHistory()) {
            computeAverageInterval()
            computeLongestInterval()
            computeStreaks()
            closeCursor()
        }
        return null
    }

    override fun onPostExecute(result: Unit?) {
        val listener = callbackRef.get() ?: return
        listener.onStatsComputed(
            rowCount,
            dateDiffAverage,
            maxDateDiff,
            longestStreak
        )
    }
}
