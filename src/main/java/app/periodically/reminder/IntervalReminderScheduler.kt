/*
 * Finds the earliest upcoming interval reminder across non-archived events and sets one exact
 * alarm for it, or cancels that alarm when none is due. run must call initialize, loadEvents and
 * scheduleIntervalAlarm in that order: initialize sets the lateinit fields, loadEvents feeds each
 * row through the shared eventObject and calendar, and the nearest time collects in nextAlarm. A
 * positive day count gives a one-time reminder that is dropped once past; a negative one repeats
 * daily at the same clock time after its first due time. The chosen time is also saved as
 * yyyyMMddHHmm under PREF_INTERVAL_ALARM.
 */
package app.periodically.reminder

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import app.periodically.database.MyContentProvider
import app.periodically.events2.EventData
import app.periodically.receivers.IntervalReminderReceiver
import app.periodically.util.AppUtils
import app.periodically.util.DateFormats
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class IntervalReminderScheduler(private val context: Context) {
    private lateinit var contentResolver: ContentResolver

    /**
     * Earliest reminder found so far; it stays null when no event yields a future time, which
     * makes scheduleIntervalAlarm cancel instead.
     */
    private var nextAlarm: Date? = null
    private lateinit var dateNow: Date
    private lateinit var eventObject: EventData
    private lateinit var formatYmd: SimpleDateFormat
    private lateinit var formatYmdHm: SimpleDateFormat
    /**
     * Shared scratch calendar that every helper overwrites, so its time is only meaningful right
     * after the step that set it.
     */
    private lateinit var calendar: Calendar

    fun run() {
        initialize()
        loadEvents()
        scheduleIntervalAlarm()
    }

    private fun initialize() {
        calendar = Calendar.getInstance()
        dateNow = calendar.time
        formatYmd = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        formatYmdHm = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
        contentResolver = context.contentResolver
        eventObject = EventData()
    }

    private fun cancelIntervalAlarm() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_INTERVAL_ALARM", null).apply()
        val intent = Intent(context, IntervalReminderReceiver::class.java)
        // Same receiver, request code 0 and flags as in scheduleIntervalAlarm, so this matches the
        // alarm set there.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        cancelAlarm(context, pendingIntent)
    }

    private fun loadEvents() {
        val projection = arrayOf(
            "events_last_date",
            "events_interval_reminder_days",
            "events_interval_reminder_time"
        )
        // Rows with an empty last date or zero reminder days never reach checkEventDate, so it
        // only sees positive or negative counts.
        val selection = "events_last_date <> '' and events_interval_reminder_days <> 0 and events_archived = 0"
        val cursor = contentResolver.query(MyContentProvider.getEventsUri(), projection, selection, null, null) ?: return
        val numRows = cursor.count

        // The row count bounds the loop, and each pass reuses the single eventObject.
        for (i in 0..<numRows) {
            cursor.moveToNext()
            eventObject.lastDate = cursor.getString(0)
            eventObject.intervalReminderDays = cursor.getInt(1)
            eventObject.intervalReminderTime = cursor.getString(2)
            checkEventDate()
        }
        cursor.close()
    }

    private fun scheduleDailyReminder() {
        val time = computeReminderTime()
        val dateReminder = time ?: return
        // computeReminderTime left calendar at dateReminder, so calendar.time here is the first
        // due time itself.
        if (dateReminder > dateNow) {
            updateNextAlarm(calendar.time)
        } else {
            // The first due time has passed, so its hour and minute are moved onto today; for
            // example, due at 08:30 with now at 10:00, today's 08:30 is not after now, so one day
            // is added and the alarm lands on tomorrow at 08:30.
            calendar.time = dateReminder
            val hour = calendar[Calendar.HOUR_OF_DAY]
            val minute = calendar[Calendar.MINUTE]
            calendar.time = dateNow
            calendar[Calendar.HOUR_OF_DAY] = hour
            calendar[Calendar.MINUTE] = minute
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            if (calendar.time <= dateNow) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            updateNextAlarm(calendar.time)
        }
    }

    private fun scheduleOnceReminder() {
        val time = computeReminderTime() ?: return
        // A one-time reminder whose time has passed is skipped.
        if (time > dateNow) {
            updateNextAlarm(time)
        }
    }

    private fun checkEventDate() {
        if (eventObject.intervalReminderDays > 0) {
            scheduleOnceReminder()
        }
        if (eventObject.intervalReminderDays < 0) {
            scheduleDailyReminder()
        }
    }

    private fun computeReminderTime(): Date? {
        // An unparsable last date returns null, and the event is skipped by both callers.
        val date = AppUtils.parseDate(eventObject.lastDate, formatYmd) ?: return null

        calendar.time = date
        // abs makes daily (negative) counts move forward too: -3 and 3 both give the last date
        // plus three days.
        calendar.add(Calendar.DAY_OF_MONTH, abs(eventObject.intervalReminderDays))

        // A time string that does not match time24 makes LocalTime.parse throw, and nothing here
        // catches it.
        val time = LocalTime.parse(eventObject.intervalReminderTime, DateFormats.instance.time24)
        calendar[Calendar.HOUR_OF_DAY] = time.hour
        calendar[Calendar.MINUTE] = time.minute
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        return calendar.time
    }

    private fun scheduleIntervalAlarm() {
        if (nextAlarm == null) {
            cancelIntervalAlarm()
            return
        }
        // Seconds and milliseconds are cleared again so the stored minute string and the alarm's
        // trigger time agree.
        calendar.time = nextAlarm!!
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("PREF_INTERVAL_ALARM", formatYmdHm.format(calendar.time))
            .apply()

        val intent = Intent(context, IntervalReminderReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        setExactAlarm(context, calendar.timeInMillis, pendingIntent)
    }

    private fun updateNextAlarm(date: Date) {
        if (nextAlarm == null) {
            nextAlarm = date
        } else if (calendar.time < nextAlarm!!) {
            nextAlarm = date
        }
    }
}
