/*
 * Saves the note for one event's history date off the main thread. It then either tells the
 * starting activity whether that date now has a note or notifies observers of the history URI.
 * Only an existing row for the event and date is updated; no row is created, so if none exists
 * nothing is written.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.os.AsyncTask
import androidx.fragment.app.FragmentActivity
import app.periodically.database.MyContentProvider
import java.lang.ref.WeakReference

// save note to history_note
class UpdateHistoryNoteTask(context: Context, private val eventId: Int, private val dateYmd: String, private val note: String?, private val notifyActivity: Boolean) : AsyncTask<Unit, Unit, Unit?>() {
    private val appContext: Context
    private val activityRef: WeakReference<FragmentActivity>
    private val resolver: ContentResolver
    private val values: ContentValues = ContentValues()
    private fun saveNote() {
        val where = "history_event_id = " + eventId + " and " + "history_date" + " = " + DatabaseUtils.sqlEscapeString(dateYmd)
        // Null and empty notes are both stored as SQL NULL, so hasNote is false in either case.
        if (note == null || note.isEmpty()) {
            values.putNull("history_note")
        } else {
            values.put("history_note", note)
        }
        resolver.update(MyContentProvider.historyUri, values, where, null)
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        saveNote()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        // tell the activity whether the date now has a note
        if (notifyActivity) {
            val activity = activityRef.get() ?: return
            // The activity must implement NoteSavedListener; the history URI is not notified on
            // this path.
            val listener = activity as NoteSavedListener
            val noteEmpty = note == null || note.isEmpty()
            listener.onNoteSaved(dateYmd, !noteEmpty)
        } else {
            // otherwise just notify observers of the history table
            appContext.contentResolver.notifyChange(MyContentProvider.historyUri, null)
        }
    }

    interface NoteSavedListener {
        fun onNoteSaved(dateYmd: String?, hasNote: Boolean)
    }

    init {
        appContext = context.applicationContext
        // The context must be a FragmentActivity even when notifyActivity is false, or this cast
        // throws.
        activityRef = WeakReference(context as FragmentActivity)
        resolver = appContext.contentResolver
    }
}
