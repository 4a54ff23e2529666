/*
 * Checks the three reminder kinds end to end. Events are inserted through the provider, and the
 * alarm's saved day and time go into preferences. The receiver is triggered by firing the
 * scheduled alarm or by a direct broadcast, and deliver waits for its work. Each test then reads
 * the posted notification texts and the next alarm the receiver set. The saved PREF_*_ALARM value
 * is today's date plus "0000", because a delivery earlier than the saved alarm posts nothing, as
 * the early-delivery test shows.
 */
package app.periodically.reminder

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.preference.PreferenceManager
import app.periodically.events2.EventItem
import app.periodically.events2.UpdateEventTask
import app.periodically.main.MainActivity
import app.periodically.receivers.IntervalReminderReceiver
import app.periodically.receivers.LatenessReminderReceiver
import app.periodically.receivers.PredictionReminderReceiver
import app.periodically.reminder.ReminderTestSupport.alarmFor
import app.periodically.reminder.ReminderTestSupport.context
import app.periodically.reminder.ReminderTestSupport.day
import app.periodically.reminder.ReminderTestSupport.deliver
import app.periodically.reminder.ReminderTestSupport.insertEvent
import app.periodically.reminder.ReminderTestSupport.moment
import app.periodically.reminder.ReminderTestSupport.postedTexts
import app.periodically.reminder.ReminderTestSupport.reset
import app.periodically.widget.WidgetAlarmReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    /**
     * Getters, so each access goes through the current test's application.
     */
    private val notificationManager get() = context.getSystemService(NotificationManager::class.java)
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)

    /** The notification's tap opens MainActivity on the event's dashboard. */
    private fun assertOpensDashboard(eventId: Int) {
        // The notification is looked up by the event id, so each event gets its own notification.
        // Its content intent is unwrapped to reach the saved Intent.
        val tap = shadowOf(shadowOf(notificationManager).getNotification(eventId).contentIntent)
        assertTrue(tap.isActivity)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
        assertTrue(tap.savedIntent.getBooleanExtra("OPEN_EVENT_DASHBOARD", false))
        assertEquals(eventId, tap.savedIntent.getIntExtra("EVENT_ID", 0))
    }

    @Test
    fun predictionReminderIsSetAndPostsTheDaysToThePrediction() {
        reset()
        // The prediction is 3 days ahead with a reminder 2 days before at 09:30, which gives
        // tomorrow at 09:30, that is moment(1, 9, 30).
        val dentist = insertEvent("Dentist", last = day(-30), prediction = day(3))
        // Saved with a reminder two days before the prediction at 09:30, as the edit screen does.
        UpdateEventTask(context, EventItem().apply {
            id = dentist; name = "Dentist"; predictionReminderDays = 2; predictionReminderTime = "0930"
            latenessReminderDays = -1; latenessReminderTime = "0000"; intervalReminderTime = "0000"
        }).execute()
        val alarm = alarmFor(PredictionReminderReceiver::class.java)!!
        assertEquals(moment(1, 9, 30), alarm.triggerAtMs)

        // The alarm that fires was set for today at 00:00, when these three reminders are due.
        val today = insertEvent("Party", prediction = day(0), predictionDays = 0)
        // All three are due today. Party's prediction is today with 0 days before, Haircut's is
        // tomorrow with 1, and Rent's is in 3 days with 3.
        insertEvent("Haircut", prediction = day(1), predictionDays = 1)
        insertEvent("Rent", prediction = day(3), predictionDays = 3)
        prefs.edit().putString("PREF_PREDICTION_ALARM", day(0) + "0000").commit()
        // Firing the shadow alarm sends its PendingIntent, as the system would at the trigger
        // time.
        shadowOf(context.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        deliver()

        assertEquals(
            mapOf("Party" to "Prediction: Today", "Haircut" to "Prediction: Tomorrow", "Rent" to "Prediction: In 3 days"),
            postedTexts()
        )
        assertOpensDashboard(today)
        // After posting, the next alarm is again Dentist's tomorrow at 09:30, the earliest
        // reminder still ahead.
        assertEquals(moment(1, 9, 30), alarmFor(PredictionReminderReceiver::class.java)!!.triggerAtMs)
    }

    @Test
    fun latenessReminderComesOnceNDaysLateOrDailyAfterThePrediction() {
        reset()
        // A positive lateness count is a single reminder: the prediction was 2 days ago with 2, so
        // it is due today.
        insertEvent("Once", prediction = day(-2), latenessDays = 2)
        // A negative count is a daily reminder. Here the prediction was 5 days ago, so the text
        // counts 5 days late.
        val daily = insertEvent("Daily", prediction = day(-5), latenessDays = -2)
        prefs.edit().putString("PREF_LATENESS_ALARM", day(0) + "0000").commit()
        context.sendBroadcast(Intent(context, LatenessReminderReceiver::class.java))
        deliver()

        assertEquals(mapOf("Once" to "Warning: 2 days late", "Daily" to "Warning: 5 days late"), postedTexts())
        assertOpensDashboard(daily)
        // Only the daily one comes again, tomorrow at the same time.
        assertEquals(moment(1, 0, 0), alarmFor(LatenessReminderReceiver::class.java)!!.triggerAtMs)
    }

    @Test
    fun intervalReminderComesNDaysAfterTheLastOccurrenceOnceOrDaily() {
        reset()
        // A positive interval count is a single reminder: the last occurrence was 3 days ago with
        // 3, so it is due today.
        val once = insertEvent("Once", last = day(-3), intervalDays = 3)
        // A negative count is a daily reminder. Six days since the last occurrence is past the 4
        // days it names.
        insertEvent("Daily", last = day(-6), intervalDays = -4)
        // Only one day since the last occurrence, so it is not due and posts nothing.
        insertEvent("Not yet", last = day(-1), intervalDays = 3)
        prefs.edit().putString("PREF_INTERVAL_ALARM", day(0) + "0000").commit()
        context.sendBroadcast(Intent(context, IntervalReminderReceiver::class.java))
        deliver()

        assertEquals(
            mapOf("Once" to "Last occurrence: 3 days ago", "Daily" to "Last occurrence: 6 days ago"),
            postedTexts()
        )
        assertOpensDashboard(once)
        // The next alarm is tomorrow at 00:00, from the daily reminder. Not yet's reminder would
        // only come two days from now.
        assertEquals(moment(1, 0, 0), alarmFor(IntervalReminderReceiver::class.java)!!.triggerAtMs)
    }

    @Test
    fun bootSetsEveryReminderAlarmAgainButNotForArchivedOrNeverEvents() {
        reset()
        // Prediction: 5 days out minus 1 gives day 4 at 08:00. Lateness: prediction day 5 plus 2
        // gives day 7. Interval: last day -5 plus 10 gives day 5.
        insertEvent("Active", last = day(-5), prediction = day(5), predictionDays = 1, latenessDays = 2, intervalDays = 10, time = "0800")
        // Both would come earlier than every reminder of the active event.
        insertEvent("Archived", last = day(-5), prediction = day(2), archived = 1, predictionDays = 1, latenessDays = 1, intervalDays = 6)
        // Every reminder count is left at its default, so this event sets no alarm.
        insertEvent("Never", last = day(-5), prediction = day(2))
        // Sent as an implicit broadcast, the way the system sends it after boot.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        deliver()

        assertEquals(moment(4, 8, 0), alarmFor(PredictionReminderReceiver::class.java)!!.triggerAtMs)
        assertEquals(moment(7, 8, 0), alarmFor(LatenessReminderReceiver::class.java)!!.triggerAtMs)
        assertEquals(moment(5, 8, 0), alarmFor(IntervalReminderReceiver::class.java)!!.triggerAtMs)
    }

    @Test
    fun reminderThatCannotBeShownOrComesEarlyPostsNothingAndIsSetAgain() {
        reset()
        insertEvent("Walk", last = day(-6), intervalDays = -4)
        prefs.edit().putString("PREF_INTERVAL_ALARM", day(0) + "0000").commit()
        // With notifications disabled nothing can be posted, yet the daily reminder's next alarm
        // is still set for tomorrow.
        shadowOf(notificationManager).setNotificationsEnabled(false)
        context.sendBroadcast(Intent(context, IntervalReminderReceiver::class.java))
        deliver()
        assertTrue(postedTexts().isEmpty())
        assertEquals(moment(1, 0, 0), alarmFor(IntervalReminderReceiver::class.java)!!.triggerAtMs)

        // The alarm now saved is tomorrow's, so a delivery today is early.
        shadowOf(notificationManager).setNotificationsEnabled(true)
        context.sendBroadcast(Intent(context, IntervalReminderReceiver::class.java))
        deliver()
        assertTrue(postedTexts().isEmpty())
    }

    @Test
    fun systemBroadcastsRenameTheChannelsAndSetTheAlarmsAgain() {
        reset()
        // The locale broadcast gives the three notification channels their names again.
        context.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        deliver()
        assertEquals(
            mapOf("00001000" to "Prediction reminder", "00002000" to "Lateness reminder", "00003000" to "Interval reminder"),
            notificationManager.notificationChannels.associate { it.id to it.name.toString() }
        )

        insertEvent("Walk", last = day(-1), intervalDays = 3, time = "0800")
        // Exact alarms allowed: the interval alarm below is set with an exact window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        deliver()
        // The package-replaced broadcast also sets the widget's alarm.
        assertNotNull(alarmFor(WidgetAlarmReceiver::class.java))
        val exact = alarmFor(IntervalReminderReceiver::class.java)!!
        // The last occurrence was yesterday, and 3 days on from that is day 2 at 08:00.
        assertEquals(moment(2, 8, 0), exact.triggerAtMs)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, exact.windowLengthMs)

        // Without the exact-alarm permission the same alarm is set inexact.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        context.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED))
        deliver()
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarmFor(IntervalReminderReceiver::class.java)!!.windowLengthMs)
    }
}
