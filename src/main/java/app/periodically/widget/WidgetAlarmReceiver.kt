/*
 * Keeps home-screen widgets current across day changes with a chain of one-shot alarms: each
 * firing refreshes the widgets and schedules the next alarm for the following midnight.
 * scheduleAlarm and cancelAlarm build the same broadcast intent with request code 0, so cancel
 * matches the alarm that schedule set.
 */
package app.periodically.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.Calendar

class WidgetAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        WidgetProvider.refreshWidgets(context)
        scheduleAlarm(context)
    }

    companion object {
        fun scheduleAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val widgetIntent = Intent(context, WidgetAlarmReceiver::class.java)
            val widgetPending = PendingIntent.getBroadcast(context, 0, widgetIntent, PendingIntent.FLAG_IMMUTABLE)
            // Next midnight
            val calendar: Calendar = Calendar.getInstance()
            // For example, at 22:15 on the 14th, adding a day gives 22:15 on the 15th, and the
            // time fields then make it 00:00:00 on the 15th.
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            // RTC does not wake the device; a midnight alarm that falls while it sleeps is
            // delivered when it next wakes.
            alarmManager.set(AlarmManager.RTC, calendar.timeInMillis, widgetPending)
        }

        fun cancelAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val widgetIntent = Intent(context, WidgetAlarmReceiver::class.java)
            val widgetPending = PendingIntent.getBroadcast(context, 0, widgetIntent, PendingIntent.FLAG_IMMUTABLE)
            alarmManager.cancel(widgetPending)
        }
    }
}
