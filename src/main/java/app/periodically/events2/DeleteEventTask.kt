/*
 * Removes one event and everything recorded against it on a background thread, then tells the rest
 * of the app that its data changed. doInBackground runs three steps in order: drop correlation
 * rows that name the event on either side, drop its history rows and then its own row, and finally
 * notify observers, reminders and widgets.
 */
package app.periodically.events2

import android.content.Context
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import app.periodically.reminder.handleReminderAction
import app.periodically.widget.WidgetProvider

class DeleteEventTask(
    context: Context,
    private val eventId: Int
) : AsyncTask<Unit, Unit, Unit>() {
    /**
     * Only the application context is kept, so the task does not hold on to a passed activity.
     */
    private val taskAppContext = context.applicationContext
    private val contentResolver = taskAppContext.contentResolver

    private fun deleteCorrelations() {
        val selection = "correlations_event_a = $eventId or correlations_event_b = $eventId"
        contentResolver.delete(MyContentProvider.correlationsUri, selection, null)
    }

    private fun deleteHistoryAndEvent() {
        val historySelection = "history_event_id = " + eventId
        contentResolver.delete(MyContentProvider.historyUri, historySelection, null)
        val eventSelection = "_id = " + eventId
        contentResolver.delete(MyContentProvider.eventsUri, eventSelection, null)
    }

    private fun notifyDataChanged() {
        // Listeners on the events URI reload only after all the deletions above have run.
        contentResolver.notifyChange(MyContentProvider.eventsUri, null)
        handleReminderAction(taskAppContext, 0)
        WidgetProvider.refreshWidgets(taskAppContext)
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        deleteCorrelations()
        deleteHistoryAndEvent()
        notifyDataChanged()
        return null
    }
}
