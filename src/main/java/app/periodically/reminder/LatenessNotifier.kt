/*
 * Posts a reminder notification for each tracked event that is late, when the stored lateness
 * alarm minute has been reached. checkLateEvents drives the flow: it checks notification
 * permission, resets per-run state, loads the stored alarm key, queries events, matches each row's
 * reminder minute against that key, and then reschedules. The per-row methods share mutable fields
 * (eventObject, calendar, alarmKey, dateNow and the formats), so initialize must run before
 * loadAlarmPrefs and the query. Each notification opens the main activity on its event.
 */
package app.periodically.reminder

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.DatabaseUtils
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import app.periodically.R
import app.periodically.database.MyContentProvider
import app.periodically.events2.EventItem
import app.periodically.main.MainActivity
import app.periodically.util.AppUtils
import app.periodically.util.DateFormats
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Posts lateness reminder notifications for events whose reminder time matches the stored lateness alarm.
 * Only notifies for non-archived events where a prediction exists and the lateness reminder is enabled.
 */
class LatenessNotifier(private val context: Context) {

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var contentResolver: ContentResolver
    private lateinit var eventObject: EventItem
    private lateinit var calendar: Calendar
    private lateinit var dateNow: Date
    private lateinit var formatYmd: SimpleDateFormat
    private lateinit var formatYmdHm: SimpleDateFormat
    /**
     * Null means there is nothing to do this run: the key is missing or unparseable, or the alarm
     * time is still ahead of dateNow.
     */
    private var alarmDate: Date? = null
    /**
     * This is the raw yyyyMMddHHmm string, so reminder times are compared with it as formatted
     * text, which means they match to the minute.
     */
    private var alarmKey: String? = null

    /**
     * Each return path ends in resetAlarms, so the next alarm is scheduled even when nothing is
     * posted.
     */
    fun checkLateEvents() {
        if (!canNotify()) {
            resetAlarms()
            return
        }
        initialize()
        loadAlarmPrefs()
        if (alarmDate == null) {
            resetAlarms()
            return
        }
        notifyLateEvents()
        resetAlarms()
    }

    /**
     * Both the system-wide notification switch and the app's own posting permission must allow it.
     */
    private fun canNotify(): Boolean =
        notificationManager.areNotificationsEnabled() && AppUtils.canPostNotifications(context)

