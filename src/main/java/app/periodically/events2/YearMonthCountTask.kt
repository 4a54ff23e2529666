/*
 * Counts one event's history rows month by month, from the current month back over as many months
 * as EventHistoryUtils.monthsSinceFirst reports, on a background thread. doInBackground must size
 * yearMonths before filling it, because the array is lateinit and its length sets the number of
 * months counted. Each month gives one bar entry and one "MM/YY" label at the same position,
 * oldest at 0 and current month last. The callback receives both only if it is still reachable.
 */
package app.periodically.events2

import android.content.Context
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import com.github.mikephil.charting.data.BarEntry
import java.lang.ref.WeakReference
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale

class YearMonthCountTask(context: Context, private val eventId: Int, callback: YearMonthCallback
) : AsyncTask<Unit, Unit, Unit?>() {

    private val appContext: Context = context.applicationContext
    /**
     * The weak reference lets the task finish without keeping the callback alive; a collected
     * callback gets nothing.
     */
    private val callbackRef = WeakReference(callback)
    private val contentResolver = appContext.contentResolver

    private val results = mutableListOf<BarEntry>()
    private lateinit var yearMonths: Array<String?>

    override fun doInBackground(vararg args: Unit): Unit? {
        loadYearMonths()
        fillYearMonthCounts()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        val callback = callbackRef.get() ?: return
        callback.onYearMonthCountsLoaded(results, yearMonths)
    }

    private fun loadYearMonths() {
        val monthsCount = EventHistoryUtils.monthsSinceFirst(contentResolver, eventId)
        // A count of 0 gives an empty array, so no months are queried and both results are empty.
        yearMonths = arrayOfNulls(monthsCount)
    }

    private fun fillYearMonthCounts() {
        val monthStart = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth())
        val totalMonths = yearMonths.size

        // With totalMonths = 3 and a current month of January, offset 0 stores January at index 2,
        // offset 1 stores December of the previous year at index 1, and offset 2 stores November
        // at index 0.
        for (offset in 0 until totalMonths) {
            val past = monthStart.minusMonths(offset.toLong())
            val year = past.year
            val month = past.monthValue

            val count = countEventsInMonth(year, month)

            // Oldest month first, labelled as "MM/YY"
            val index = totalMonths - 1 - offset
            results.add(BarEntry(index.toFloat(), count.toFloat()))
            val monthStr = String.format(Locale.ENGLISH, "%1$02d", month)
            // These are the last two digits of the zero-padded four-digit year, so month 3 of a
            // year ending in 07 is labelled "03/07".
            val yearStr = String.format(Locale.ENGLISH, "%1$04d", year).substring(2, 4)
            yearMonths[index] = "$monthStr/$yearStr"
        }
    }

    /**
     * Matches rows whose history_date starts with the zero-padded year and month, such as "000507"
     * for year 5 and month 7. A null or empty cursor counts as 0, and the cursor is closed on
     * every path.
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

        val cursor = contentResolver.query(historyUri, projection, selection, null, null)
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

    interface YearMonthCallback {
        fun onYearMonthCountsLoaded(results: List<BarEntry>, yearMonths: Array<String?>)
    }
}
