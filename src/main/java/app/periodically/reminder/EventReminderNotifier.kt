package app.periodically.reminder

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import app.periodically.R
import app.periodically.database.MyContentProvider
import app.periodically.main.MainActivity
import app.periodically.events2.EventData
import app.periodically.util.AppUtils
import app.periodically.util.DateFormats
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Event reminder notifier
 */
class EventReminderNotifier(private val context: Context) {

	/**
	 * Shared prefs
	 */
	private lateinit var prefs: SharedPreferences

	/**
	 * System calendar
	 */
	private lateinit var calendar: Calendar

	/**
	 * Current date
	 */
	private lateinit var currentDate: Date

	/**
	 * Formatter for the event date (yyyyMMdd)
	 */
	private lateinit var dateFormatYmd: SimpleDateFormat

	/**
	 * Formatter for the alarm time (yyyyMMddHHmm)
	 */
	private lateinit var dateFormatYmdHm: SimpleDateFormat

	/**
	 * Alarm time parsed from shared prefs
	 */
	private var alarmTime: Date? = null

	/**
	 * System notification manager
	 */
	private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

	/**
	 * Content resolver for querying the event database
	 */
	private lateinit var contentResolver: ContentResolver

	/**
	 * Event data parsed from database
	 */
	private lateinit var event: EventData

	/**
	 * Check whether we have permission to show app notifications
	 */
	private fun canShowNotifications(): Boolean {
		return notificationManager.areNotificationsEnabled() && AppUtils.canPostNotifications(context)
	}

	/**
	 * Query the events database for events with reminders and check each of them
	 */
	private fun queryDueEvents() {
		// Only events with a last date and a non-zero reminder day count that are not archived are
		// returned.
		val eventsCursor = contentResolver.query(
			MyContentProvider.getEventsUri(),
			null,
			"events_last_date <> '' and events_interval_reminder_days <> 0 and events_archived = 0",
			null,
			null
		)

		// Loop the events and show notifications if necessary
		eventsCursor?.run {
			val count = count

			for (i in 0 until count) {
				moveToNext()

				// Get event data
				event.id = getInt(0)
				event.name = getString(1)
				event.colorIndex = getInt(2)
				event.lastDate = getString(3)
				event.predictionDate = getString(4)
				event.predictionReminderDays = getInt(5)
				event.predictionReminderTime = getString(6)
				event.latenessReminderDays = getInt(7)
				event.latenessReminderTime = getString(8)
				event.intervalReminderDays = getInt(9)
				event.intervalReminderTime = getString(10)

				// Show a notification for the event if it is due
				checkEvent()
			}
			close()
		}

		return
	}

	/**
	 * Show the notification if the reminder date/time of the event matches the alarm time
	 */
	private fun notifyOnceReminder() {
		val reminderTime = computeReminderDate()

		// The alarm time is stored to the minute and the reminder has seconds and milliseconds
		// zeroed, so this exact match fires only when both fall in the same minute.
		if (reminderTime != null && reminderTime == alarmTime) {
			showNotification(event.intervalReminderDays)
		}
		return
	}

	/**
	 * Show the notification if the reminder date has been reached
	 * and today's reminder time matches the alarm time
	 */
	private fun notifyIfTimeReached() {
		val reminderTime = computeReminderDate()

		// A reminder date still after the captured current instant means the reminder period has
		// not started yet.
		if (reminderTime == null || reminderTime > currentDate) {
			// We are not there yet
			// nothing to do
			return
		}

		// Only the time of day of the reminder is compared, applied to the current date
		calendar.run {
			time = reminderTime
			val reminderHour = get(Calendar.HOUR_OF_DAY)
			val reminderMinute = get(Calendar.MINUTE)

			// The calendar is shared with computeReminderDate, so it is reset to the current date
			// before use here.
			time = currentDate
			set(Calendar.HOUR_OF_DAY, reminderHour)
			set(Calendar.MINUTE, reminderMinute)
			set(Calendar.SECOND, 0)
			set(Calendar.MILLISECOND, 0)

			// The reminder's hour and minute are applied to today's date, so once the reminder
			// date has passed this matches on every run whose alarm falls at that minute.
			if (time == alarmTime) {
				// This runs only after computeReminderDate parsed lastDate, so it is
				// non-null here. The first eight characters are its yyyyMMdd part.
				val lastDate = event.lastDate!!.substring(0, 8)
				val daysAgo = AppUtils.daysBetweenStrings(lastDate, null)
				showNotification(daysAgo)
			}
		}
		return
	}

	/**
	 * Check whether a notification should be shown for the currently loaded event
	 */
	private fun checkEvent() {
		// When intervalReminderDays is zero neither branch runs and no notification is posted.
		if (event.intervalReminderDays > 0) {
			notifyOnceReminder()
		}

		if (event.intervalReminderDays < 0) {
			notifyIfTimeReached()
		}
		return
	}

