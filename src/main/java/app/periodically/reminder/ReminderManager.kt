/*
 * Top-level entry points for reminders: creating the three notification channels, running each
 * notifier, and rescheduling prediction, lateness and interval alarms. rescheduleAll runs the
 * three schedulers in sequence and is reached from refreshAll and from handleReminderAction in
 * mode 0. setExactAlarm and cancelAlarm wrap AlarmManager for the schedulers.
 */
package app.periodically.reminder

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import app.periodically.R
import app.periodically.util.AppUtils

fun refreshAll(context: Context) {
	rescheduleAll(context)
}

fun cancelAlarm(context: Context, pendingIntent: PendingIntent) {
	val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
	alarmManager.cancel(pendingIntent)
}

@Suppress("SameParameterValue")
private fun createNotificationChannel(context: Context, id: String, name: String) {
	val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	// Creating a channel whose id already exists updates its name, so calling this again, as after
	// a locale change, relabels the channels.
	val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)
	channel.enableVibration(true)
	channel.enableLights(true)
	notificationManager.createNotificationChannel(channel)
}

fun createNotificationChannels(context: Context) {
	// Channel names are read from the context that createLocalizedContext returns instead of from
	// the given context.
	val localizedContext = AppUtils.createLocalizedContext(context)

	createNotificationChannel(
		localizedContext,
		"00001000",
		localizedContext.getString(R.string.prediction_reminder)
	)
	createNotificationChannel(
		localizedContext,
		"00002000",
		localizedContext.getString(R.string.lateness_reminder)
	)
	createNotificationChannel(
		localizedContext,
		"00003000",
		localizedContext.getString(R.string.interval_reminder)
	)
}

fun showIntervalNotification(context: Context) {
	 EventReminderNotifier(context).checkReminders()
}

fun showLatenessNotification(context: Context) {
	LatenessNotifier(context).checkLateEvents()
}

fun showPredictionNotification(context: Context) {
	PredictionNotifier(context).refresh()
}

private fun rescheduleAll(context: Context){
	schedulePredictionReminder(context)
	scheduleLatenessReminder(context)
	scheduleIntervalReminder(context)
}

// Mode 0 reschedules every reminder; mode 1 runs the background task; other modes do nothing.
fun handleReminderAction(context: Context, mode: Int) {
	when (mode) {
		0 -> rescheduleAll(context)
		1 -> ApplicationContextTask(context).execute()
	}
}

fun scheduleIntervalReminder(context: Context) {
	IntervalReminderScheduler(context).run()
}

fun scheduleLatenessReminder(context: Context) {
	LatenessAlarmScheduler(context).reschedule()
}

fun schedulePredictionReminder(context: Context) {
	PredictionAlarmScheduler(context).refresh()
}

// Falls back to an inexact alarm when exact alarms are not permitted.
fun setExactAlarm(context: Context, triggerTime: Long, pendingIntent: PendingIntent) {
	val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
	// canScheduleExactAlarms only exists from Android 12 (S), so older versions set the exact
	// alarm without checking.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
		alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
	} else if (alarmManager.canScheduleExactAlarms()) {
		alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
	} else {
		// This inexact alarm may fire later than triggerTime.
		alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
	}
}
