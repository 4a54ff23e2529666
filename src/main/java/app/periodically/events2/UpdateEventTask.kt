/*
 * Writes edits from an EventData back to the events row whose _id is eventObject.id, off the main
 * thread. It then notifies observers, re-runs reminder handling and refreshes widgets.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import app.periodically.reminder.handleReminderAction
import app.periodically.widget.WidgetProvider

class UpdateEventTask(context: Context, private val eventObject: EventData) : AsyncTask<Unit, Unit, Unit?>() {
    private val appContext: Context
    private val resolver: ContentResolver
    private val values: ContentValues = ContentValues()

    private fun notifyChanges() {
        resolver.notifyChange(MyContentProvider.eventsUri, null)
        handleReminderAction(appContext, 0)
        WidgetProvider.refreshWidgets(appContext)
    }

    private fun updateEvent() {
        // Only the name, color index and reminder settings are written; last date, prediction date
        // and the archived flag are left as they are. If no row has this id, the update changes
        // nothing.
        val where = "_id = " + eventObject.id
        values.put("events_name", eventObject.name)
        values.put("events_color_index", eventObject.colorIndex)
        values.put("events_prediction_reminder_days", eventObject.predictionReminderDays)
        values.put("events_prediction_reminder_time", eventObject.predictionReminderTime)
        values.put("events_lateness_reminder_days", eventObject.latenessReminderDays)
        values.put("events_lateness_reminder_time", eventObject.latenessReminderTime)
        values.put("events_interval_reminder_days", eventObject.intervalReminderDays)
        values.put("events_interval_reminder_time", eventObject.intervalReminderTime)
        resolver.update(MyContentProvider.eventsUri, values, where, null)
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        updateEvent()
        // Reminders are handled after the update so they use the new reminder days and times.
        notifyChanges()
        return null
    }

    init {
        appContext = context.applicationContext
        resolver = appContext.contentResolver
    }
}