	/**
	 * Load stored reminder time from shared prefs
	 */
	private fun loadAlarmTime() {
		val prefValue = prefs.getString("PREF_INTERVAL_ALARM", null)
		alarmTime = AppUtils.parseDate(prefValue, dateFormatYmdHm)

		// An alarm time that still lies in the future is treated as unset
		if (alarmTime != null && isAlarmInFuture()) {
			alarmTime = null
		}
		return
	}

	/**
	 * Build content intent to open event dashboard on notification tap
	 *
	 * @return pending intent to open event dashboard
	 */
	private fun buildContentIntent(): PendingIntent {
		val openIntent = Intent(context, MainActivity::class.java)
		openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
		openIntent.putExtra("OPEN_EVENT_DASHBOARD", true)

		// Flag to indicate the notification should be cancelled
		// once we open the app
		openIntent.putExtra("CANCEL_NOTIFICATION", true)

		openIntent.putExtra("EVENT_ID", event.id)
		openIntent.putExtra("EVENT_NAME", event.name)
		openIntent.putExtra("EVENT_COLOR_INDEX", event.colorIndex)

		// Using the event id as request code keeps one PendingIntent per event.
		// FLAG_UPDATE_CURRENT replaces its extras with this event's values.
		return PendingIntent.getActivity(
			context, event.id, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)
	}

	/**
	 * Compute the reminder date/time for an event
	 *
	 * @return date/time
	 */
	private fun computeReminderDate(): Date? {
		// Get last date for event
		val lastDate = event.lastDate
		val parsedDate = AppUtils.parseDate(lastDate, dateFormatYmd)

		if (parsedDate == null) {
			return null
		}

		// Add the absolute number of days
		calendar.time = parsedDate
		// The magnitude of intervalReminderDays is added whatever its sign, so -3 and 3 both put the
		// reminder three days after the last occurrence.
		calendar.add(Calendar.DATE, abs(event.intervalReminderDays))

		// Set reminder time of day
		val reminderTimeOfDay = LocalTime.parse(event.intervalReminderTime, DateFormats.time24)
		calendar.set(Calendar.HOUR_OF_DAY, reminderTimeOfDay.hour)
		calendar.set(Calendar.MINUTE, reminderTimeOfDay.minute)
		calendar.set(Calendar.SECOND, 0)
		calendar.set(Calendar.MILLISECOND, 0)

		return calendar.time
	}

	private fun describeDaysAgo(days: Int): String {
		return context.getString(R.string.last_occurrence) + ": " + context.resources.getQuantityString(R.plurals.days_ago_plurals, days, days)
	}

	/**
	 * Initialize the notifier's state (helper for [checkReminders])
	 */
	private fun initState() {
		prefs = PreferenceManager.getDefaultSharedPreferences(context)

		calendar = Calendar.getInstance()
		// Taken once per run, so every event is compared against the same instant.
		currentDate = calendar.time
		dateFormatYmd = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
		dateFormatYmdHm = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
		alarmTime = null

		contentResolver = context.contentResolver
		event = EventData()
	}

	private fun isAlarmInFuture(): Boolean {
		return alarmTime!!.compareTo(currentDate) > 0
	}

	/**
	 * Helper for [checkReminders] to reschedule alarms
	 */
	private fun rescheduleAlarms() {
		scheduleIntervalReminder(context)
		return
	}

	/**
	 * Create and display a notification for the event that's currently loaded
	 */
	private fun showNotification(daysAgo: Int) {
		val builder = NotificationCompat.Builder(context, "00003000")
		.setCategory(NotificationCompat.CATEGORY_REMINDER)
		.setSmallIcon(R.drawable.notification_icon)
		.setContentTitle(event.name)
		.setContentText(describeDaysAgo(daysAgo))
		.setDefaults(NotificationCompat.DEFAULT_ALL)
		.setPriority(NotificationCompat.PRIORITY_DEFAULT)
		.setGroup("app.periodically.NOTIFICATION_GROUP_MAIN")

		val contentIntent = buildContentIntent()
		builder.setContentIntent(contentIntent)
		builder.addAction(R.drawable.action_chart, context.resources.getString(R.string.view_details_infinitive), contentIntent)

		// Posting under the event id replaces any earlier notification for the same event instead
		// of stacking a new one.
		notificationManager.notify(event.id, builder.build())
	}

	/**
	 * Check alarms for _all_ events and reschedule the alarm
	 */
	fun checkReminders() {
		// Fail fast if notifications can't be shown
		if (!canShowNotifications()) {
			// Schedule another check and don't post a notification
			rescheduleAlarms()
			return
		}

		// This must run before loadAlarmTime, which reads the lateinit prefs, formatter and
		// current date set here.
		initState()
		loadAlarmTime()

		if (alarmTime == null) {
			// No valid alarm time, nothing to check
			rescheduleAlarms()
			return
		}

		queryDueEvents()

		// Schedule the next check
		rescheduleAlarms()
		return
	}
}