    /**
     * dateNow is captured once here, so every comparison in this run uses the same instant. One
     * EventItem is reused and overwritten for each row.
     */
    private fun initialize() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        calendar = Calendar.getInstance()
        dateNow = calendar.time
        formatYmd = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        formatYmdHm = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
        contentResolver = context.contentResolver
        eventObject = EventItem()
        alarmDate = null
    }

    /**
     * If the alarm is, for example, an hour later than dateNow, alarmDate is cleared and
     * checkLateEvents stops before querying.
     */
    private fun loadAlarmPrefs() {
        alarmKey = sharedPrefs.getString("PREF_LATENESS_ALARM", null)
        alarmDate = AppUtils.parseDate(alarmKey, formatYmdHm)
        if (alarmDate != null && isAlarmInFuture()) {
            // Alarm time has not been reached yet
            alarmDate = null
        }
    }

    private fun notifyLateEvents() {
        // Keeps only unarchived events with a non-empty prediction date and a lateness reminder
        // setting other than -1.
        val selection =
            "events_prediction_date <> " +
                DatabaseUtils.sqlEscapeString("") +
                " and events_lateness_reminder_days <> -1 and events_archived = 0"
        val cursor = contentResolver.query(
            MyContentProvider.getEventsUri(),
            null,
            selection,
            null,
            null,
        ) ?: return
        val count = cursor.count
        // Columns are read by position, so the provider's column order must match indexes 0 to 10.
        for (i in 0 until count) {
            cursor.moveToNext()
            eventObject.id = cursor.getInt(0)
            eventObject.name = cursor.getString(1)
            eventObject.colorIndex = cursor.getInt(2)
            eventObject.lastDate = cursor.getString(3)
            eventObject.predictionDate = cursor.getString(4)
            eventObject.predictionReminderDays = cursor.getInt(5)
            eventObject.predictionReminderTime = cursor.getString(6)
            eventObject.latenessReminderDays = cursor.getInt(7)
            eventObject.latenessReminderTime = cursor.getString(8)
            eventObject.intervalReminderDays = cursor.getInt(9)
            eventObject.intervalReminderTime = cursor.getString(10)
            checkEventAlarm()
        }
        cursor.close()
    }

    private fun checkEventAlarm() {
        // A value of -2 matches today's reminder time once the prediction date has passed. Any
        // other value is a fixed day offset from the prediction date.
        if (eventObject.latenessReminderDays == -2) {
            notifyIfAlarmDue()
        } else {
            checkLatenessDue()
        }
    }

    private fun checkLatenessDue() {
        // An unparseable prediction date skips the event. For example, a setting of 3 days at
        // 09:30 builds the minute three days after the prediction date at 09:30. It notifies with
        // 3 only if that minute equals alarmKey.
        val date = AppUtils.parseDate(eventObject.predictionDate, formatYmd) ?: return
        calendar.time = date
        calendar.add(Calendar.DATE, eventObject.latenessReminderDays)
        val localTime = LocalTime.parse(eventObject.latenessReminderTime, DateFormats.time24)
        calendar.set(Calendar.HOUR_OF_DAY, localTime.hour)
        calendar.set(Calendar.MINUTE, localTime.minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        if (formatYmdHm.format(calendar.time) == alarmKey) {
            showNotification(eventObject.latenessReminderDays)
        }
    }

    private fun notifyIfAlarmDue() {
        // Only past prediction dates qualify. The time of day comes from the event, and the date
        // is today's.
        val predictionDate = eventObject.predictionDate!!
        if (AppUtils.isDateInPast(predictionDate)) {
            calendar.time = dateNow
            val localTime = LocalTime.parse(eventObject.latenessReminderTime, DateFormats.time24)
            calendar.set(Calendar.HOUR_OF_DAY, localTime.hour)
            calendar.set(Calendar.MINUTE, localTime.minute)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            if (formatYmdHm.format(calendar.time) == alarmKey) {
                showNotification(AppUtils.daysBetweenStrings(eventObject.predictionDate, null))
            }
        }
    }

    private fun showNotification(days: Int) {
        // The channel id and the group key are fixed strings, so all lateness reminders share one
        // channel and one group.
        val builder = NotificationCompat.Builder(context, "00002000")
        builder.setCategory(NotificationCompat.CATEGORY_REMINDER)
        builder.setSmallIcon(R.drawable.notification_icon)
        builder.setContentTitle(eventObject.name)
        builder.setContentText(buildLateText(days))
        builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        builder.setGroup("app.periodically.NOTIFICATION_GROUP_MAIN")
        val contentIntent = createContentIntent()
        builder.setContentIntent(contentIntent)
        builder.addAction(
            R.drawable.action_chart,
            context.resources.getString(R.string.view_details_infinitive),
            contentIntent,
        )
        // Using the event id as the notification id means a later reminder for the same event
        // replaces the earlier one.
        notificationManager.notify(eventObject.id, builder.build())
    }

    private fun buildLateText(days: Int): String =
        (
            context.getString(R.string.warning) +
                ": " +
                context.resources.getQuantityString(R.plurals.days_late_plurals, days, days)
            )

    private fun createContentIntent(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("OPEN_EVENT_DASHBOARD", true)
        intent.putExtra("CANCEL_NOTIFICATION", true)
        intent.putExtra("EVENT_ID", eventObject.id)
        intent.putExtra("EVENT_NAME", eventObject.name)
        intent.putExtra("EVENT_COLOR_INDEX", eventObject.colorIndex)
        // The event id as the request code keeps one pending intent per event. FLAG_UPDATE_CURRENT
        // refreshes its extras each time.
        return PendingIntent.getActivity(
            context,
            eventObject.id,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Only a strictly later alarm counts as future, so an alarm equal to dateNow is treated as
     * due.
     */
    private fun isAlarmInFuture(): Boolean =
        alarmDate!!.compareTo(dateNow) > 0

    private fun resetAlarms() {
        scheduleLatenessReminder(context)
    }
}
