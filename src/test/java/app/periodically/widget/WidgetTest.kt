/*
 * Tests the home-screen widget through its RemoteViews. Rows are read by building
 * WidgetRemoteViewsService's factory directly. Clicks are replayed as a launcher would: the list's
 * template PendingIntent is sent with the fill-in intent that a row sets, which is dug out of the
 * row by reflection. The tests cover ordering and both styles, the icon and row clicks, and the
 * midnight alarm that lasts as long as a widget does. reset() starts each test, and deliver() runs
 * the broadcasts that sends and alarms leave queued.
 */
package app.periodically.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.periodically.R
import app.periodically.main.MainActivity
import app.periodically.reminder.ReminderTestSupport.alarmFor
import app.periodically.reminder.ReminderTestSupport.context
import app.periodically.reminder.ReminderTestSupport.day
import app.periodically.reminder.ReminderTestSupport.deliver
import app.periodically.reminder.ReminderTestSupport.insertEvent
import app.periodically.reminder.ReminderTestSupport.moment
import app.periodically.reminder.ReminderTestSupport.reset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * This is a getter, so each use fetches the shadow for the current context afresh.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    /** The rows that the widget's service hands out, with their factory closed again. */
    private fun <T> rows(read: (RemoteViews) -> T): List<T> {
        val factory = Robolectric.setupService(WidgetRemoteViewsService::class.java).onGetViewFactory(Intent())
        // The data is loaded before count is read, in the order a launcher uses. onDestroy then
        // closes the factory, so every call starts fresh.
        factory.onDataSetChanged()
        return List(factory.count) { read(factory.getViewAt(it)!!) }.also { factory.onDestroy() }
    }

    /** Name, day count and icon that a row shows, from the text variants that are visible. */
    private fun shown(row: RemoteViews): Triple<String, String, Int> {
        // apply() inflates the row into real views, so visibility and drawables can be checked.
        val view = row.apply(context, FrameLayout(context))
        // Each text has 15 variants, suffixed _00 to _14, for example widget_item_name_03.
        // single() requires that exactly one of them is visible.
        fun visibleText(prefix: String) = (0..14).map {
            view.findViewById<TextView>(context.resources.getIdentifier("%s_%02d".format(prefix, it), "id", context.packageName))
        }.single { it.visibility == View.VISIBLE }.text.toString()
        val icon = shadowOf(view.findViewById<ImageView>(R.id.widget_item_icon).drawable).createdFromResId
        return Triple(visibleText("widget_item_name"), visibleText("widget_item_days_ago"), icon)
    }

    /**
     * Walks up the superclasses, because the field may be declared on a parent class.
     * firstNotNullOf throws if no class declares it.
     */
    private fun Any.field(name: String): Any? = generateSequence<Class<*>>(javaClass) { it.superclass }
        .firstNotNullOf { type -> type.declaredFields.firstOrNull { it.name == name } }
        .apply { isAccessible = true }.get(this)

    /** The fill-in intent that a row sets on one of its views, as the launcher reads it on a click. */
    private fun fillInIntent(row: RemoteViews, viewId: Int): Intent {
        // Keeps the one click action bound to viewId. single() fails if the row sets none or
        // several for that view.
        val click = (row.field("mActions") as List<*>)
            .single { it!!.javaClass.simpleName == "SetOnClickResponse" && it.field("mViewId") == viewId }!!
        return click.field("mResponse")!!.field("mFillIntent") as Intent
    }

    @Test
    fun listsTheActiveEventsInTheChosenOrderInBothStyles() {
        reset()
        insertEvent("Alpha", color = 1, last = day(0), prediction = day(3))
        insertEvent("Beta", color = 3, last = day(-4), prediction = day(-1))
        insertEvent("Gamma", color = 5)
        insertEvent("Archived", last = day(-9), archived = 1)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Under this stored sort order, Beta, predicted yesterday, comes first with the warning
        // icon. Alpha, done today, comes next. Gamma, with no history, comes last. The archived
        // event is left out.
        prefs.edit().putInt("PREF_SORT_MODE", 3).commit()

        assertEquals(
            listOf(
                Triple("Beta", "4 DAYS AGO", R.drawable.action_warning),
                Triple("Alpha", "DONE TODAY", R.drawable.action_checkmark),
                Triple("Gamma", "NO OCCURRENCES", R.drawable.action_reset)
            ),
            rows(::shown)
        )
        prefs.edit().putInt("PREF_WIDGET_STYLE", 1).commit()
        // In the compact style the day texts are bare numbers, and an event with no occurrences
        // shows an empty text.
        assertEquals(listOf("4", "0", ""), rows { shown(it).second })
    }

    @Test
    fun iconClickRecordsTodayAndRowClickOpensTheDashboard() {
        reset()
        val walk = insertEvent("Walk", color = 2, last = day(-3))
        // Creating the widget runs the provider, which leaves the click template as the list
        // view's tag.
        val widgetId = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_container)
        val template = widgets.getViewFor(widgetId).findViewById<ListView>(R.id.widget_list_view).tag as PendingIntent
        val row = rows { it }.single()

        // The icon's fill-in records an occurrence for today, so after delivery the row reads
        // "DONE TODAY".
        template.send(context, 0, fillInIntent(row, R.id.widget_item_icon))
        deliver()
        assertEquals("DONE TODAY", rows { shown(it).second }.single())

        // The background's fill-in must instead open MainActivity on the event's dashboard,
        // carrying its id, name and color index.
        template.send(context, 0, fillInIntent(row, R.id.widget_item_background))
        deliver()
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("OPEN_EVENT_DASHBOARD", false))
        assertEquals(walk, opened.getIntExtra("EVENT_ID", 0))
        assertEquals("Walk", opened.getStringExtra("EVENT_NAME"))
        assertEquals(2, opened.getIntExtra("EVENT_COLOR_INDEX", 0))
    }

    @Test
    fun midnightAlarmIsArmedAgainUntilTheLastWidgetGoes() {
        reset()
        widgets.createWidget(WidgetProvider::class.java, R.layout.widget_container)
        val alarm = alarmFor(WidgetAlarmReceiver::class.java)!!
        // The alarm must fall within 0 to 999 ms after moment(1, 0, 0).
        assertTrue(alarm.triggerAtMs - moment(1, 0, 0) in 0..999)

        shadowOf(context.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        deliver()
        // When the alarm fires, it is armed again for the same moment, because the test clock has
        // not moved.
        assertTrue(alarmFor(WidgetAlarmReceiver::class.java)!!.triggerAtMs - moment(1, 0, 0) in 0..999)

        // ACTION_APPWIDGET_DISABLED is what the system sends when the last widget goes, and it
        // must cancel the alarm.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(context, WidgetProvider::class.java))
        deliver()
        assertNull(alarmFor(WidgetAlarmReceiver::class.java))
    }
}
