/*
 * Finds the earliest future prediction reminder among unarchived events and sets an exact alarm
 * for it, or cancels the alarm when there is none. refresh resets state in init. loadEvents then
 * feeds each matching row into one reused EventItem and calls findEarliestReminder, which keeps
 * the smallest future moment in nextReminder. scheduleAlarm acts on that minimum and also stores
 * it under PREF_PREDICTION_ALARM as yyyyMMddHHmm text, or clears that pref, so a later reader can
 * tell which reminder fired.
 */
package app.periodically.reminder

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import androidx.preference.PreferenceManager
import app.periodically.database.MyContentProvider
import app.periodically.events2.EventItem
import app.periodically.receivers.PredictionReminderReceiver
import app.periodically.util.AppUtils
import app.periodically.util.DateFormats
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Schedules the next relevant prediction reminder.
 *
 * Events without reminders are ignored. Events with reminders are included even if
 * their prediction date is today. The earliest future reminder moment is scheduled.
 */
class PredictionAlarmScheduler(private val context: Context) {

    /**
     * Earliest reminder later than dateNow seen so far; it stays null when no row yields one, and
     * scheduleAlarm then cancels.
     */
    private var nextReminder: Date? = null

    /**
     * Captured once per refresh, so every row is compared against the same instant.
     */
    private lateinit var dateNow: Date
    private lateinit var calendar: Calendar
    private lateinit var formatYmd: SimpleDateFormat
    private lateinit var formatYmdHm: SimpleDateFormat
    private lateinit var contentResolver: ContentResolver
    /**
     * Single holder that each cursor row overwrites; only the three prediction fields are filled.
     */
    private lateinit var eventObject: EventItem

    private fun loadEvents() {
        val projection = arrayOf(
            "events_prediction_date",
            "events_prediction_reminder_days",
            "events_prediction_reminder_time"
        )

        // Archived rows, rows without a prediction date and rows with reminder days of -1 are
        // dropped in the query, so findEarliestReminder only sees events that have a reminder.
        val selection = "events_prediction_date <> " + DatabaseUtils.sqlEscapeString("") +
                " and events_prediction_reminder_days <> -1 and events_archived = 0"

        val cursor = contentResolver.query(
            MyContentProvider.getEventsUri(),
            projection,
            selection,
            null,
            null
        )

        // With no cursor nothing is collected, nextReminder stays null and the alarm is cancelled.
        if (cursor == null) {
            return
        }
        val count = cursor.count
        for (i in 0 until count) {
            cursor.moveToNext()
            eventObject.predictionDate = cursor.getString(0)
            eventObject.predictionReminderDays = cursor.getInt(1)
            eventObject.predictionReminderTime = cursor.getString(2)
            findEarliestReminder()
        }
        cursor.close()
    }

    private fun findEarliestReminder() {
        val predictionDate = eventObject.predictionDate
        // Rows whose date AppUtils.parseDate cannot read (null result) are skipped.
        val parsedPredictionDate = AppUtils.parseDate(predictionDate, formatYmd)
        if (parsedPredictionDate != null) {
            calendar.time = parsedPredictionDate
            // The reminder day is the prediction date moved back by predictionReminderDays, at the
            // stored time with seconds and milliseconds zeroed; for example, the 15th with 2 days
            // and 9:30 gives the 13th at 9:30:00.000.
            calendar.add(Calendar.DAY_OF_MONTH, -eventObject.predictionReminderDays)

            val localTime = LocalTime.parse(eventObject.predictionReminderTime, DateFormats.time24)
            calendar.set(Calendar.HOUR_OF_DAY, localTime.hour)
            calendar.set(Calendar.MINUTE, localTime.minute)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            val reminder = calendar.time
            // Only moments strictly later than now count, so reminders already past, including
            // earlier today, are ignored; of candidates 10:00 and 08:00, 08:00 is kept.
            if (reminder > dateNow) {
                val currentNextReminder = nextReminder
                if (currentNextReminder == null) {
                    nextReminder = calendar.time
                } else if (calendar.time < currentNextReminder) {
                    nextReminder = calendar.time
                }
            }
        }
    }

    private fun init() {
        calendar = Calendar.getInstance()
        dateNow = calendar.time
        formatYmd = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        formatYmdHm = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
        contentResolver = context.contentResolver
        eventObject = EventItem()
        nextReminder = null
    }

    private fun cancelAlarm() {
        // Clearing the pref leaves no stored alarm text to match against.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString("PREF_PREDICTION_ALARM", null)
            .apply()

        val predictionReminderIntent = Intent(
            context,
            PredictionReminderReceiver::class.java
        )
        // Same receiver and request code 0 as in scheduleAlarm, so this PendingIntent matches the
        // one the alarm was set with.
        val predictionReminderPendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            predictionReminderIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        cancelAlarm(context, predictionReminderPendingIntent)
    }

    private fun scheduleAlarm() {
        val nextReminderLocal = nextReminder
        if (nextReminderLocal == null) {
            cancelAlarm()
            return
        }

        calendar.time = nextReminderLocal
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // Stored at minute precision in the format the notifier compares against, so its per-event
        // recomputation can match this exact text.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString(
                "PREF_PREDICTION_ALARM",
                formatYmdHm.format(calendar.time)
            )
            .apply()

        val predictionReminderIntent = Intent(
            context,
            PredictionReminderReceiver::class.java
        )
        val predictionReminderPendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            predictionReminderIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        setExactAlarm(
            context,
            calendar.timeInMillis,
            predictionReminderPendingIntent
        )
    }

    /**
     * init must run first because loadEvents and scheduleAlarm use its lateinit fields, and
     * scheduleAlarm needs nextReminder complete.
     */
    fun refresh() {
        init()
        loadEvents()
        scheduleAlarm()
    }
}
