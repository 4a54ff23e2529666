/*
 * Inserts one new events row off the main thread from an EventData, then notifies observers of the
 * events URI and refreshes widgets. The new row starts unarchived, with empty last and prediction
 * dates. It takes its name, color index and the prediction, lateness and interval reminder days
 * and times from the event object. No reminder handling is triggered here.
 */
package app.periodically.events2

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import app.periodically.database.MyContentProvider
import app.periodically.widget.WidgetProvider

class InsertEventTask(context: Context, private val eventObject: EventData) : AsyncTask<Unit, Unit, Unit?>() {
    private val appContext: Context
    private val resolver: ContentResolver
    private val values: ContentValues = ContentValues()
    private fun insertEvent() {
        values.put("events_name", eventObject.name)
        values.put("events_color_index", eventObject.colorIndex)
        // Empty strings, not NULL, mark an event with no history yet; ToggleHistoryTask writes
        // these columns when dates are added or removed.
        values.put("events_last_date", "")
        values.put("events_prediction_date", "")
        values.put("events_prediction_reminder_days", eventObject.predictionReminderDays)
        values.put("events_prediction_reminder_time", eventObject.predictionReminderTime)
        values.put("events_lateness_reminder_days", eventObject.latenessReminderDays)
        values.put("events_lateness_reminder_time", eventObject.latenessReminderTime)
        values.put("events_interval_reminder_days", eventObject.intervalReminderDays)
        values.put("events_interval_reminder_time", eventObject.intervalReminderTime)
        values.put("events_archived", 0)
        resolver.insert(MyContentProvider.eventsUri, values)
    }

    private fun notifyChanges() {
        resolver.notifyChange(MyContentProvider.eventsUri, null)
        WidgetProvider.refreshWidgets(appContext)
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        insertEvent()
        notifyChanges()
        return null
    }

    init {
        appContext = context.applicationContext
        resolver = appContext.contentResolver
    }
}
