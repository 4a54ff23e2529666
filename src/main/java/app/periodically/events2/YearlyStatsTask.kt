/*
 * Computes one average-interval value per year for the five years ending with the current one, for
 * a single history event, and delivers them as chart entries paired with the year numbers.
 * collectYearlyStats runs in doInBackground and fills results and years; onPostExecute then hands
 * both to the listener on the main thread.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import app.periodically.util.AppUtils
import java.lang.ref.WeakReference
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import com.github.mikephil.charting.data.Entry

/** Computes stats for the last 5 years, including the current year. */
internal class YearlyStatsTask(context: Context, private val historyEventId: Int, callback: YearlyStatsListener) :
        AsyncTask<Unit, Void?, Unit?>() {
    interface YearlyStatsListener {
        fun onYearlyStatsReady(results: List<Entry>, years: IntArray)
    }

    private val appContext: Context
    private val listenerRef: WeakReference<YearlyStatsListener?>
    private val contentResolver: ContentResolver
    private val results = ArrayList<Entry>()
    private val years = IntArray(5)

    /**
     * The filter keeps every row of the event whose first four history_date characters compare as
     * text at or before the zero-padded year, so each year's value includes all earlier history.
     * It returns 0 when there is no data, one occurrence or fewer, a null date, or equal dates.
     * Otherwise 365 days across 5 occurrences gives 365 / 4, rounded to 91.
     */
    private fun computeYearScore(year: Int): Int {
        var avgInterval = 0
        val projection = arrayOf("COUNT(*)", "MIN(history_date)", "MAX(history_date)")
        val yearStr = String.format(Locale.ENGLISH, "%1\$04d", year)
        val whereClause = ("history_event_id = " + historyEventId + " and substr(history_date,1,4) <= '"
                + yearStr + "'")
        var historyCursor = contentResolver.query(MyContentProvider.historyUri, projection, whereClause,
                null, null)
        if (historyCursor == null) {
            return avgInterval
        }
        if (historyCursor.count == 0) {
            historyCursor.close()
            return avgInterval
        }
        historyCursor.moveToFirst()
        val occurrenceCount = historyCursor.getInt(0) // events in time period
        val firstDate = historyCursor.getString(1)
        val lastDate = historyCursor.getString(2)
        historyCursor.close()
        if (occurrenceCount <= 1) {
            return avgInterval
        }
        if (firstDate == null) {
            return avgInterval
        }
        if (lastDate == null) {
            return avgInterval
        }

        // all events happened on the same date
        if (firstDate == lastDate) {
            return avgInterval
        }
        // average number of days between occurrences
        avgInterval = Math.round(AppUtils.daysBetweenStrings(firstDate, lastDate).toFloat()
                / (occurrenceCount - 1))
        return avgInterval
    }

    private fun collectYearlyStats() {
        val now = LocalDate.now().with(
                TemporalAdjusters.firstDayOfMonth())
        // Index 4 holds the current year and index 0 the year four back. Unlike the monthly task,
        // years stores full year numbers.
        for (i in 0..4) {
            val past = now.minusYears(i.toLong())
            val avgInterval = computeYearScore(past.year)
            val resultIndex = 4 - i
            results.add(Entry(resultIndex.toFloat(), avgInterval.toFloat()))
            years[resultIndex] = past.year
        }
    }

    override fun doInBackground(vararg params: Unit): Unit? {
        collectYearlyStats()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        // If the weakly held listener is gone, nothing is delivered.
        val callback = listenerRef.get() ?: return
        callback.onYearlyStatsReady(results, years)
    }

    init {
        listenerRef = WeakReference<YearlyStatsListener?>(callback)
        // Only the application context is kept, so the task holds no reference to the caller's
        // context.
        appContext = context.applicationContext
        contentResolver = appContext.contentResolver
    }
}
