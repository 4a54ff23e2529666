/*
 * Routes broadcast actions to reminder, notification-channel, widget and event-history work off
 * the main thread. onReceive calls goAsync so the broadcast stays open, then queues handleAsync on
 * the serial AsyncTask executor, which runs handleAction with the application context and then
 * finishes the pending result. Because the executor is serial, queued broadcasts are handled one
 * at a time in the order they were queued.
 */
package app.periodically.broadcast

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import app.periodically.events2.EventHistoryUtils
import app.periodically.reminder.createNotificationChannels
import app.periodically.reminder.handleReminderAction
import app.periodically.reminder.showIntervalNotification
import app.periodically.reminder.showLatenessNotification
import app.periodically.reminder.showPredictionNotification
import app.periodically.widget.WidgetAlarmReceiver
import app.periodically.widget.WidgetProvider

fun onReceive(receiver: BroadcastReceiver, context: Context, action: String?, eventId: Int) {
    if (action == null) return

    // goAsync has to be called while still inside the receiver callback; the matching finish()
    // happens in handleAsync after the work completes.
    val pendingResult = receiver.goAsync()
    AsyncTask.SERIAL_EXECUTOR.execute {
        handleAsync(context, action, eventId, pendingResult)
    }
}

private fun handleAction(context: Context, action: String?, eventId: Int) {
    if (action == null) return

    when (action) {
        Intent.ACTION_DATE_CHANGED,
        Intent.ACTION_TIME_CHANGED,
        Intent.ACTION_TIMEZONE_CHANGED,
        Intent.ACTION_LOCALE_CHANGED -> {
            createNotificationChannels(context)
            WidgetProvider.refreshWidgets(context)
        }

        Intent.ACTION_BOOT_COMPLETED,
        Intent.ACTION_MY_PACKAGE_REPLACED,
        AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> {
            handleReminderAction(context, 0)
            // Package replacement also reschedules the widget alarm, while boot and exact-alarm
            // permission changes only reschedule reminders.
            if (action == Intent.ACTION_MY_PACKAGE_REPLACED) {
                WidgetAlarmReceiver.scheduleAlarm(context)
            }
        }

        "app.periodically.ACTION_PREDICTION_NOTIFICATION" -> {
            showPredictionNotification(context)
        }

        "app.periodically.ACTION_LATENESS_NOTIFICATION" -> {
            showLatenessNotification(context)
        }

        "app.periodically.ACTION_INTERVAL_NOTIFICATION" -> {
            showIntervalNotification(context)
        }

        "app.periodically.ACTION_RENEW_EVENT_CYCLE" -> {
            // An eventId of 0 means no event was given, so nothing is recorded.
            if (eventId != 0) {
                EventHistoryUtils.recordForMode(context, 0, eventId)
            }
        }
    }
}

private fun handleAsync(context: Context, action: String?, eventId: Int, pendingResult: BroadcastReceiver.PendingResult) {
    handleAction(context.applicationContext, action, eventId)
    // finish() comes after the work, so the broadcast stays open until handleAction returns.
    pendingResult.finish()
}
