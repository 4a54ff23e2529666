/*
 * Counts one event's history entries per calendar year, from the current year back, for a bar
 * chart. doInBackground sizes the years array with yearsSinceFirst and then fills both it and the
 * bar entries. onPostExecute hands the pair to a weakly held listener on the main thread.
 */
package app.periodically.events2

import android.content.Context
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import java.lang.ref.WeakReference
import java.time.LocalDate
import java.util.ArrayList
import java.util.Locale
import com.github.mikephil.charting.data.BarEntry

class YearCountsTask(
    context: Context,
    private val eventId: Int,
    callback: YearCountsListener
) : AsyncTask<Unit, Unit, Unit>() {
    interface YearCountsListener {
        fun onYearCountsLoaded(
            results: List<BarEntry?>?,
            years: IntArray?
        )
    }

    private val appContext = context.applicationContext
    private val callbackRef: WeakReference<YearCountsListener> = WeakReference(callback)
    private val contentResolver = appContext.contentResolver
    private val results: MutableList<BarEntry?>
    private lateinit var years: IntArray

    // Fills years oldest-first, counting entries per year going back from the current one
    private fun loadYearCounts() {
        val currentYear = LocalDate.now().year
        val yearsLen = years.size
        for (i in 0 until yearsLen) {
            val year = currentYear - i
            val count = countEventsInYear(year)
            // For length 3 and current year Y, the loop adds entries with x 2, 1, 0 for Y, Y-1,
            // Y-2 and stores years as [Y-2, Y-1, Y], so years ascends by x while results is in
            // newest-first order.
            results.add(BarEntry((yearsLen - 1 - i).toFloat(), count.toFloat()))
            years[yearsLen - 1 - i] = year
        }
    }

    private fun countEventsInYear(year: Int): Int {
        val projection = arrayOf("count(*)")
        // Matches the first four characters of history_date against the year padded to four
        // digits; Locale.ENGLISH keeps those digits ASCII.
        val selection = "history_event_id = " + eventId + " and substr(history_date,1,4) = '" +
            String.format(Locale.ENGLISH, "%1$04d", year) + "'"
        val cursor = contentResolver.query(
            MyContentProvider.historyUri,
            projection, selection, null, null
        ) ?: return 0
        // An empty cursor is treated like a null one, as a count of zero.
        if (cursor.count == 0) {
            cursor.close()
            return 0
        }
        cursor.moveToFirst()
        val count = cursor.getInt(0)
        cursor.close()
        return count
    }

    private fun initYears() {
        years = IntArray(EventHistoryUtils.yearsSinceFirst(contentResolver, eventId))
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        initYears()
        loadYearCounts()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        val listener = callbackRef.get() ?: return
        listener.onYearCountsLoaded(results, years)
    }

    init {
        results = ArrayList()
    }
}
