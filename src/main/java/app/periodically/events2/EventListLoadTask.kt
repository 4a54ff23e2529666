/*
 * Loads every event id and name from the events provider, ordered by events_name, off the main
 * thread and passes the two lists to a listener on the main thread. doInBackground fills the lists
 * through queryEvents, and onPostExecute hands them over. The task keeps only the application
 * context and a weak reference to the listener, so it keeps neither the caller nor its context
 * alive.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import java.lang.ref.WeakReference

class EventListLoadTask(context: Context, callback: OnEventsLoadedListener) : AsyncTask<Unit, Unit, Unit>() {
    interface OnEventsLoadedListener {
        fun onEventsLoaded(eventIds: ArrayList<Int>, eventNames: ArrayList<String>)
    }

    private val context: Context = context.applicationContext
    private val callbackRef: WeakReference<OnEventsLoadedListener> = WeakReference(callback)
    private val resolver: ContentResolver = this.context.contentResolver
    /**
     * eventIds and eventNames are parallel: index i in each comes from the same cursor row.
     */
    private val eventIds: ArrayList<Int> = ArrayList<Int>()
    private val eventNames: ArrayList<String> = ArrayList<String>()

    private fun queryEvents() {
        val columns = arrayOf("_id", "events_name")
        // A null cursor or zero rows leaves both lists empty, and the listener still receives
        // them.
        val cursor = resolver.query(MyContentProvider.eventsUri, columns, null, null, "events_name") ?: return
        val count = cursor.count

        if (count == 0) {
            cursor.close()
            return
        }

        for (i in 0..<count) {
            cursor.moveToNext()
            eventIds.add(cursor.getInt(0))
            eventNames.add(cursor.getString(1))
        }

        cursor.close()
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        queryEvents()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        // If the listener was garbage collected, the loaded lists are dropped.
        val listener = callbackRef.get() ?: return
        listener.onEventsLoaded(eventIds, eventNames)
    }
}
