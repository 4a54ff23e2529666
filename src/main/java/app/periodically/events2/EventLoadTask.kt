/*
 * Loads one event's full row and checks whether it has a history entry dated today, both through
 * the content provider on a background thread. doInBackground runs loadEvent and then
 * queryHistoryToday, which fill the event, archived and hasHistoryToday fields. onPostExecute
 * passes those three values to a weakly held listener on the main thread. The history check runs
 * even when no event row was found.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.Context
import android.database.DatabaseUtils
import android.net.Uri
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import app.periodically.util.DateFormats
import app.periodically.util.AppUtils
import java.lang.ref.WeakReference
import java.time.LocalDate

class EventLoadTask(
    context: Context,
    private val eventId: Int,
    callback: GapsListener
): AsyncTask<Unit, Unit, Unit>() {

    interface GapsListener {
        fun onEventLoaded(event: EventItem?, archived: Boolean, hasHistoryToday: Boolean)
    }

    private var event: EventItem? = null
    private var archived: Boolean = false
    private var hasHistoryToday: Boolean = false

    private val appContext: Context = context.applicationContext
    /**
     * Held weakly so the task does not keep the caller alive; a collected listener receives no
     * result.
     */
    private val callbackRef: WeakReference<GapsListener> = WeakReference(callback)
    private val resolver: ContentResolver = appContext.contentResolver

    private fun queryHistoryToday() {
        val columns = arrayOf("history_date")

        val today = LocalDate.now()
        val sqlDateString = DateFormats.instance.compactDate
        // Today's date must be written in the same pattern as stored history_date values for the
        // equality test to match. A null result from formatDate throws here, on the background
        // thread.
        val todayDate = AppUtils.formatDate(today, sqlDateString)!!
        // The date is quoted with sqlEscapeString, and eventId is an Int, so concatenating it
        // inserts only digits.
        val selection = "history_event_id = " + eventId + " and history_date = " + DatabaseUtils.sqlEscapeString(todayDate)

        val cursor = resolver.query(MyContentProvider.historyUri, columns, selection, null, null) ?: return
        // One or more matching rows set the flag; the dates themselves are not read.
        hasHistoryToday = cursor.count > 0
        cursor.close()
    }

    private fun loadEvent() {
        val eventsUri: Uri = MyContentProvider.eventsUri
        val selection = "_id = $eventId"
        // A null cursor or no matching row leaves event null and archived false, and the listener
        // receives those values.
        val cursor = resolver.query(eventsUri, null, selection, null, null) ?: return

        if (cursor.count == 0) {
            cursor.close()
            return
        }

        cursor.moveToFirst()
        event = EventItem()
        // Columns are read by position from a null projection, so this depends on the provider's
        // column order. Column 11 counts as archived only when it equals 1.
        event?.id = cursor.getInt(0)
        event?.name = cursor.getString(1)
        event?.colorIndex = cursor.getInt(2)
        event?.lastDate = cursor.getString(3)
        event?.predictionDate = cursor.getString(4)
        event?.predictionReminderDays = cursor.getInt(5)
        event?.predictionReminderTime = cursor.getString(6)
        event?.latenessReminderDays = cursor.getInt(7)
        event?.latenessReminderTime = cursor.getString(8)
        event?.intervalReminderDays = cursor.getInt(9)
        event?.intervalReminderTime = cursor.getString(10)
        archived = cursor.getInt(11) == 1
        cursor.close()
    }

    /**
     * History is checked after the event row, and each query sets only its own fields.
     */
    override fun doInBackground(vararg args: Unit): Unit? {
        loadEvent()
        queryHistoryToday()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        val listener = callbackRef.get()
        if (listener == null) return
        listener.onEventLoaded(
            event,
            archived,
            hasHistoryToday
        )
    }

}
