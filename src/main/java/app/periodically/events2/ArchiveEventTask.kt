/*
 * Runs off the main thread to set events_archived on the events row whose _id matches eventId. It
 * then notifies observers of the events URI, re-runs reminder handling and refreshes widgets so
 * lists and widgets see the change. Only the application context is kept, so the task holds no
 * reference to the calling screen.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import app.periodically.reminder.handleReminderAction
import app.periodically.widget.WidgetProvider

/**
 * update events_archived in events table
 */
class ArchiveEventTask(context: Context, private val eventId: Int, private val archived: Int) : AsyncTask<Unit, Unit, Unit?>() {
    private val appContext: Context
    private val resolver: ContentResolver
    private val values: ContentValues = ContentValues()

    private fun updateArchived() {
        val where = "_id = $eventId"
        values.put("events_archived", archived)
        resolver.update(MyContentProvider.eventsUri, values, where, null)
    }

    private fun refreshViews() {
        resolver.notifyChange(MyContentProvider.eventsUri, null)
        handleReminderAction(appContext, 0)
        WidgetProvider.refreshWidgets(appContext)
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        // The update comes first so the notification and refresh that follow read the new archived
        // value.
        updateArchived()
        refreshViews()
        return null
    }

    init {
        appContext = context.applicationContext
        resolver = appContext.contentResolver
    }
}
