/*
 * Drives MainActivity end to end under Robolectric. Each test resets the database and preferences
 * through Screens, seeds events with CoreTestData helpers, and launches the activity. It then acts
 * on views, menus and dialogs as a user would, and checks the visible rows, shown fragments,
 * stored preferences or database rows. List rows are read from the RecyclerView's laid-out
 * children, so checks that depend on loaded data use waitFor to run the main looper until the list
 * catches up. Launching again is how a test checks that a choice survives a new start.
 */
package app.periodically.main

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.billing.PurchaseFragment
import app.onboarding.StartFragment
import app.periodically.R
import app.periodically.database.MyContentProvider
import app.periodically.events2.ArchiveListFragment
import app.periodically.events2.ColorPickerDialogFragment
import app.periodically.events2.CoreTestData.addCorrelation
import app.periodically.events2.CoreTestData.count
import app.periodically.events2.CoreTestData.day
import app.periodically.events2.CoreTestData.historyDates
import app.periodically.events2.CoreTestData.insertEvent
import app.periodically.events2.CorrelationsDialog
import app.periodically.events2.DeleteEventDialog
import app.periodically.events2.EventDetailFragment
import app.periodically.events2.EventListFragment
import app.periodically.events2.SearchSheetDialog
import app.periodically.main.Screens.click
import app.periodically.main.Screens.idle
import app.periodically.main.Screens.inDialog
import app.periodically.main.Screens.launch
import app.periodically.main.Screens.menu
import app.periodically.main.Screens.rows
import app.periodically.main.Screens.shown
import app.periodically.main.Screens.waitFor
import app.periodically.reminder.IntervalReminderDialog
import app.periodically.reminder.LatenessReminderDialog
import app.periodically.reminder.PredictionReminderDialog
import app.periodically.util.SortByDialogFragment
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The ids of the event list and its toolbar, used by most tests.
     */
    private val list = R.id.event_list_recycler_view
    private val toolbar = R.id.event_list_toolbar

    /**
     * Names shown in a list's rows; the archive test passes its own list id.
     */
    private fun MainActivity.names(listId: Int = list) = rows(listId, R.id.event_item_name)

    /**
     * The id of the event the dashboard shows, read from the arguments of the fragment tagged
     * DashboardFragment, or null when none is shown.
     */
    private fun MainActivity.dashboardEventId(): Int? =
        supportFragmentManager.findFragmentByTag("DashboardFragment")?.let { (it as EventDetailFragment).requireArguments().getInt("EVENT_ID") }

    /**
     * Types into the shown search sheet and presses OK; the sheet must already be open or the !!
     * fails.
     */
    private fun MainActivity.search(text: String) {
        val sheet = shown<SearchSheetDialog>()!!
        sheet.requireView().findViewById<TextView>(R.id.search).text = text
        sheet.requireView().findViewById<TextView>(R.id.ok_button).performClick()
        idle()
    }

    @Test
    fun onboardingStepsAndSkipEndOnTheListOnce() {
        Screens.reset(onboarded = false)
        // With onboarding not completed, the activity opens on StartFragment, and each continue
        // button moves one step on.
        var activity = launch()
        assertNotNull(activity.shown<StartFragment>())
        activity.click(R.id.onboarding_start_ok)
        activity.click(R.id.onboarding_track_continue)
        activity.click(R.id.onboarding_predictions_continue)
        activity.click(R.id.onboarding_statistics_continue)
        // An unpaid app ends on the purchase screen; leaving it completes onboarding.
        val purchaseToolbar = activity.findViewById<ViewGroup>(R.id.purchase_toolbar)
        (0 until purchaseToolbar.childCount).map { purchaseToolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idle()
        assertNotNull(activity.shown<EventListFragment>())
        // A second launch also opens on the list, so completion was stored.
        assertNotNull(launch().shown<EventListFragment>())

        // Clearing the flag restarts onboarding, this time to check the skip button.
        Screens.prefs.edit().putBoolean("PREF_ONBOARDING_COMPLETED", false).commit()
        activity = launch()
        activity.click(R.id.onboarding_start_skip)
        assertNotNull(activity.shown<EventListFragment>())
        // Skipping also marks onboarding completed.
        assertNull(launch().shown<StartFragment>())
    }

    /** A new start of the app's process: the application's onCreate, as the system runs it, then MainActivity. */
    private fun startApp(): MainActivity {
        // Running the application's onCreate again lets the start-up code see the version code
        // stored just before.
        RuntimeEnvironment.getApplication().onCreate()
        return launch()
    }

    @Test
    fun aStartInANewVersionShowsTheUpdatedCardUntilItIsClosed() {
        val card = R.id.event_list_update_card
        Screens.reset()
        // The test's process started as a first install's: it stored its version only.
        assertFalse(launch().findViewById<View>(card).isShown)
        // The manifest's versionCode is 1: version 0 was stored by the start before the update.
        Screens.prefs.edit().putLong("PREF_VERSION_CODE", 0).commit()
        // A stored version below the manifest's makes the list show the update card.
        val activity = startApp()
        assertTrue(activity.findViewById<View>(card).isShown)
        activity.click(R.id.event_list_update_close)
        assertFalse(activity.findViewById<View>(card).isShown)
        // Once closed, the card stays hidden on the next start too.
        assertFalse(startApp().findViewById<View>(card).isShown)
    }

    @Test
    fun theListShowsUnarchivedEventsOpensDashboardsAndRecordsToday() {
        Screens.reset()
        var activity = launch()
        // An empty database shows the empty view once the list has loaded.
        waitFor { activity.findViewById<TextView>(R.id.event_list_empty_view).isShown }

        val swim = insertEvent("Swim", last = day(-3))
        // Archived events never appear in this list.
        insertEvent("Old", archived = 1)
        val bike = insertEvent("Bike", last = day(-1))
        activity = launch()
        waitFor { activity.names() == listOf("Bike", "Swim") }
        val list = activity.findViewById<RecyclerView>(list)
        // Tapping the icon of Swim's row records today for Swim.
        list.getChildAt(1).findViewById<View>(R.id.event_item_icon).performClick()
        // Only today's entry is checked, so Swim's other history does not matter.
        assertEquals(listOf(day(0)), historyDates(swim).filter { it == day(0) })
        // Tapping a row itself opens that event's dashboard.
        list.getChildAt(0).performClick()
        waitFor { activity.dashboardEventId() == bike }
    }

    @Test
    fun searchFiltersTheListShowsNoResultsAndClears() {
        Screens.reset()
        listOf("Swimming", "Running", "Bike").forEach { insertEvent(it) }
        val activity = launch()
        waitFor { activity.names().size == 3 }
        activity.menu(toolbar, R.id.action_search)
        // The search matches regardless of case, so "run" finds Running.
        activity.search("run")
        waitFor { activity.names() == listOf("Running") }
        // Clearing the search brings all three rows back.
        activity.menu(toolbar, R.id.action_clear_search)
        waitFor { activity.names().size == 3 }
        activity.menu(toolbar, R.id.action_search)
        activity.search("zzz")
        waitFor { activity.findViewById<TextView>(R.id.event_search_no_results_text).isShown }
        // With no match, the screen shows a message that quotes the search text.
        assertEquals("No results found for 'zzz'", activity.findViewById<TextView>(R.id.event_search_no_results_text).text.toString())
    }

    @Test
    fun sortingByLastOccurrenceChangesTheOrder() {
        Screens.reset()
        insertEvent("Alpha", last = day(-1))
        insertEvent("Beta", last = day(-5))
        val activity = launch()
        waitFor { activity.names() == listOf("Alpha", "Beta") }
        activity.menu(toolbar, R.id.action_sort)
        // The sort dialog is an AlertDialog whose list holds the sort choices.
        val dialog = activity.shown<SortByDialogFragment>()!!.dialog as AlertDialog
        // Item 1 sorts by last occurrence, which is stored as mode 3 and puts the oldest last date
        // first, so Beta moves ahead of Alpha.
        dialog.listView.performItemClick(null, 1, 0)
        waitFor { activity.names() == listOf("Beta", "Alpha") }
        assertEquals(3, Screens.prefs.getInt("PREF_SORT_MODE", 0))
    }

    @Test
    fun thePremiumArchiveShowsArchivedEventsSearchesAndOpensDashboards() {
        // Premium is on, and menu() asserts that the archive item is visible before selecting it.
        Screens.reset(premium = true)
        insertEvent("Current")
        val old = insertEvent("Old", archived = 1)
        insertEvent("Older", archived = 1)
        val activity = launch()
        activity.menu(toolbar, R.id.action_see_archive)
        assertNotNull(activity.shown<ArchiveListFragment>())
        val archive = R.id.archive_list_recycler_view
        // The archive lists only archived events.
        waitFor { activity.names(archive) == listOf("Old", "Older") }
        activity.menu(R.id.archive_list_toolbar, R.id.action_search)
        activity.search("older")
        waitFor { activity.names(archive) == listOf("Older") }
        activity.menu(R.id.archive_list_toolbar, R.id.action_clear_search)
        waitFor { activity.names(archive).size == 2 }
        // Tapping the first archive row opens the dashboard of Old.
        activity.findViewById<RecyclerView>(archive).getChildAt(0).performClick()
        waitFor { activity.dashboardEventId() == old }
    }

    @Test
    fun theCorrelationsDialogListsCorrelatedEvents() {
        Screens.reset(premium = true)
        val a = insertEvent("Coffee")
        val b = insertEvent("Headache")
        insertEvent("Walk")
        // Only Coffee and Headache are correlated; Walk has no correlation and must not appear in
        // the message.
        addCorrelation(a, b, 1)
        val activity = launch()
        activity.menu(toolbar, R.id.action_correlations)
        val dialog = activity.shown<CorrelationsDialog>()!!.dialog!!
        val message = dialog.findViewById<TextView>(R.id.correlations_dialog_message).text.toString()
        // The message is passed to assertTrue so a failure shows it.
        assertTrue(message, message.contains("Coffee") && message.contains("Headache") && !message.contains("Walk"))
    }

    @Test
    fun aNotificationIntentOpensTheDashboardAndCancelsTheNotification() {
        Screens.reset()
        val id = insertEvent("Swim")
        val context = RuntimeEnvironment.getApplication()
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posts a notification under the event id before the activity starts.
        notifications.notify(id, Notification.Builder(context, "x").setSmallIcon(R.drawable.action_reset).build())
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("OPEN_EVENT_DASHBOARD", true).putExtra("CANCEL_NOTIFICATION", true)
            .putExtra("EVENT_ID", id).putExtra("EVENT_NAME", "Swim")
        // The extras ask the activity to open the dashboard for EVENT_ID and to cancel its
        // notification.
        val activity = launch(intent)
        assertEquals(id, activity.dashboardEventId())
        // No notification remains after launch.
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        // The OPEN_EVENT_DASHBOARD extra reads false on the activity's intent after launch.
        assertFalse(activity.intent.getBooleanExtra("OPEN_EVENT_DASHBOARD", false))
    }

    @Test
    fun anAddedEventWithColourAndRemindersIsInTheListAndEmptyOrTakenNamesAreRefused() {
        Screens.reset()
        insertEvent("Swim")
        val activity = launch()
        // The floating action button opens the edit screen for a new event.
        activity.click(R.id.event_list_fab)
        val edit = R.id.event_edit_toolbar
        val name = activity.findViewById<TextView>(R.id.edit_event_name)
        val nameLayout = activity.findViewById<TextInputLayout>(R.id.edit_event_input_layout)
        // Saving with an empty name sets an error on the name field, and nothing is saved.
        activity.menu(edit, R.id.action_save)
        assertEquals("Please enter a name.", nameLayout.error)
        name.text = "swim"
        // The name check ignores case, so "swim" is refused because Swim exists.
        activity.menu(edit, R.id.action_save)
        assertEquals("An event with this name already exists.", nameLayout.error)

        name.text = "Run"
        activity.click(R.id.edit_event_color_card)
        // Choosing color_07 stores color index 7.
        activity.inDialog<ColorPickerDialogFragment>(R.id.color_07)
        activity.click(R.id.edit_event_prediction_reminder_card)
        // Each reminder card opens its dialog. The setUp block moves the slider, then button1, the
        // positive button, is pressed.
        activity.inDialog<PredictionReminderDialog>(android.R.id.button1) { it.findViewById<Slider>(R.id.prediction_reminder_dialog_days_slider).value = 2f }
        activity.click(R.id.edit_event_lateness_reminder_card)
        activity.inDialog<LatenessReminderDialog>(android.R.id.button1) { it.findViewById<Slider>(R.id.lateness_reminder_dialog_days_slider).value = 3f }
        activity.click(R.id.edit_event_interval_reminder_card)
        activity.inDialog<IntervalReminderDialog>(android.R.id.button1) {
            it.findViewById<View>(R.id.interval_reminder_dialog_radio_every_day).performClick()
            it.findViewById<TextView>(R.id.interval_reminder_dialog_interval_edit_text).text = "4"
        }
        activity.menu(edit, R.id.action_save)
        // The new event joins the list next to Swim.
        waitFor { activity.names() == listOf("Run", "Swim") }
        // The values are read back from the events table. The interval reminder set to every day
        // with 4 is stored as -4.
        val columns = arrayOf("events_color_index", "events_prediction_reminder_days", "events_lateness_reminder_days", "events_interval_reminder_days")
        activity.contentResolver.query(MyContentProvider.eventsUri, columns, "events_name = 'Run'", null, null)!!.use {
            it.moveToFirst()
            // Slider position 0 is "no reminder": positions 2 and 3 are 1 and 2 days.
            assertEquals(listOf(7, 1, 2, -4), List(4) { i -> it.getInt(i) })
        }
    }

    @Test
    fun anEventIsEditedFromItsDashboardAndDeletedFromTheEditScreen() {
        Screens.reset()
        insertEvent("Bike")
        // Swim starts with color 1, so the edit can be seen to change it to 4.
        val swim = insertEvent("Swim", color = 1)
        val activity = launch()
        waitFor { activity.names() == listOf("Bike", "Swim") }
        activity.findViewById<RecyclerView>(list).getChildAt(1).performClick()
        waitFor { activity.dashboardEventId() == swim }
        // Edit from the dashboard opens the edit screen filled with the event's current name.
        activity.menu(R.id.dashboard_toolbar, R.id.action_edit)
        val name = activity.findViewById<TextView>(R.id.edit_event_name)
        assertEquals("Swim", name.text.toString())
        name.text = "Swimming"
        activity.click(R.id.edit_event_color_card)
        activity.inDialog<ColorPickerDialogFragment>(R.id.color_04)
        activity.click(R.id.edit_event_prediction_reminder_card)
        // Slider position 3 saves 2 days, as in the add test.
        activity.inDialog<PredictionReminderDialog>(android.R.id.button1) { it.findViewById<Slider>(R.id.prediction_reminder_dialog_days_slider).value = 3f }
        activity.menu(R.id.event_edit_toolbar, R.id.action_save)
        val columns = arrayOf("events_name", "events_color_index", "events_prediction_reminder_days")
        activity.contentResolver.query(MyContentProvider.eventsUri, columns, "_id = $swim", null, null)!!.use {
            it.moveToFirst()
            // getString returns the integer columns as text, hence "4" and "2".
            assertEquals(listOf("Swimming", "4", "2"), List(3) { i -> it.getString(i) })
        }

        // The dashboard gives way to the edit screen, so saving returns to the list.
        waitFor { activity.names() == listOf("Bike", "Swimming") }
        activity.findViewById<RecyclerView>(list).getChildAt(1).performClick()
        waitFor { activity.dashboardEventId() == swim }
        activity.menu(R.id.dashboard_toolbar, R.id.action_edit)
        // Delete on the edit screen asks for confirmation, and pressing the dialog's positive
        // button removes the row.
        activity.menu(R.id.event_edit_toolbar, R.id.action_delete)
        activity.inDialog<DeleteEventDialog>(android.R.id.button1)
        assertEquals(0, count(MyContentProvider.eventsUri, "_id = $swim"))
        // After deletion the list shows only Bike.
        waitFor { activity.names() == listOf("Bike") }
    }
}
