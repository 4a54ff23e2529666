/*
 * Helpers shared by the tests: they write event, history and correlation rows through the app's
 * content provider and read dates and counts back. They also run an AsyncTask through to its
 * result callback. Call reset first in every test: it gives a new database and makes AsyncTask
 * background work run at once on the calling thread, so run only has to drain the main looper.
 * Dates are strings in the app's compact date format, and day builds them from today.
 */
package app.periodically.events2

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import android.os.Looper
import app.periodically.database.MyContentProvider
import app.periodically.util.DateFormats
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import app.periodically.resetDatabase
import java.time.LocalDate

/** Rows written straight through the provider, and tasks run to their result. */
object CoreTestData {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun ymd(date: LocalDate): String = date.format(DateFormats.compactDate)

    /**
     * Returns the date offset days from today; a negative offset lies in the past, so day(-2) is
     * two days ago.
     */
    fun day(offset: Long): String = ymd(LocalDate.now().plusDays(offset))

    /**
     * Inserts an event with fixed reminder settings and returns the new _id, parsed from the last
     * segment of the returned URI.
     */
    fun insertEvent(name: String, color: Int = 0, last: String = "", prediction: String = "", archived: Int = 0): Int {
        val values = ContentValues().apply {
            put("events_name", name)
            put("events_color_index", color)
            put("events_last_date", last)
            put("events_prediction_date", prediction)
            put("events_prediction_reminder_days", -1)
            put("events_prediction_reminder_time", "0000")
            put("events_lateness_reminder_days", -1)
            put("events_lateness_reminder_time", "0000")
            put("events_interval_reminder_days", 0)
            put("events_interval_reminder_time", "0000")
            put("events_archived", archived)
        }
        return context.contentResolver.insert(MyContentProvider.eventsUri, values)!!.lastPathSegment!!.toInt()
    }

    /**
     * Writes one history row per date, all with the same note; when note is null, history_note is
     * stored as null.
     */
    fun addHistory(eventId: Int, vararg dates: String, note: String? = null) {
        for (date in dates) {
            context.contentResolver.insert(MyContentProvider.historyUri, ContentValues().apply {
                put("history_event_id", eventId)
                put("history_date", date)
                put("history_note", note)
            })
        }
    }

    fun addCorrelation(eventA: Int, eventB: Int, days: Int) {
        context.contentResolver.insert(MyContentProvider.correlationsUri, ContentValues().apply {
            put("correlations_event_a", eventA)
            put("correlations_event_b", eventB)
            put("correlations_days", days)
        })
    }

    /**
     * Returns the event's history dates sorted as text by history_date. The event id is placed in
     * the selection directly.
     */
    fun historyDates(eventId: Int): List<String> =
        context.contentResolver.query(MyContentProvider.historyUri, arrayOf("history_date"),
            "history_event_id = $eventId", null, "history_date")!!.use { c ->
            List(c.count) { c.moveToNext(); c.getString(0) }
        }

    /** The event's last and prediction dates, or null when the row is gone. */
    fun eventDates(eventId: Int): Pair<String, String>? =
        context.contentResolver.query(MyContentProvider.eventsUri,
            arrayOf("events_last_date", "events_prediction_date"), "_id = $eventId", null, null)!!.use { c ->
            if (c.moveToFirst()) c.getString(0) to c.getString(1) else null
        }

    /**
     * Uses count(*) as the only projected column, so the cursor holds one row with one integer.
     * The selection is inserted as given, so pass "1" to count every row.
     */
    fun count(uri: android.net.Uri, selection: String): Int =
        context.contentResolver.query(uri, arrayOf("count(*)"), selection, null, null)!!.use { c ->
            c.moveToFirst(); c.getInt(0)
        }

    /** A new database; AsyncTasks run their background part at once, on the test's thread. */
    fun reset() {
        resetDatabase()
        // With this executor, execute() runs the background part at once on the test thread and
        // posts the result to the main looper.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /** Runs the task and delivers its result to the listener. */
    inline fun <reified P> AsyncTask<P, *, *>.run() {
        // Call this only after reset; otherwise the background part may not have finished when the
        // looper is idled.
        execute()
        // Idling the paused main looper delivers the posted result, so the listener has its value
        // when run returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
