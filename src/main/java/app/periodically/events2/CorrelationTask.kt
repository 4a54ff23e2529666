/*
 * Builds, on a background thread, a readable text describing how one event relates in time to
 * other events, and passes it to a callback on the main thread. doInBackground runs
 * queryCorrelations, which joins the correlations table to events twice to get both names. For
 * each row, appendEntry picks a same-day or a plural sentence and adds it to the shared
 * StringBuilder. onPostExecute then reads the result field, substitutes a "not related" string
 * when nothing was built, and hands the text to the callback if it is still reachable.
 */
package app.periodically.events2

import android.content.Context
import android.content.res.Resources
import android.os.AsyncTask
import app.periodically.R
import app.periodically.correlations.CorrelationEntry
import app.periodically.database.EventsDatabaseHelper
import app.periodically.util.AppUtils
import java.lang.ref.WeakReference

class CorrelationTask : AsyncTask<Unit?, Unit?, Unit?> {
    private val context: Context
    private val resources: Resources
    private val eventId: Int
    /**
     * Held weakly so the task does not keep the caller alive; if the callback has been collected,
     * onPostExecute drops the text.
     */
    private val callback: WeakReference<CorrelationCallback>
    /**
     * Stays null unless at least one sentence was appended; onPostExecute relies on that null to
     * compute correlationsExist.
     */
    private var result: String? = null
    /**
     * Only initialized once the query returns rows, so the append methods must run after that
     * point.
     */
    private lateinit var builder: StringBuilder

    constructor(context: Context, eventId: Int, callback: CorrelationCallback) {
        // All strings, including the fallback in onPostExecute, come from this context, which is
        // derived from the application context rather than the caller's.
        this.context = AppUtils.createLocalizedContext(context.getApplicationContext())
        this.callback = WeakReference<CorrelationCallback>(callback)
        resources = this.context.getResources()
        this.eventId = eventId
    }

    private fun queryCorrelations() {
        // eventId is an Int concatenated into the SQL, and a row matches when the event is on
        // either side of the pair.
        val query = "select " +
                "c.correlations_event_a, " +
                "c.correlations_event_b, " +
                "c.correlations_days, " +
                "e1.events_name, " +
                "e2.events_name " +
                "from correlations c " +
                "inner join events e1 on c." +
                "correlations_event_a = e1._id " +
                "inner join events e2 on c." +
                "correlations_event_b = e2._id " +
                "where c.correlations_event_a = " + eventId + " " +
                "or c.correlations_event_b = " + eventId
        val db = EventsDatabaseHelper.getInstance(context).readableDatabase
        val cursor = db.rawQuery(query, null)
        val correlationCount = cursor.getCount()
        // With zero rows, result stays null and builder is never created.
        if (correlationCount == 0) {
            cursor.close()
            return
        }

        // One CorrelationEntry is overwritten for every row; appendEntry reads it before the next
        // row replaces its fields.
        val correlation = CorrelationEntry()
        builder = StringBuilder()

        for (i in 0..<correlationCount) {
            // The cursor starts before the first row, so the first moveToNext lands on row 0.
            cursor.moveToNext()
            correlation.eventA = cursor.getInt(0)
            correlation.eventB = cursor.getInt(1)
            correlation.days = cursor.getInt(2)
            correlation.nameA = cursor.getString(3)
            correlation.nameB = cursor.getString(4)
            appendEntry(correlation)
        }

        cursor.close()
        // Rows can still produce no text, for example a same-day row where eventId is only eventB.
        if (builder.length == 0) {
            return
        }

        // Drops the trailing "\n\n" after the last sentence, so "A\n\nB\n\n" becomes "A\n\nB".
        builder.setLength(builder.length - 2)
        result = builder.toString()
    }

    private fun appendEntry(correlation: CorrelationEntry) {
        if (correlation.days == 0) {
            appendSameDayLine(correlation)
        } else {
            appendPluralLines(correlation)
        }
    }

    private fun appendPluralLines(correlation: CorrelationEntry) {
        // Both checks can pass when eventA and eventB both equal eventId, adding two sentences.
        // With eventA == eventId and days 3, quantity 3 selects the plural form, formatted with 3
        // and nameB.
        if (correlation.eventA == eventId) {
            val result = resources.getQuantityString(
                R.plurals.event_before_plurals, correlation.days, correlation.days, correlation.nameB
            )
            builder.append(result)
            builder.append("\n\n")
        }

        if (correlation.eventB == eventId) {
            val result = resources.getQuantityString(
                R.plurals.event_after_plurals, correlation.days, correlation.days, correlation.nameA
            )
            builder.append(result)
            builder.append("\n\n")
        }
    }

    private fun appendSameDayLine(correlation: CorrelationEntry) {
        // Same-day text is produced only from eventA's side; a row where eventId is eventB adds
        // nothing.
        if (correlation.eventA == eventId) {
            var result = context.getString(R.string.event_same_day)
            result = String.format(result, correlation.nameB)
            builder.append(result)
            builder.append("\n\n")
        }
    }

    override fun doInBackground(vararg args: Unit?): Unit? {
        queryCorrelations()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        // Computed before the fallback text overwrites the null.
        val correlationsExist = this.result != null
        if (this.result == null) {
            this.result = context.getString(R.string.event_not_related)
        }

        val cb = callback.get()
        if (cb == null) {
            return
        }

        cb.onCorrelationsReady(this.result, correlationsExist)
    }

    interface CorrelationCallback {
        fun onCorrelationsReady(correlations: String?, correlationsExist: Boolean)
    }
}
