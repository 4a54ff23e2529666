/*
 * Toggles one history date for an event off the main thread: if a row for that event and date
 * exists it is deleted, otherwise one is inserted with an empty note. Afterwards the parent
 * event's events_last_date is set to the latest remaining history date and its prediction date is
 * recomputed. Observers, reminders and widgets are then refreshed, and the listener is told on the
 * main thread. The steps in doInBackground must keep this order so the recomputed dates see the
 * toggled row.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import app.periodically.reminder.handleReminderAction
import app.periodically.widget.WidgetProvider
import java.lang.ref.WeakReference

// when saving, update parent (_id = eventId) events_last_date
class ToggleHistoryTask(context: Context, private val eventId: Int, private val dateYmd: String, callback: HistoryChangeListener) : AsyncTask<Unit, Unit, Unit?>() {
    private val appContext: Context
    private val resolver: ContentResolver
    /**
     * One ContentValues is shared by the insert and the event update, so each use clears it first;
     * otherwise history columns would be sent in the events update.
     */
    private val values: ContentValues = ContentValues()
    private var exists = false
    private val callbackRef: WeakReference<HistoryChangeListener>

    private fun notifyChanges() {
        resolver.notifyChange(MyContentProvider.eventsUri, null)
        handleReminderAction(appContext, 0)
        WidgetProvider.refreshWidgets(appContext)
    }

    /**
     * query max history_date
     */
    private val lastDate: String
        private get() {
            val projection = arrayOf("MAX(history_date)")
            val where = "history_event_id = $eventId"
            val cursor = resolver.query(MyContentProvider.historyUri, projection, where, null, null)
                    ?: return ""
            // MAX over no matching rows still yields one row holding NULL, which the null check
            // below turns into an empty string, the same value a new event starts with.
            if (cursor.count == 0) {
                cursor.close()
                return ""
            }
            cursor.moveToFirst()
            val date = cursor.getString(0)
            cursor.close()
            return date ?: return ""
        }

    /**
     * check if row for selected date already exists
     */
    private fun checkHistoryExists() {
        // The flag is reset first; if the query returns null the task treats the date as absent
        // and inserts it.
        exists = false
        val projection = arrayOf("_id")
        val where = "history_event_id = $eventId and history_date = " + DatabaseUtils.sqlEscapeString(dateYmd)
        val cursor = resolver.query(MyContentProvider.historyUri, projection, where, null, null)
                ?: return
        val count = cursor.count
        cursor.close()
        exists = count > 0
    }

    private fun toggleHistoryRow() {
        if (exists) {
            val where = "history_event_id = $eventId and history_date = " + DatabaseUtils.sqlEscapeString(dateYmd)
            resolver.delete(MyContentProvider.historyUri, where, null)
        } else {
            values.clear()
            values.put("history_event_id", eventId)
            values.put("history_date", dateYmd)
            values.putNull("history_note")
            resolver.insert(MyContentProvider.historyUri, values)
        }
    }

    // update last_date when a date is removed or added in the history table
    // also update prediction_date
    private fun updateLastDate() {
        val where = "_id = $eventId"
        values.clear()
        values.put("events_last_date", lastDate)
        values.put("events_prediction_date", EventHistoryUtils.predictNextDate(appContext, eventId))
        resolver.update(MyContentProvider.eventsUri, values, where, null)
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        checkHistoryExists()
        toggleHistoryRow()
        updateLastDate()
        notifyChanges()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        val listener = callbackRef.get() ?: return
        // If the listener has been collected, the database change still stands but no callback is
        // made.
        listener.onHistoryChanged()
    }

    interface HistoryChangeListener {
        fun onHistoryChanged()
    }

    init {
        appContext = context.applicationContext
        callbackRef = WeakReference(callback)
        resolver = appContext.contentResolver
    }
}
