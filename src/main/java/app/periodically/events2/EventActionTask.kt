/*
 * Records one occurrence of the event off the main thread: doInBackground forwards to
 * runInBackground, which passes the application context and event id to
 * EventHistoryUtils.recordOccurrence and returns null.
 */
package app.periodically.events2

import android.content.Context
import android.os.AsyncTask

internal class EventActionTask(context: Context, eventId: Int) :
    AsyncTask<Unit, Void, Unit?>() {
    private val eventId: Int
    private val context: Context

    init {
        this.context = context.getApplicationContext()
        this.eventId = eventId
    }

    protected fun runInBackground(vararg params: Unit?): Unit? {
        EventHistoryUtils.recordOccurrence(context, eventId)
        return null
    }

    override fun doInBackground(vararg params: Unit): Unit? {
        return runInBackground(*params)
    }
}
