/*
 * Runs a read-only query off the main thread that lists the names of the events taking part in any
 * correlation, then hands a localized message to a weakly held listener. doInBackground stores the
 * joined names in resultText, and onPostExecute turns that into either a header plus the names or
 * a no-data message.
 */
package app.periodically.events2

import android.content.Context
import android.os.AsyncTask
import app.periodically.R
import app.periodically.database.EventsDatabaseHelper
import app.periodically.util.AppUtils
import java.lang.ref.WeakReference

class CorrelationsTask(
    context: Context,
    callback: CorrelationsListener
) : AsyncTask<Unit, Unit, Unit>() {

    // Receives the message built
    // once the task has finished.

    interface CorrelationsListener {
        fun onCorrelationsFound(result: String)
    }

    private val appContext: Context
    private val callbackRef: WeakReference<CorrelationsListener>
    private var resultText: String? = null

    /**
     * Only a localized application context is kept, so the task holds no activity.
     */
    init {

        // Convert context into a
        // localized application context
        appContext = AppUtils.createLocalizedContext(
            context.applicationContext
        )

        // Callback is held weakly
        callbackRef = WeakReference(callback)
    }

    protected override fun doInBackground(
        vararg args: Unit
    ): Unit? {
        loadCorrelations()

        // The method itself returns null
        return null
    }

    private fun loadCorrelations() {

        // IN over the union of both correlation columns returns each event at most once, even when
        // it appears in several pairs or on both sides; rows come back sorted by name.
        val query =
            "select events_name from events" +
                    " where _id in (" +
                    "select correlations_event_a from correlations" +
                    " union all select correlations_event_b from correlations" + ")" +
                    " order by 1"

        val db = EventsDatabaseHelper.getInstance(appContext).readableDatabase
        val cursor = db.rawQuery(query, null)
        val count = cursor.count

        if (count == 0) {
            cursor.close()
            return
        }

        val buffer = StringBuilder()

        for (i in 0 until count) {
            cursor.moveToNext()
            val name = cursor.getString(0)
            // Each name is prefixed with a newline, so names A and B give "\nA\nB", and the final
            // message becomes the header, an empty line, then A and B on lines of their own.
            buffer.append("\n").append(name)
        }

        cursor.close()

        if (buffer.isEmpty()) {
            return
        }

        resultText = buffer.toString()
    }

    protected override fun onPostExecute(result: Unit?) {
        // If the listener has already been collected, the result is dropped without any message.
        val callback = callbackRef.get() ?: return

        // resultText stays null when the query returns no rows.
        val message = if (resultText == null) {
            appContext.getString(R.string.error_no_data_found)
        } else {
            appContext.getString(R.string.correlations_found) + "\n" + resultText
        }

        callback.onCorrelationsFound(message)
    }
}
