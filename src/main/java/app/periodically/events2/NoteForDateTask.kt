/*
 * Looks up the note stored for one event on one exact date, querying in doInBackground and passing
 * the note to a callback on the main thread in onPostExecute. The note waits in a field between
 * the two steps. The callback is held weakly, so nothing is delivered once it is gone.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.Context
import android.database.DatabaseUtils
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import java.lang.ref.WeakReference

class NoteForDateTask(context: Context, eventId: Int, dateYmd: String, callback: NoteForDateCallback) :
    AsyncTask<Unit, Void, Unit?>() {
    private val eventId: Int
    private val dateYmd: String
    private val context: Context
    private val callbackRef: WeakReference<NoteForDateCallback>
    private val resolver: ContentResolver
    private var note: String? = null

    init {
        this.context = context.getApplicationContext()
        this.eventId = eventId
        this.dateYmd = dateYmd
        callbackRef = WeakReference(callback)
        resolver = this.context.getContentResolver()
    }

    protected fun runQuery(vararg params: Unit?): Unit? {
        val columns = arrayOf("history_note")
        // The date is quoted as an SQL string literal by sqlEscapeString; eventId is an Int, so it
        // is joined in directly.
        val selection = "history_event_id = " + eventId + " and history_date = " + DatabaseUtils.sqlEscapeString(
            dateYmd
        )
        val cursor = resolver.query(MyContentProvider.historyUri, columns, selection, null, null)
        if (cursor == null) {
            return null
        }
        val count = cursor.getCount()
        // Zero rows or several rows for that date both leave note null, so the callback cannot
        // tell them apart from a row whose note is null.
        if (count == 0 || count > 1) {
            cursor.close()
            return null
        }
        cursor.moveToFirst()
        note = cursor.getString(0)
        cursor.close()
        return null
    }

    protected fun deliverNote(result: Unit?) {
        val callback = callbackRef.get() ?: return
        // Called even when note is still null, so the callback runs for every finished query while
        // it is alive.
        callback.onNoteLoaded(note)
    }

    override fun doInBackground(vararg params: Unit): Unit? {
        return runQuery(*params)
    }

    override fun onPostExecute(result: Unit?) {
        deliverNote(result)
    }

    interface NoteForDateCallback {
        fun onNoteLoaded(note: String?)
    }
}
