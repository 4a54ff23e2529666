/*
 * Builds, on a background thread, a chart series of the average gap in days between an event's
 * history entries. It makes one point per month, from the current month back over the count
 * EventHistoryUtils.monthsSinceFirst returns, and passes the points and month labels to a callback
 * on the UI thread. doInBackground sizes the label array first, then fills points and labels in
 * one loop with one query per month.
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
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.roundToInt

class MonthHistoryTask(context: Context, private val eventId: Int, callback: MonthHistoryCallback) : AsyncTask<Unit, Unit, Unit?>() {
    private val appContext: Context = context.applicationContext
    private val callbackRef: WeakReference<MonthHistoryCallback> = WeakReference(callback)
    private val contentResolver: ContentResolver = this.appContext.contentResolver
    private val results: MutableList<Entry> = ArrayList()
    private lateinit var yearMonths: Array<String?>

    interface MonthHistoryCallback {
        fun onMonthsLoaded(results: List<Entry>, yearMonths: Array<String?>)
    }

    // Average number of days between history entries recorded up to the given month
    private fun computeAverageInterval(year: Int, month: Int): Int {
        // The selection compares the first six characters of history_date as text with the year
        // padded to four digits followed by the month padded to two, so each month's figure covers
        // every entry up to and including that month.
        val cursor: Cursor? = contentResolver.query(
            MyContentProvider.historyUri,
            arrayOf<String>("COUNT(*)", "MIN(history_date)", "MAX(history_date)"),
            "history_event_id = " + this.eventId + " and substr(history_date,1,6) <= '" + String.format(Locale.ENGLISH, "%1\$04d", year) + String.format(Locale.ENGLISH, "%1\$02d", month) + "'",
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
        // Fewer than two entries, a missing bound or entries all on one date give 0; otherwise the
        // span is divided by the number of gaps, e.g. a 10-day span over 5 entries is 10 / 4 =
        // 2.5, rounded to 3.
        return if (count <= 1) 0 else if (firstDate == null) 0 else if (lastDate == null) 0 else if (firstDate == lastDate) 0 else (AppUtils.daysBetweenStrings(firstDate, lastDate).toFloat() / (count - 1)).roundToInt()
    }

    // Walks back from the current month; the oldest month ends up first
    private fun fillMonths() {
        val startOf: LocalDate = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth())
        val totalMonths: Int = yearMonths.size
        for (monthOffset in 0..<totalMonths) {
            val shiftedDate: LocalDate = startOf.minusMonths(monthOffset.toLong())
            val interval: Int = computeAverageInterval(shiftedDate.year, shiftedDate.monthValue)
            // With 3 months, offsets 0, 1 and 2 map to indices 2, 1 and 0, so labels run oldest
            // first while results is appended newest first with falling x values.
            val reverseIndex: Int = totalMonths - 1 - monthOffset
            this.results.add(Entry(reverseIndex.toFloat(), interval.toFloat()))
            val monthStr: String = String.format(Locale.ENGLISH, "%1\$02d", shiftedDate.monthValue)
            val yearStr: String = String.format(Locale.ENGLISH, "%1\$04d", shiftedDate.year).substring(2, 4)
            this.yearMonths[reverseIndex] = monthStr + "/" + yearStr
        }
    }

    private fun allocateMonths() {
        this.yearMonths = arrayOfNulls(EventHistoryUtils.monthsSinceFirst(contentResolver, eventId))
    }


    override fun doInBackground(vararg args: Unit): Unit? {
        // Must run first: yearMonths is lateinit and its size sets how many months fillMonths
        // walks; a size of 0 gives the callback an empty list and array.
        allocateMonths()
        fillMonths()
        return null
    }

    @Suppress("DEPRECATION")
    override fun onPostExecute(result: Unit?) {
        val callback: MonthHistoryCallback = callbackRef.get()?: return
        callback.onMonthsLoaded(results, yearMonths)
    }
}
