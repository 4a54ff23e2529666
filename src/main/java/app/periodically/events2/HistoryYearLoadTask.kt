/*
 * Collects the dates on which one event has history rows within a given year, plus the subset of
 * those dates that carry a note. The work runs on a background thread, and both lists go to a
 * weakly held listener on the main thread. A year of 0 skips the query, and the listener then
 * receives two empty lists.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import java.lang.ref.WeakReference
import java.util.Locale

class HistoryYearLoadTask(context: Context, private val eventId: Int, private val year: Int, callback: MonthStatsListener) : AsyncTask<Unit, Unit, Unit>() {
    interface MonthStatsListener {
        fun onHistoryLoaded(recordedDays: ArrayList<String>, recordedDaysWithNotes: ArrayList<String>)
    }

    private val context: Context = context.applicationContext
    private val callbackRef: WeakReference<MonthStatsListener> = WeakReference(callback)
    private val resolver: ContentResolver = this.context.contentResolver
    private val dates: ArrayList<String> = ArrayList()
    private val datesWithNotes: ArrayList<String> = ArrayList()


    private fun queryHistoryForYear(year: Int) {
        if (year == 0) {
            return
        }

        val projection = arrayOf("history_date", "history_note")
        // The year is zero-padded to four ASCII digits under Locale.ENGLISH, so 987 becomes "0987"
        // to match the first four characters of history_date.
        val yearString: String = String.format(Locale.ENGLISH, "%1\$04d", year)
        val selection = "history_event_id = " + eventId + " and substr(history_date,1,4) = '" + yearString + "'"
        // A null cursor also leaves both lists empty.
        val cursor = resolver.query(MyContentProvider.historyUri, projection, selection, null, null) ?: return
        val count = cursor.count

        for (i in 0..<count) {
            cursor.moveToNext()
            val date = cursor.getString(0)
            val note = cursor.getString(1)
            dates.add(date)

            // A date counts as noted when its note column is not null, so datesWithNotes is a
            // subset of dates in the same order.
            if (note != null) {
                datesWithNotes.add(date)
            }
        }

        cursor.close()
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        queryHistoryForYear(year)
        return null
    }

    override fun onPostExecute(result: Unit?) {
        val listener = callbackRef.get() ?: return
        listener.onHistoryLoaded(dates, datesWithNotes)
    }
}
