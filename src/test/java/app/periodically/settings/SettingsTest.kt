/*
 * Drives MainActivity's Settings screens under Robolectric. Each test resets shared state with
 * Screens.reset() and opens Settings from the event list toolbar. It then taps preference rows by
 * key and picks rows in the dialogs they open. Afterwards it checks stored preferences, summaries,
 * started intents and what the event list or dashboard shows. RecordingAppWidgetManager replaces
 * AppWidgetManager for the whole class so that widget refreshes can be counted. The helpers run
 * the main looper after every step, so the checks that follow see the settled screen.
 */
package app.periodically.settings

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.text.format.DateUtils
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import app.billing.PremiumDialogFragment
import app.billing.PurchaseFragment
import app.periodically.R
import app.periodically.calendar.MaterialCalendarView
import app.periodically.events2.CoreTestData.addHistory
import app.periodically.events2.CoreTestData.context
import app.periodically.events2.CoreTestData.day
import app.periodically.events2.CoreTestData.insertEvent
import app.periodically.main.MainActivity
import app.periodically.main.Screens
import app.periodically.main.Screens.click
import app.periodically.main.Screens.idle
import app.periodically.main.Screens.launch
import app.periodically.main.Screens.menu
import app.periodically.main.Screens.rows
import app.periodically.main.Screens.shown
import app.periodically.main.Screens.texts
import app.periodically.main.Screens.waitFor
import app.periodically.settings2.LanguagePreferenceDialog
import app.periodically.settings2.ListStyleDialog
import app.periodically.settings2.SupportAnnouncementDialog
import app.periodically.settings2.ThemeDialog
import app.periodically.settings2.WeekStartDialog
import app.periodically.settings2.WidgetStyleDialog
import app.periodically.util.AppUtils
import app.periodically.util.FeedbackDialog
import app.periodically.widget.WidgetProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** Records the widget refreshes that the app asks for: Robolectric's widget host draws nothing. */
@Implements(AppWidgetManager::class)
class RecordingAppWidgetManager : ShadowAppWidgetManager() {
    @Implementation
    protected fun notifyAppWidgetViewDataChanged(appWidgetIds: IntArray, viewId: Int) {
        // Only the ids are recorded. The list lives in the companion, so every shadow instance
        // adds to the same list.
        refreshed += appWidgetIds.toList()
    }

    companion object {
        /**
         * Being static, the list outlives single tests and collects from every AppWidgetManager
         * shadow, which is why refreshedBy clears it first.
         */
        private val refreshed = ArrayList<Int>()

        /**
         * A widget on the home screen, past the refresh that its provider defers by 500 ms.
         * Robolectric keeps widgets per context: the context that looks them up gets its own.
         */
        fun addWidget(on: Context = context): Int = shadowOf(AppWidgetManager.getInstance(on))
            .createWidget(WidgetProvider::class.java, R.layout.widget_container).also { idle() }

        /** The widgets that the step refreshes. */
        fun refreshedBy(step: () -> Unit): List<Int> {
            // Clearing first means refreshes from earlier steps, such as the deferred one that
            // addWidget waits out, are not counted.
            refreshed.clear()
            step()
            // A copy is returned, so later steps that add to the shared list do not change a
            // result already taken.
            return refreshed.toList()
        }
    }
}

