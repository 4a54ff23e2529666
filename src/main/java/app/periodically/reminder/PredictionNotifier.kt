/*
 * Posts a notification for each unarchived event whose prediction reminder moment, recomputed the
 * same way the scheduler computes it, equals the alarm text stored under PREF_PREDICTION_ALARM,
 * and then calls schedulePredictionReminder. refresh first checks that notifications may be
 * posted, then runs init and loadSavedAlarm. Events are scanned only when the stored alarm is
 * present, parsable and not later than now. loadEvents fills one reused EventItem per row, and
 * checkAndNotify builds the notification text and tap intent from it. Every path through refresh
 * ends by rescheduling.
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
 * Notifies every event whose computed prediction reminder moment equals the saved alarm, then
 * hands scheduling back to PredictionAlarmScheduler.
 */
class PredictionNotifier(private val context: Context) {

    private lateinit var sharedPrefs: SharedPreferences

    private val notificationManager = context.getSystemService(
        Context.NOTIFICATION_SERVICE
    ) as NotificationManager

    /**
     * Raw yyyyMMddHHmm text from the pref, compared as a string with each event's formatted
     * moment.
     */
    private var savedAlarm: String? = null
    /**
     * Parsed form of savedAlarm, used only to decide whether the alarm is due; null means the
     * event scan is skipped.
     */
    private var nextReminder: Date? = null

    private lateinit var dateNow: Date
    private lateinit var calendar: Calendar
    private lateinit var formatYmd: SimpleDateFormat
    private lateinit var formatYmdHm: SimpleDateFormat
    private lateinit var contentResolver: ContentResolver
    private lateinit var eventObject: EventItem

    /**
     * Both the system-level switch and AppUtils.canPostNotifications must pass.
     */
    private fun canNotify(): Boolean {
        return notificationManager.areNotificationsEnabled() &&
                AppUtils.canPostNotifications(context)
    }

    private fun loadEvents() {
        // Same filter as the scheduler's query, so both consider the same set of events.
        val selection = "events_prediction_date <> " + DatabaseUtils.sqlEscapeString("") +
                " and events_prediction_reminder_days <> -1 and events_archived = 0"

        val cursor = contentResolver.query(
            MyContentProvider.getEventsUri(),
            null,
            selection,
            null,
            null
        )

        // No cursor means no notifications; refresh still reschedules afterwards.
        if (cursor == null) {
            return
        }
        val count = cursor.count
        for (i in 0 until count) {
            cursor.moveToNext()
            // A null projection returns every column, so these fixed indices assume the provider's
            // column order: id, name, colour index, last date, prediction fields, then the
            // lateness and interval fields.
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
            checkAndNotify()
        }
        cursor.close()
    }

    private fun checkAndNotify() {
        val predictionDate = eventObject.predictionDate
        val parsedPredictionDate = AppUtils.parseDate(predictionDate, formatYmd)
        if (parsedPredictionDate != null) {
            calendar.time = parsedPredictionDate
            // Mirrors the scheduler's calculation step for step; a change in one must be copied to
            // the other, or the string comparison below stops matching.
            calendar.add(Calendar.DAY_OF_MONTH, -eventObject.predictionReminderDays)

            val localTime = LocalTime.parse(eventObject.predictionReminderTime, DateFormats.time24)
            calendar.set(Calendar.HOUR_OF_DAY, localTime.hour)
            calendar.set(Calendar.MINUTE, localTime.minute)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            // Only the event whose reminder moment matches the saved alarm is notified
            if (formatYmdHm.format(calendar.time) == savedAlarm) {
                // Several events sharing the same moment each get a notification, told apart by
                // their event id.
                showNotification()
            }
        }
    }

    private fun loadSavedAlarm() {
        savedAlarm = sharedPrefs.getString("PREF_PREDICTION_ALARM", null)
        // A missing or unparsable pref gives null, and refresh then skips straight to
        // rescheduling.
        nextReminder = AppUtils.parseDate(savedAlarm, formatYmdHm)

        // A saved alarm that still lies in the future is not due yet
        if (nextReminder != null && isAlarmInFuture()) {
            nextReminder = null
        }
    }

    private fun buildContentIntent(): PendingIntent {
        val openEventDashboardIntent = Intent(
            context,
            MainActivity::class.java
        )
        // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task and discards what
        // was on it.
        openEventDashboardIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        openEventDashboardIntent.putExtra(
            "OPEN_EVENT_DASHBOARD",
            true
        )
        openEventDashboardIntent.putExtra(
            "CANCEL_NOTIFICATION",
            true
        )
        openEventDashboardIntent.putExtra(
            "EVENT_ID",
            eventObject.id
        )
        openEventDashboardIntent.putExtra(
            "EVENT_NAME",
            eventObject.name
        )
        openEventDashboardIntent.putExtra(
            "EVENT_COLOR_INDEX",
            eventObject.colorIndex
        )

        // Using the event id as the request code gives each event its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists for that id.
        return PendingIntent.getActivity(
            context,
            eventObject.id,
            openEventDashboardIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun buildContentText(): String {
        val contentText = StringBuilder()
        contentText.append(context.getString(R.string.prediction))
        contentText.append(": ")

        // The text follows the configured day offset: 0 gives today, 1 gives tomorrow, and 3 picks
        // the plural form for 3 with 3 filled in.
        when (eventObject.predictionReminderDays) {
            0 -> {
                contentText.append(context.getString(R.string.today))
            }
            1 -> {
                contentText.append(context.getString(R.string.tomorrow))
            }
            else -> {
                contentText.append(
                    context.resources.getQuantityString(
                        R.plurals.in_days_plurals,
                        eventObject.predictionReminderDays,
                        eventObject.predictionReminderDays
                    )
                )
            }
        }

        return contentText.toString()
    }

    private fun init() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        calendar = Calendar.getInstance()
        dateNow = calendar.time
        formatYmd = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        formatYmdHm = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
        contentResolver = context.contentResolver
        eventObject = EventItem()
        nextReminder = null
    }

    private fun isAlarmInFuture(): Boolean {
        // Called only after loadSavedAlarm's null check; an alarm exactly at dateNow counts as
        // due.
        return nextReminder!! > dateNow
    }

    private fun rescheduleReminders() {
        schedulePredictionReminder(context)
    }

    private fun showNotification() {
        val notificationBuilder = NotificationCompat.Builder(context, "00001000")
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(eventObject.name)
            .setContentText(buildContentText())
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setGroup("app.periodically.NOTIFICATION_GROUP_MAIN")

        // The same PendingIntent serves both the tap on the notification and its details action.
        val contentIntent = buildContentIntent()
        notificationBuilder.setContentIntent(contentIntent)

        notificationBuilder.addAction(
            R.drawable.action_chart,
            context.resources.getString(R.string.view_details_infinitive),
            contentIntent
        )

        // Because the event id is the notification id, a repeat for the same event replaces the
        // earlier notification.
        notificationManager.notify(eventObject.id, notificationBuilder.build())
    }

    fun refresh() {
        // Even when nothing can be posted, the alarm still moves on to the next reminder.
        if (!canNotify()) {
            rescheduleReminders()
            return
        }

        // init must come before loadSavedAlarm, because sharedPrefs, formatYmdHm and dateNow are
        // lateinit.
        init()

        loadSavedAlarm()
        if (nextReminder == null) {
            rescheduleReminders()
            return
        }

        loadEvents()
        rescheduleReminders()
    }
}
