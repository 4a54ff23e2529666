/*
 * Finds the earliest future lateness reminder among unarchived events that have a prediction date
 * and a reminder setting. It then arms one exact broadcast alarm for that time, or cancels the
 * alarm when no reminder remains. reschedule runs initialize, loadEvents and scheduleAlarm in that
 * order, and the later steps depend on the lateinit fields and the reset nextAlarm that initialize
 * provides. Each cursor row is copied into one reused EventItem and worked through one shared
 * Calendar. The chosen time is also written to default shared preferences as yyyyMMddHHmm, and set
 * to null on cancel.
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
import app.periodically.receivers.LatenessReminderReceiver
import app.periodically.util.AppUtils
import app.periodically.util.DateFormats
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.util.Calendar
import java.util.Date
import java.util.Locale

class LatenessAlarmScheduler(private val context: Context) {
    private lateinit var dateNow: Date
    private lateinit var contentResolver: ContentResolver
    private lateinit var calendar: Calendar
    private lateinit var formatYmd: SimpleDateFormat
    private lateinit var formatYmdHm: SimpleDateFormat
    /**
     * Holds the smallest candidate found so far; it stays null when there are no rows or every
     * candidate is in the past, which makes scheduleAlarm cancel.
     */
    private var nextAlarm: Date? = null
    private lateinit var eventObject: EventItem

    /**
     * initialize must run first, since every later step reads lateinit fields and nextAlarm must
     * be cleared from any previous run.
     */
    fun reschedule() {
        initialize()
        loadEvents()
        scheduleAlarm()
    }

    private fun cancelAlarm() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_LATENESS_ALARM", null).apply()
        val i = Intent(context, LatenessReminderReceiver::class.java)
        // Uses the same request code, intent and flags as scheduleAlarm, so this PendingIntent
        // matches the one that was armed.
        val pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE)
        cancelAlarm(context, pi)
    }

    private fun loadEvents() {
        val columns = arrayOf(
            "events_prediction_date",
            "events_lateness_reminder_days",
            "events_lateness_reminder_time"
        )
        // Skips rows with an empty prediction date, rows with reminder days -1, and archived rows.
        val selection = "events_prediction_date<>" + DatabaseUtils.sqlEscapeString("") +
                " and events_lateness_reminder_days <> -1 and events_archived = 0"
        val cursor = contentResolver.query(
            MyContentProvider.eventsUri,
            columns, selection,
            null, null
        ) ?: return
        val count = cursor.count
        // The cursor starts before the first row, so one moveToNext per counted row visits each
        // row once.
        for (i in 0 until count) {
            cursor.moveToNext()
            eventObject.predictionDate = cursor.getString(0)
            eventObject.latenessReminderDays = cursor.getInt(1)
            eventObject.latenessReminderTime = cursor.getString(2)
            updateEarliestAlarm()
        }
        cursor.close()
    }

    private fun updateEarliestAlarm() {
        val date: Date?
        val predictedDate = AppUtils.parseDate(eventObject.predictionDate, formatYmd)
        if (predictedDate != null) {
            // A value of -2 selects the daily mode; any other value is a day offset from the
            // prediction date, and a negative offset moves the reminder earlier.
            if (eventObject.latenessReminderDays == -2) {
                date = computeDailyReminder(predictedDate)
            } else date = computeOffsetReminder(predictedDate)

            if (date != null) {
                if (nextAlarm == null) {
                    nextAlarm = date
                } else if (date < nextAlarm!!) {
                    nextAlarm = date
                }
            }
        }
    }

    private fun computeOffsetReminder(predictedDate: Date): Date? {
        calendar.time = predictedDate
        // Example: prediction day D with days 3 and time 09:30 gives D+3 at 09:30, which is kept
        // only if it is still after dateNow.
        calendar.add(Calendar.DATE, eventObject.latenessReminderDays)

        val reminderTime = LocalTime.parse(eventObject.latenessReminderTime, DateFormats.time24)
        calendar.set(Calendar.HOUR_OF_DAY, reminderTime.hour)
        calendar.set(Calendar.MINUTE, reminderTime.minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val date = calendar.time

        if (date > dateNow)
            return calendar.time
        return null
    }

    /**
     * If the day after the prediction has not begun yet, the reminder falls on that day at the
     * reminder time. Otherwise it falls on the next occurrence of that time.
     */
    private fun computeDailyReminder(predictedDate: Date): Date {
        calendar.time = predictedDate
        calendar.add(Calendar.DATE, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val date = calendar.time

        if (date > dateNow) {
            val latenessReminderTime = LocalTime.parse(eventObject.latenessReminderTime, DateFormats.time24)
            calendar.set(Calendar.HOUR_OF_DAY, latenessReminderTime.hour)
            calendar.set(Calendar.MINUTE, latenessReminderTime.minute)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.time
        }

        // Reached once the day after the prediction has begun. Example: at 14:00 with a reminder
        // time of 09:00, today's 09:00 has passed, so tomorrow at 09:00 is returned.
        calendar.time = dateNow
        val latenessReminderTime = LocalTime.parse(eventObject.latenessReminderTime, DateFormats.time24)
        calendar.set(Calendar.HOUR_OF_DAY, latenessReminderTime.hour)
        calendar.set(Calendar.MINUTE, latenessReminderTime.minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val today = calendar.time

        if (today > dateNow) return calendar.time

        calendar.add(Calendar.DATE, 1)
        return calendar.time
    }

    private fun initialize() {
        calendar = Calendar.getInstance()
        dateNow = calendar.time
        // formatYmd parses the stored prediction dates, and formatYmdHm formats the preference
        // value.
        formatYmd = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        formatYmdHm = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
        contentResolver = context.contentResolver
        eventObject = EventItem()
        nextAlarm = null
    }

    private fun scheduleAlarm() {
        if (nextAlarm == null) {
            cancelAlarm()
            return
        }
        calendar.time = nextAlarm!!
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // The preference records the armed time to the minute, in the same pattern that initialize
        // set up.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_LATENESS_ALARM", formatYmdHm.format(calendar.time)).apply()
        val i = Intent(context, LatenessReminderReceiver::class.java)
        val pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE)

        setExactAlarm(context, calendar.timeInMillis, pi)
    }
}
