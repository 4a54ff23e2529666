/*
 * Loads an event's latest history date and the note stored with it, querying the history content
 * URI in doInBackground and handing both to a callback on the main thread in onPostExecute. The
 * results wait in the lastDate and lastNote fields between those two steps. The callback is held
 * weakly, so nothing is delivered if it has been collected.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import java.lang.ref.WeakReference

class LatestNoteTask(context: Context, eventId: Int, callback: LatestNoteCallback) :
    AsyncTask<Unit, Void, Unit?>() {
    private val eventId: Int
    private val context: Context
    private val callbackRef: WeakReference<LatestNoteCallback>
    private val resolver: ContentResolver
    private var lastNote: String? = null
    private var lastDate: String? = null

    init {
        this.context = context.getApplicationContext()
        this.eventId = eventId
        callbackRef = WeakReference(callback)
        resolver = this.context.getContentResolver()
    }

    protected fun runQuery(vararg params: Unit?): Unit? {
        // MAX paired with a bare column: in SQLite the note comes from the row that holds the
        // largest date.
        val columns = arrayOf("MAX(history_date)", "history_note")
        // Rows without a note are excluded, so the date returned is the latest one that has a
        // note, not the latest occurrence.
        val selection = "history_event_id = " + eventId + " and history_note is not null"
        val cursor = resolver.query(MyContentProvider.historyUri, columns, selection, null, null)
        if (cursor == null) {
            return null
        }
        // No rows leaves both fields null, and onPostExecute still passes those nulls to the
        // callback.
        if (cursor.getCount() == 0) {
            cursor.close()
            return null
        }
        cursor.moveToFirst()
        lastDate = cursor.getString(0)
        lastNote = cursor.getString(1)
        cursor.close()
        return null
    }

    protected fun deliverResult(result: Unit?) {
        // Dates and notes are passed even when null, so the callback must handle a missing note.
        val callback = callbackRef.get() ?: return
        callback.onLatestNoteLoaded(lastDate, lastNote)
    }

    override fun doInBackground(vararg params: Unit): Unit? {
        return runQuery(*params)
    }

    override fun onPostExecute(result: Unit?) {
        deliverResult(result)
    }

    interface LatestNoteCallback {
        fun onLatestNoteLoaded(date: String?, note: String?)
    }
}