/** The event list's Settings item and the screens and dialogs that it leads to. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAppWidgetManager::class])
class SettingsTest {
    /**
     * By default this launches a new MainActivity. Passing an existing activity reopens Settings
     * on that same instance.
     */
    private fun openSettings(activity: MainActivity = launch()) =
        activity.apply { menu(R.id.event_list_toolbar, R.id.action_settings) }

    /**
     * The two !! make a missing fragment or a wrong key throw a NullPointerException, so the test
     * fails loudly instead of checking the wrong row.
     */
    private fun MainActivity.row(key: String) = shown<PreferenceFragmentCompat>()!!.findPreference<Preference>(key)!!

    private fun MainActivity.tap(key: String) {
        // performClick runs the preference's own handling, which may open a dialog or a nested
        // screen. idle() lets that fragment work finish.
        row(key).performClick()
        idle()
    }

    private fun MainActivity.summary(key: String) = row(key).summary.toString()

    /** Picks a row of the list that the dialog of type T shows. */
    private inline fun <reified T : DialogFragment> MainActivity.choose(row: Int) {
        (shown<T>()!!.dialog as AlertDialog).listView.performItemClick(null, row, 0)
        // idle() runs the work the choice posts, such as the dialog's dismissal, a preference
        // write or an activity recreate, before the caller checks.
        idle()
    }

    /**
     * Each press is followed by idle(). For example, back(2) from the interface screen first
     * returns to Settings and then to the event list.
     */
    private fun MainActivity.back(times: Int = 1) = repeat(times) { onBackPressedDispatcher.onBackPressed(); idle() }

    /**
     * With no snackbar, the safe call gives null, and null.toString() is "null". A missing
     * snackbar therefore fails the comparison instead of throwing.
     */
    private fun MainActivity.snackbar() =
        window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString()

    /**
     * nextStartedActivity takes the intent off the shadow's queue, so each call returns the next
     * activity that was started.
     */
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity

    private fun register(component: ComponentName, filter: IntentFilter) {
        // Adding both the activity and its filter lets implicit intents that match, such as
        // ACTION_SEND, resolve to a handler instead of finding none.
        shadowOf(context.packageManager).addActivityIfNotPresent(component)
        shadowOf(context.packageManager).addIntentFilterForActivity(component, filter)
    }

    @Test
    fun themeAppliesTheChosenNightMode() {
        Screens.reset()
        // The controller is kept because controller.get() hands back whichever activity is current
        // after a recreate.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        openSettings(controller.get()).tap("PREF_INTERFACE")
        assertEquals("System default", controller.get().summary("PREF_THEME"))
        // The stored value is the row index itself: picking row 1 stores PREF_THEME 1 and gives
        // MODE_NIGHT_YES. The loop ends on row 2, so the summary returns to its starting "System
        // default".
        for ((row, mode) in listOf(1 to AppCompatDelegate.MODE_NIGHT_YES, 0 to AppCompatDelegate.MODE_NIGHT_NO,
                2 to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
            // A new night mode recreates the activity.
            val activity = controller.get()
            activity.tap("PREF_THEME")
            activity.choose<ThemeDialog>(row)
            assertEquals(row, Screens.prefs.getInt("PREF_THEME", -1))
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
        assertEquals("System default", controller.get().summary("PREF_THEME"))
    }

    @Test
    fun languageRecreatesTheScreenInTheChosenLanguage() {
        Screens.reset()
        // The controller hands on the activity that recreate() puts in the first one's place.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = openSettings(controller.get())
        activity.tap("PREF_INTERFACE")
        activity.tap("PREF_LANGUAGE")
        // Row 2 of the language list must store the tag "de".
        activity.choose<LanguagePreferenceDialog>(2)
        assertEquals("de", Screens.prefs.getString("PREF_LANGUAGE", null))
        val recreated = controller.get()
        assertTrue(recreated !== activity)
        assertEquals(Locale("de"), AppUtils.getPrimaryLocale(recreated))
        // Monday is the default week start, as the next test shows, so "Montag" proves the summary
        // comes from German resources in the recreated activity.
        assertEquals("Montag", recreated.summary("PREF_WEEK_START"))
    }

    @Test
    fun weekStartIsTheFirstDayOfTheDashboardCalendar() {
        Screens.reset()
        insertEvent("Swim")
        val activity = openSettings()
        activity.tap("PREF_INTERFACE")
        assertEquals("Monday", activity.summary("PREF_WEEK_START"))
        activity.tap("PREF_WEEK_START")
        // Row 0 of the week start dialog must be Saturday, both in the summary and as the
        // calendar's first column.
        activity.choose<WeekStartDialog>(0)
        assertEquals("Saturday", activity.summary("PREF_WEEK_START"))
        activity.back(2)
        // waitFor polls until the list has laid out its single event. Only then can its first
        // child be clicked.
        waitFor { activity.findViewById<RecyclerView>(R.id.event_list_recycler_view)?.childCount == 1 }
        activity.findViewById<RecyclerView>(R.id.event_list_recycler_view).getChildAt(0).performClick()
        waitFor { activity.findViewById<MaterialCalendarView>(R.id.dashboard_calendar_view) != null }
        // The calendar's child 1 is cast as the weekday header. Its first cell must show the
        // chosen start day in short form.
        val header = activity.findViewById<MaterialCalendarView>(R.id.dashboard_calendar_view).getChildAt(1) as ViewGroup
        assertEquals("Sat", (header.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun listAndWidgetStylesTurnCompact() {
        Screens.reset()
        // A last occurrence 4 days back reads "4 DAYS AGO" in the default list style and just "4"
        // in the compact style.
        insertEvent("Swim", last = day(-4))
        val activity = launch()
        val widget = RecordingAppWidgetManager.addWidget(activity)
        waitFor { activity.rows(R.id.event_list_recycler_view, R.id.event_item_date) == listOf("4 DAYS AGO") }
        openSettings(activity).tap("PREF_INTERFACE")
        activity.tap("PREF_LIST_STYLE")
        activity.choose<ListStyleDialog>(1)
        activity.tap("PREF_WIDGET_STYLE")
        // Picking the compact widget style must refresh exactly the one widget on the home screen.
        assertEquals(listOf(widget), RecordingAppWidgetManager.refreshedBy { activity.choose<WidgetStyleDialog>(1) })
        assertEquals(listOf("Compact", "Compact"), listOf(activity.summary("PREF_LIST_STYLE"), activity.summary("PREF_WIDGET_STYLE")))
        // Compact is stored as 1, the row that was picked.
        assertEquals(1, Screens.prefs.getInt("PREF_WIDGET_STYLE", 0))
        activity.back(2)
        waitFor { activity.rows(R.id.event_list_recycler_view, R.id.event_item_date) == listOf("4") }
    }

    @Test
    fun csvExportOfTheChosenEventsIsOfferedToShare() {
        // Export is premium-only, as unpaidExportGetsThePremiumDialog shows, so this test resets
        // with premium on.
        Screens.reset(premium = true)
        val run = insertEvent("Run \"5k\"")
        val yoga = insertEvent("Yoga")
        addHistory(run, "20240105", note = "felt \"great\"")
        addHistory(run, "20240101")
        addHistory(yoga, "20240103", note = "calm")
        val activity = openSettings()
        activity.tap("PREF_EXPORT")
        val dialog = activity.shown<EventExportDialog>()!!.dialog as AlertDialog
        assertEquals(listOf("Run \"5k\"", "Yoga"), List(dialog.listView.adapter.count) { dialog.listView.adapter.getItem(it).toString() })
        val export = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The export button stays disabled until at least one event is checked. Clicking row 0
        // checks Run.
        assertEquals(false, export.isEnabled)
        dialog.listView.performItemClick(null, 0, 0)
        export.performClick()
        idle()
        val header = "\"Event\",\"Occurrence\",\"Note\""
        // Every field is double-quoted and inner quotes are doubled, so Run "5k" becomes "Run
        // ""5k""". Run's occurrences come out by date, 20240101 before 20240105, although they
        // were added the other way round. An occurrence with no note ends with an empty field
        // after the last comma.
        val runRows = listOf("\"Run \"\"5k\"\"\",\"20240101\",", "\"Run \"\"5k\"\"\",\"20240105\",\"felt \"\"great\"\"\"")
        assertEquals(listOf(header) + runRows, shared(activity))

        activity.tap("PREF_EXPORT")
        val all = activity.shown<EventExportDialog>()!!.dialog as AlertDialog
        // The neutral button must leave the dialog open. The positive click after it then exports
        // both events.
        all.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertTrue(all.isShowing)
        all.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Run's rows come before Yoga's.
        assertEquals(listOf(header) + runRows + "\"Yoga\",\"20240103\",\"calm\"", shared(activity))
    }

    /** The lines of the CSV that the chooser offers to share. */
    private fun shared(activity: MainActivity): List<String> {
        // Each call takes the export's chooser intent off the queue, so it must be called once per
        // export.
        val chooser = activity.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Both exports share the file through the same FileProvider URI, and the content read back
        // is the latest export.
        assertEquals("content://app.periodically.fileprovider/files/Periodically.csv", uri.toString())
        return activity.contentResolver.openInputStream(uri)!!.bufferedReader().readLines()
    }

    @Test
    fun unpaidExportGetsThePremiumDialog() {
        Screens.reset()
        insertEvent("Swim")
        val activity = openSettings()
        activity.tap("PREF_EXPORT")
        // The nullable cast gives null when no fragment has the tag, so assertNotNull reports the
        // failure. A fragment of another type would throw instead.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("PremiumFeatureDialog") as PremiumDialogFragment?)
        assertNull(activity.shown<EventExportDialog>())
    }

    @Test
    fun feedbackMailsTheTechnicalReport() {
        Screens.reset()
        // Unlike SettingsFilesTest, a mail app that accepts ACTION_SEND is registered here, so the
        // report goes out as an email intent.
        register(ComponentName("org.mail", "org.mail.Compose"), IntentFilter(Intent.ACTION_SEND))
        val activity = openSettings()
        activity.tap("PREF_FEEDBACK")
        // Row 2 of the feedback list leads to the problem mail, as the "Problem" subject below
        // shows.
        activity.choose<FeedbackDialog>(2)
        // The report is written only after the engine's init callback, so the test fires that
        // callback itself.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        val email = activity.started()
        assertEquals(Intent.ACTION_SEND, email.action)
        // The mailto: selector narrows the choice to mail apps, while the ACTION_SEND intent
        // carries the attachment.
        assertEquals("mailto:", email.selector!!.dataString)
        assertEquals("Problem (Periodically 1.0)", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertArrayEquals(arrayOf("dev@periodically.app"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val report = email.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://app.periodically.fileprovider/files/technical_data.txt", report.toString())
        // Without the read grant, the receiving app could not open the FileProvider URI of the
        // report.
        assertTrue(email.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(activity.contentResolver.openInputStream(report)!!.bufferedReader().readText().contains("Init status: success\n"))
    }

    @Test
    fun aboutShowsVersionAndStateAndItsLinksOpen() {
        Screens.reset()
        // The browser filter matches https VIEW intents, so the website and store links resolve to
        // an activity.
        register(ComponentName("org.browser", "org.browser.Main"), IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        var activity = openSettings()
        activity.tap("PREF_ABOUT")
        // texts() gathers the texts of the whole view tree, and the version line must name the
        // free edition.
        assertTrue(texts(activity.window.decorView).contains("Periodically 1.0\n(Free version)"))
        activity.tap("PREF_WEBSITE")
        assertEquals(Intent.ACTION_VIEW to "https://periodically.app", activity.started().let { it.action to it.dataString })
        activity.tap("PREF_GOOGLE_PLAY")
        assertEquals(Intent.ACTION_VIEW to "https://play.google.com/store/apps/details?id=app.periodically",
            activity.started().let { it.action to it.dataString })
        activity.tap("PREF_EMAIL")
        assertNotNull(activity.shown<FeedbackDialog>())

        Screens.prefs.edit().putBoolean("PREF_PREMIUM_INAPP", true).commit()
        // A newly launched activity reads the premium flag that was just committed, so the About
        // screen now shows the premium edition.
        activity = openSettings()
        activity.tap("PREF_ABOUT")
        assertTrue(texts(activity.window.decorView).contains("Periodically 1.0\n(Premium version)"))
    }

    @Test
    fun notificationsRowShowsWhenBlockedAndOpensTheirSettings() {
        Screens.reset()
        // With the notification permission granted, as it is by default, the row stays hidden.
        assertEquals(false, openSettings().row("PREF_NOTIFICATIONS").isVisible)
        // Once the permission is denied, a newly launched Settings must show the row.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = openSettings()
        assertEquals(true, activity.row("PREF_NOTIFICATIONS").isVisible)
        activity.tap("PREF_NOTIFICATIONS")
        val opened = activity.started()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals("app.periodically", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun supportCardRatesUpgradesAndInstalls() {
        Screens.reset()
        val activity = openSettings()
        activity.click(R.id.support_rate_card)
        // Rating sets PREF_RATE_APP, opens the store page and switches the card's icon to the done
        // image.
        assertTrue(Screens.prefs.getBoolean("PREF_RATE_APP", false))
        assertEquals("https://play.google.com/store/apps/details?id=app.periodically", activity.started().dataString)
        assertEquals(R.drawable.arcade_done, shadowOf(activity.findViewById<ImageView>(R.id.support_rate_done).drawable).createdFromResId)
        activity.click(R.id.support_install_card)
        // The install card must not start anything here. It only reports by snackbar that the step
        // is done.
        assertEquals("Already done, thank you!", activity.snackbar())
        activity.click(R.id.support_upgrade_card)
        assertNotNull(activity.shown<PurchaseFragment>())
    }

    @Test
    fun supportAnnouncementShowsOnceAfterItsFlagIsSet() {
        Screens.reset()
        // The event list sets the flag once the app has been installed for 10 days.
        val install = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        // Nine days is under the threshold, so neither the dialog nor the flag may appear.
        install.firstInstallTime = System.currentTimeMillis() - 9 * DateUtils.DAY_IN_MILLIS
        assertNull(openSettings().shown<SupportAnnouncementDialog>())
        assertEquals(false, Screens.prefs.getBoolean("PREF_SHOW_SUPPORT_ANNOUNCEMENT", false))
        // Exactly ten days reaches the threshold, and the dialog shows on the next launch.
        install.firstInstallTime = System.currentTimeMillis() - 10 * DateUtils.DAY_IN_MILLIS
        val activity = openSettings()
        val dialog = activity.shown<SupportAnnouncementDialog>()!!.requireDialog()
        // The OK button clears the show flag and sets PREF_SUPPORT_ANNOUNCEMENT_SHOWN. Because of
        // that, neither the same activity nor a new one shows the dialog again.
        dialog.findViewById<TextView>(R.id.support_announcement_button_ok).performClick()
        idle()
        assertEquals(false, Screens.prefs.getBoolean("PREF_SHOW_SUPPORT_ANNOUNCEMENT", true))
        assertTrue(Screens.prefs.getBoolean("PREF_SUPPORT_ANNOUNCEMENT_SHOWN", false))
        activity.back()
        assertNull(openSettings(activity).shown<SupportAnnouncementDialog>())
        assertNull(openSettings().shown<SupportAnnouncementDialog>())
    }
}
