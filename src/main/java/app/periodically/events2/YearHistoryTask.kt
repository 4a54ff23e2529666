/*
 * Builds, on a background thread, a chart series of the average gap in days between an event's
 * history entries. It makes one point per year, from the current year back over the count
 * EventHistoryUtils.yearsSinceFirst returns, and hands the points and year numbers to a callback
 * on the UI thread.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import app.periodically.util.AppUtils
import com.github.mikephil.charting.data.Entry
import java.lang.ref.WeakReference
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToInt

class YearHistoryTask(context: Context, private val eventId: Int, callback: YearHistoryCallback) : AsyncTask<Unit, Unit, Unit?>() {
    private val appContext: Context = context.applicationContext
    private val callbackRef: WeakReference<YearHistoryCallback> = WeakReference(callback)
    private val contentResolver: ContentResolver = this.appContext.contentResolver
    private val results: MutableList<Entry> = ArrayList()
    private lateinit var years: IntArray

    interface YearHistoryCallback {
        fun onYearsLoaded(results: List<Entry>, years: IntArray)
    }

    // Average number of days between history entries recorded up to the given year
    private fun computeYearInterval(year: Int): Int {
        // Compares the first four characters of history_date as text with the year padded to four
        // digits, so each year's figure covers every entry up to the end of that year.
        val cursor: Cursor? = contentResolver.query(
            MyContentProvider.historyUri,
            arrayOf<String>("COUNT(*)", "MIN(history_date)", "MAX(history_date)"),
            "history_event_id = " + this.eventId + " and substr(history_date,1,4) <= '" + String.format(Locale.ENGLISH, "%1\$04d", year) + "'",
            null,
            null
        )
        if (cursor == null) {
            return 0
        }
        if (cursor.count == 0) {
            cursor.close()
            return 0
        }
        cursor.moveToFirst()
        val count: Int = cursor.getInt(0)
        val firstDate: String? = cursor.getString(1)
        val lastDate: String? = cursor.getString(2)
        cursor.close()
        // Zero for fewer than two entries, a missing bound or a single date; otherwise the span is
        // divided over count - 1 gaps and rounded to the nearest whole day.
        return if (count <= 1) 0 else if (firstDate == null) 0 else if (lastDate == null) 0 else if (firstDate == lastDate) 0 else (AppUtils.daysBetweenStrings(firstDate, lastDate).toFloat() / (count - 1)).roundToInt()
    }

    // Walks back from the current year; the oldest year ends up first
    private fun fillYears() {
        val startYear: Int = LocalDate.now().year
        val totalYears: Int = years.size
        for (yearOffset in 0..<totalYears) {
            val year: Int = startYear - yearOffset
            val interval: Int = computeYearInterval(year)
            // With 3 years, offsets 0, 1 and 2 map to indices 2, 1 and 0: years is ordered oldest
            // first while results is appended newest first with falling x values.
            val reverseIndex: Int = totalYears - 1 - yearOffset
            this.results.add(Entry(reverseIndex.toFloat(), interval.toFloat()))
            this.years[reverseIndex] = year
        }
    }

    private fun allocateYears() {
        // Must run before fillYears, whose loop length is this array's size; a size of 0 yields an
        // empty series and array.
        this.years = IntArray(EventHistoryUtils.yearsSinceFirst(contentResolver, eventId))
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        allocateYears()
        fillYears()
        return null
    }

    @Suppress("DEPRECATION")
    override fun onPostExecute(result: Unit?) {
        val callback: YearHistoryCallback = callbackRef.get()?: return
        callback.onYearsLoaded(results, years)
    }
}
