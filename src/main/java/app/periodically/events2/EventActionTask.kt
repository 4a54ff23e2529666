package app.periodically.events2

import android.content.Context
import android.os.AsyncTask
import t8.w_2

/**
 * Records one occurrence off the main thread using the application context. Nothing is reported
 * back when it finishes.
 */
internal class EventActionTask(context: Context, eventId: Int) :
    AsyncTask<w_2, Void, w_2?>() {
    private val eventId: Int
    private val context: Context

    init {
        this.context = context.getApplicationContext()
        this.eventId = eventId
    }

    protected fun runInBackground(vararg binParams: w_2?): w_2? {
        EventHistoryUtils.recordOccurrence(context, eventId)
        return null
    }

    override fun doInBackground(vararg params: w_2): w_2? {
        return runInBackground(*params)
    }
}
