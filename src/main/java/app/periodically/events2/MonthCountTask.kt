/*
 * Counts one event's history rows in each of the last six calendar months, including the current
 * one, on a background thread. doInBackground fills results and months. onPostExecute then hands
 * both to the callback, but only if the callback is still reachable. Bar x positions run from 0
 * for the oldest month to 5 for the current month. Entries are appended newest first, so the list
 * order is descending in x.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import com.github.mikephil.charting.data.BarEntry
import java.lang.ref.WeakReference
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale

class MonthCountTask(context: Context, private val eventId: Int, callback: MonthCountCallback
) : AsyncTask<Unit, Unit, Unit?>() {

    /**
     * The application context is kept instead of the caller's context, so the task does not hold
     * on to an activity.
     */
    private val appContext: Context = context.applicationContext
    /**
     * If the callback object has been collected by the time the work finishes, the results are
     * silently dropped.
     */
    private val callbackRef = WeakReference(callback)
    private val resolver: ContentResolver = appContext.contentResolver

    private val results = mutableListOf<BarEntry>()
    private val months = IntArray(6)

    override fun doInBackground(vararg args: Unit): Unit? {
        loadMonthlyCounts()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        val callback = callbackRef.get() ?: return
        callback.onMonthCountsLoaded(results, months)
    }

    /**
     * If the current month is March, offsets 0 to 5 cover March back to October of the previous
     * year. March goes to index 5 with months[5] = 2, and October goes to index 0 with months[0] =
     * 9.
     */
    private fun loadMonthlyCounts() {
        val monthStart = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth())

        for (offset in 0 until 6) {
            val past = monthStart.minusMonths(offset.toLong())
            val year = past.year
            val month = past.monthValue

            val count = countEventsInMonth(year, month)

            // Oldest month first; stores zero-based month numbers
            val index = 5 - offset
            results.add(BarEntry(index.toFloat(), count.toFloat()))
            months[index] = month - 1
        }
    }

    /**
     * Matches rows whose history_date starts with the zero-padded year and month. For example,
     * year 5 and month 7 give "000507".
     */
    private fun countEventsInMonth(year: Int, month: Int): Int {
        val projection = arrayOf("count(*)")
        val yearStr = String.format(Locale.ENGLISH, "%1$04d", year)
        val monthStr = String.format(Locale.ENGLISH, "%1$02d", month)
        val monthRangeStart = yearStr + monthStr
        val selection =
            "history_event_id = " + eventId + " and " +
            "substr(history_date,1,6) = '" + monthRangeStart + "'"
        val historyUri = MyContentProvider.getHistoryUri()

        // A null cursor or an empty cursor both count as 0. Otherwise the single count(*) value is
        // read. Every path closes the cursor.
        val cursor = resolver.query(historyUri, projection, selection, null, null)
            ?: return 0

        if (cursor.count == 0) {
            cursor.close()
            return 0
        }

        cursor.moveToFirst()
        val count = cursor.getInt(0)

        cursor.close()
        return count
    }

    interface MonthCountCallback {
        fun onMonthCountsLoaded(results: List<BarEntry>, months: IntArray)
    }
}
