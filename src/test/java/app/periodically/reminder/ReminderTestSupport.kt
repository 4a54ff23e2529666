/*
 * Helpers shared by the reminder and settings tests. reset prepares the environment. insertEvent
 * and eventNames reach the events table only through the content provider. deliver waits until a
 * broadcast and the background work it queued have both run. day and moment turn offsets from
 * today into the compact date strings the events store and the epoch milliseconds that alarms
 * carry, so every expectation stays relative to the run date. alarmFor and postedTexts read back,
 * through Robolectric's shadows, what the app scheduled and posted.
 */
package app.periodically.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.content.ContentValues
import android.os.AsyncTask
import android.os.Looper
import app.periodically.database.MyContentProvider
import app.periodically.resetDatabase
import app.periodically.util.DateFormats
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Events written straight through the provider, and the broadcasts' background work waited for. */
object ReminderTestSupport {
    /**
     * A getter, so each call returns the application of the test currently running.
     */
    val context: Application get() = RuntimeEnvironment.getApplication()

    /** A new database, AsyncTasks run at once, and the app may post notifications. */
    fun reset() {
        resetDatabase()
        // With this executor, each paused AsyncTask runs on the calling thread as soon as it is
        // executed.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * day(-1) is yesterday in DateFormats.compactDate, the form the tests put into the events'
     * date columns.
     */
    fun day(offset: Long): String = LocalDate.now().plusDays(offset).format(DateFormats.compactDate)

    /**
     * Uses the system default zone, so moment(1, 9, 30) is tomorrow at 09:30 local time.
     */
    fun moment(offset: Long, hour: Int, minute: Int): Long =
        LocalDate.now().plusDays(offset).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    fun insertEvent(
        name: String, color: Int = 0, last: String = "", prediction: String = "", archived: Int = 0,
        predictionDays: Int = -1, latenessDays: Int = -1, intervalDays: Int = 0, time: String = "0000"
    ): Int {
        // All three reminder time columns get the same time. With the defaults (-1, -1, 0) an
        // event sets no reminder alarm, as the boot test's Never event shows.
        val values = ContentValues().apply {
            put("events_name", name)
            put("events_color_index", color)
            put("events_last_date", last)
            put("events_prediction_date", prediction)
            put("events_prediction_reminder_days", predictionDays)
            put("events_prediction_reminder_time", time)
            put("events_lateness_reminder_days", latenessDays)
            put("events_lateness_reminder_time", time)
            put("events_interval_reminder_days", intervalDays)
            put("events_interval_reminder_time", time)
            put("events_archived", archived)
        }
        // The provider returns the new row's URI, and its last segment is parsed as the event id.
        // A null URI fails here.
        return context.contentResolver.insert(MyContentProvider.eventsUri, values)!!.lastPathSegment!!.toInt()
    }

    /** The names of all events, in name order. */
    fun eventNames(): List<String> = context.contentResolver.query(MyContentProvider.eventsUri, arrayOf("events_name"), null, null, "events_name")!!
        .use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }

    /** Runs the main looper, then waits until the serial executor that ReceiverHelper uses is idle. */
    fun deliver() {
        // The first idle runs the broadcast's onReceive, which may queue work on the serial
        // executor.
        shadowOf(Looper.getMainLooper()).idle()
        val latch = CountDownLatch(1)
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
        // task queued before it. The check fails the test if that takes longer than ten seconds.
        AsyncTask.SERIAL_EXECUTOR.execute { latch.countDown() }
        check(latch.await(10, TimeUnit.SECONDS))
        // Idled again so main-thread callbacks posted by that background work also run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun alarmFor(receiver: Class<*>): ScheduledAlarm? =
        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .singleOrNull { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    /** The posted notifications' titles and texts. */
    fun postedTexts(): Map<String?, String> =
        shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            .associate { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
}
