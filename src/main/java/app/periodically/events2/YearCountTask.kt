/*
 * Counts one event's history rows in each of the last five calendar years, including the current
 * one, on a background thread. The callback receives bar entries and the actual year numbers for
 * labels, and only if it is still reachable. Position 4 is the current year and position 0 is four
 * years back. Entries are appended newest first.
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

class YearCountTask(context: Context, private val eventId: Int, callback: YearCountCallback
) : AsyncTask<Unit, Unit, Unit?>() {

    /**
     * The application context is kept so the task does not hold on to an activity. The callback is
     * held weakly and skipped if it has been collected.
     */
    private val appContext: Context = context.applicationContext
    private val callbackRef = WeakReference(callback)
    private val resolver: ContentResolver = appContext.contentResolver

    private val results = mutableListOf<BarEntry>()
    private val years = IntArray(5)

    override fun doInBackground(vararg args: Unit): Unit? {
        loadYearlyCounts()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        val callback = callbackRef.get() ?: return
        callback.onCountsLoaded(results, years)
    }

    private fun loadYearlyCounts() {
        val now = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth())

        for (offset in 0 until 5) {
            // Only the year is used. If the current year is Y, offsets 0 to 4 store Y at index 4
            // down to Y-4 at index 0.
            val past = now.minusYears(offset.toLong())
            val year = past.year

            val count = countEventsInYear(year)

            // Oldest year first
            val index = 4 - offset
            results.add(BarEntry(index.toFloat(), count.toFloat()))
            years[index] = year
        }
    }

    /**
     * Matches rows whose history_date starts with the four-digit, zero-padded year. For example,
     * year 5 gives "0005".
     */
    private fun countEventsInYear(year: Int): Int {
        val projection = arrayOf("count(*)")
        val yearStr = String.format(Locale.ENGLISH, "%1$04d", year)
        val selection =
            "history_event_id = " + eventId + " and " +
            "substr(history_date,1,4) = '" + yearStr + "'"
        val historyUri = MyContentProvider.getHistoryUri()

        // A null or empty cursor counts as 0. Otherwise the single count(*) value is returned, and
        // the cursor is closed on every path.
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

    interface YearCountCallback {
        fun onCountsLoaded(results: List<BarEntry>, years: IntArray)
    }
}
