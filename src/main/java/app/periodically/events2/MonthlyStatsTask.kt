/*
 * Computes one average-interval value per month for the six months ending with the current one,
 * for a single history event, and delivers them as chart entries. doInBackground fills results and
 * months through collectMonthlyStats, and onPostExecute then passes both to the listener on the
 * main thread, so the arrays are complete only once that callback runs.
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

/** Computes stats for the last 6 months, including the current month. */
internal class MonthlyStatsTask(context: Context, private val historyEventId: Int, callback: MonthlyStatsListener) :
        AsyncTask<Unit, Void?, Unit?>() {
    interface MonthlyStatsListener {
        fun onMonthlyStatsReady(results: List<Entry>, months: IntArray)
    }

    private val appContext: Context
    private val listenerRef: WeakReference<MonthlyStatsListener?>
    private val contentResolver: ContentResolver
    private val results = ArrayList<Entry>()
    private val months = IntArray(6)

    /**
     * Each month covers every row of the event whose history_date, compared as text on its first
     * six characters, is at or before yyyyMM, so the value also counts all earlier history.
     * Returns 0 when there is no cursor, no row, one occurrence or fewer, a null date, or equal
     * first and last dates. Otherwise it divides the span by count - 1: 100 days over 4
     * occurrences gives 100 / 3, rounded to 33.
     */
    private fun computeMonthScore(year: Int, month: Int): Int {
        var avgInterval = 0
        val projection = arrayOf("COUNT(*)", "MIN(history_date)", "MAX(history_date)")
        val yearStr = String.format(Locale.ENGLISH, "%1\$04d", year)
        val monthStr = String.format(Locale.ENGLISH, "%1\$02d", month)
        val whereClause = ("history_event_id = " + historyEventId + " and substr(history_date,1,6) <= '"
                + yearStr + monthStr + "'")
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

    private fun collectMonthlyStats() {
        val now = LocalDate.now().with(
                TemporalAdjusters.firstDayOfMonth())
        // Entries are added newest first, but their x values run from 5 down to 0, so index 5 is
        // the current month and index 0 the oldest. months stores zero-based months, so a
        // monthValue of 3 is saved as 2.
        for (i in 0..5) {
            val past = now.minusMonths(i.toLong())
            val avgInterval = computeMonthScore(past.year, past.monthValue)
            val resultIndex = 5 - i
            results.add(Entry(resultIndex.toFloat(), avgInterval.toFloat()))
            months[resultIndex] = past.monthValue - 1
        }
    }

    override fun doInBackground(vararg params: Unit): Unit? {
        collectMonthlyStats()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        // The listener is held weakly; if it has already been collected, the results are dropped
        // without any call.
        val callback = listenerRef.get() ?: return
        callback.onMonthlyStatsReady(results, months)
    }

    init {
        listenerRef = WeakReference<MonthlyStatsListener?>(callback)
        // Only the application context is kept, so the task holds no reference to the caller's
        // context.
        appContext = context.applicationContext
        contentResolver = appContext.contentResolver
    }
}
