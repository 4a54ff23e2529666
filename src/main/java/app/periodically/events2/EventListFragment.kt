/*
 * Shows the main list of non-archived events, loaded by a CursorLoader from the app's content
 * provider into an EventListAdapter, with an optional keyword search and a user-chosen sort order.
 * onCreate reads preferences and registers fragment-result and permission listeners before any
 * view exists. onViewCreated then binds views, sets up the toolbar, menu, FAB and adapter, and
 * starts loader 0. onResume re-runs the notification and Drive checks and restarts the loader on
 * every resume but the first. Search, sort and clear actions all end in restartLoader, and
 * onLoadFinished picks the list, empty or no-results view; searchQuery drives the query, title,
 * menu items and empty text and survives recreation through saved state. Tapping an event plays a
 * circular reveal from the touch point before the detail screen replaces the content frame.
 */
package app.periodically.events2

import android.Manifest
import android.accounts.Account
import android.animation.Animator
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.MenuCompat
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.BillingManager
import app.billing.PremiumDialogFragment
import app.billing.PurchaseFragment
import app.periodically.R
import app.periodically.database.MyContentProvider
import app.periodically.reminder.NotificationsCheckDialog
import app.periodically.settings.SettingsFragment
import app.periodically.util.AppUtils
import app.periodically.util.MessageDialogFragment
import app.periodically.util.SortByDialogFragment
import app.periodically.widget.WidgetProvider
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import java.util.Collections
import kotlin.math.abs

/**
 * Serves as its own loader callbacks, adapter click listener and count callback, so the
 * LoaderManager, the adapter and EventCountTask all report back to this instance.
 */
class EventListFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor?>, EventListAdapter.OnEventClickListener, EventCountTask.CountCallback {
    /**
     * Assigned in onCreate by resolveActivity, before loadPreferences and every later method that
     * uses it.
     */
    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences
    /**
     * Per-colour reveal palette for the light theme, indexed by an event's colour index in
     * onItemClicked.
     */
    private lateinit var lightColors: IntArray
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var fab: View
    private lateinit var emptyView: View
    private lateinit var noResultsView: View
    private lateinit var noResultsTextView: TextView
    /**
     * Layer the circular reveal draws into; it is VISIBLE only from the start of a reveal until
     * showList hides it again.
     */
    private lateinit var overlay: FrameLayout

    /**
     * Registered in onCreate because activity-result launchers have to be registered before the
     * fragment is started.
     */
    private lateinit var requestNotificationPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Stays null if the activity yields no support action bar; setupToolbar and updateSearchTitle
     * then skip all title work.
     */
    private var actionBar: ActionBar? = null
    /**
     * Null until setupAdapter runs in onViewCreated; the loader callbacks and restartLoader do
     * nothing while it is null.
     */
    private var adapter: EventListAdapter? = null

    /**
     * Set right after initLoader so the first onResume does not restart the loader that was just
     * started; every later resume restarts it and re-queries the list.
     */
    private var initialLoadPending = false

    /**
     * True only while the app bar's offset equals its full scroll range; prepareRevealAnimation
     * hides the app bar only in that case.
     */
    private var appBarCollapsed = false
    private var useLightTheme = false
    /**
     * One-shot tap gate: the first tap clears it so further taps cannot start a second reveal and
     * transaction, and onResume sets it back to true.
     */
    private var canOpenEvent = false

    /**
     * Filled by EventCountTask, which runs only for premium users, so it stays 0 otherwise; the
     * correlations menu item shows only when it is above 0.
     */
    private var correlationCount = 0
    /**
     * Theme background colour, applied to the toolbar, the main layout and the window decor, and
     * used as the reveal colour when the theme is not light.
     */
    private var backgroundColor = 0

    /** Null if no search actively being performed */
    private var searchQuery: String? = null
    /**
     * Update-notice card, shown only while PREF_SHOW_APP_UPDATED_MESSAGE is true.
     */
    private lateinit var updateCard: View
    private lateinit var updateMessageView: TextView
    private lateinit var updateCloseButton: View
    private lateinit var updateGooglePlayButton: View

    /** Duration of the circular reveal animation in milliseconds */
    private val animationDurationMs = 200

    private fun resolveActivity() {
        // requireActivity throws if the fragment is not attached; onCreate is the only caller, and
        // the fragment is attached by then.
        activityContext = requireActivity()
    }

    private fun bindViews(view: View) {
        // Must run first in onViewCreated, because every later setup step reads these lateinit
        // fields and would throw UninitializedPropertyAccessException before they are set.
        mainLayout = view.findViewById(R.id.event_list_main)
        appBarLayout = view.findViewById(R.id.event_list_app_bar_layout)
        updateCard = view.findViewById(R.id.event_list_update_card)
        updateMessageView = view.findViewById(R.id.event_list_update_message)
        updateCloseButton = view.findViewById(R.id.event_list_update_close)
        updateGooglePlayButton = view.findViewById(R.id.event_list_update_check)
        toolbar = view.findViewById(R.id.event_list_toolbar)
        recyclerView = view.findViewById(R.id.event_list_recycler_view)
        fab = view.findViewById(R.id.event_list_fab)
        emptyView = view.findViewById(R.id.event_list_empty_view)
        noResultsView = view.findViewById(R.id.event_search_no_results_view)
        noResultsTextView = view.findViewById(R.id.event_search_no_results_text)
        overlay = view.findViewById(R.id.event_list_overlay)
    }

    private fun registerResultListeners() {

        // Each key must match the request key the matching dialog sets its result under; the
        // listener is tied to this fragment's lifecycle, so a result is delivered only while the
        // fragment is at least STARTED.
        parentFragmentManager.setFragmentResultListener("NotificationsCheckDialog", this) { _, result ->
            requestNotificationPermission(result)
        }

        parentFragmentManager.setFragmentResultListener("DrivePermissionWarningDialog", this) { _, _ ->
            openAppSettings()
        }

        parentFragmentManager.setFragmentResultListener("SortByDialog", this) { _, _ ->
            onSortResult()
        }

        // This key is also passed to SearchSheetDialog.newInstance in showSearchSheet, and the
        // result bundle carries the term under "SEARCH".
        parentFragmentManager.setFragmentResultListener("EventSearchSheet.EventListFragment", this) { _, result ->
            onSearchResult(result)
        }

        requestNotificationPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                onNotificationPermissionResult(isGranted)
            }
    }

    // Fragment lifecycle stuff

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.event_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)
        // Backgrounds and insets are set up before the toolbar and list, so the first layout pass
        // already uses the theme colour and padding.
        applyMainBackground()
        setupWindowInsets()

        showUpdateCard()

        setupToolbar()

        showSupportAnnouncement()

        setupMenuProvider()

        setupFab()

        setupAdapter()

        setupRecyclerView()

        // initLoader reuses an existing loader 0 if there is one (for example after the view is
        // recreated); otherwise it creates one through onCreateLoader.
        loaderManager.initLoader(0, null, this)
        initialLoadPending = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // resolveActivity must come before loadPreferences, which reads preferences and theme
        // colours through activityContext.
        resolveActivity()
        loadPreferences(savedInstanceState)
        registerResultListeners()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null query is saved as null and restores as null, which keeps the list unfiltered
        // after recreation.
        outState.putString("searchTerm", searchQuery)
    }

    override fun onResume() {
        super.onResume()

        // The app bar lifts (raises its elevation) once the recycler view scrolls away from the
        // top.
        appBarLayout.setLiftOnScrollTargetViewId(recyclerView.id)
        applyWindowBackground()
        applyStatusBarState()

        // Runs on every resume, so the notification and Drive prompts can appear again whenever
        // the user returns to this screen.
        checkPrerequisites()

        canOpenEvent = true

        // True only on the first resume after onViewCreated, when initLoader has already started
        // the query.
        if (initialLoadPending) {
            initialLoadPending = false
        } else {
            loaderManager.restartLoader(0, null, this)
        }

        if (BillingManager.isPremium(activityContext)) {
            // Update count
            val task = EventCountTask(activityContext, this)
            task.execute()
        }
    }

    // Various custom methods

    private fun loadPreferences(savedInstanceState: Bundle?) {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)

        // Resolved once per fragment instance; onResume, onItemClicked and showList use this value
        // for the status bar and reveal colour.
        useLightTheme = AppUtils.isLightMode(activityContext)
        backgroundColor = AppUtils.getThemeColor(
            activityContext,
            R.attr.myBackgroundColor
        )

        // The array length must cover every colour index an event can have, or the lookup in
        // onItemClicked throws.
        lightColors = resources.getIntArray(R.array.colors_theme_light)

        searchQuery = savedInstanceState?.getString("searchTerm")
    }

    private fun setupMenuProvider() {
        // Tied to the view lifecycle and RESUMED, so the menu items exist only while this
        // fragment's view is resumed and are removed when it pauses or its view is destroyed.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return handleMenuItem(menuItem)
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.event_list_menu, menu)
                MenuCompat.setGroupDividerEnabled(menu, true)
            }

            // Runs each time the menu is invalidated, which onCountReady, clearSearch and
            // onSearchResult trigger, so the visibility rules are re-applied after each change.
            override fun onPrepareMenu(menu: Menu) {
                updateMenuItems(menu)
                applyMenuTint(menu)
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun showPermissionDeniedDialog() {
        // Shown when the user declines the permission request started from the notifications
        // dialog.
        val dialog = MessageDialogFragment.newInstance(
            android.R.string.dialog_alert_title,
            R.string.error_notification_permission_denied,
            R.string.error_enable_permission_settings
        )
        dialog.show(activityContext.supportFragmentManager, null)
    }

    private fun showUpdateCard() {
        // Defaults to false, so the card stays hidden unless the flag has been set to true.
        val show: Boolean = sharedPrefs.getBoolean("PREF_SHOW_APP_UPDATED_MESSAGE", false)

        if (!show) {
            return
        }

        updateCard.visibility = View.VISIBLE

        val version: String? = AppUtils.getAppVersionName(activityContext)
        var text: String = getString(R.string.app_update_message)
        // Fills the message's placeholder with the installed version name.
        text = String.format(text, version)

        updateMessageView.text = text
        // Both buttons clear the flag, so the card does not return on later visits.
        updateCloseButton.setOnClickListener { _: View? ->
            sharedPrefs.edit().putBoolean("PREF_SHOW_APP_UPDATED_MESSAGE", false).apply()
            updateCard.visibility = View.GONE
        }
        updateGooglePlayButton.setOnClickListener { _: View? ->
            sharedPrefs.edit().putBoolean("PREF_SHOW_APP_UPDATED_MESSAGE", false).apply()
            updateCard.visibility = View.GONE

            openStorePage()
        }
    }

    private fun showSupportAnnouncement() {
        // Once either flag is true, the install age is not checked at all.
        if (sharedPrefs.getBoolean("PREF_SUPPORT_ANNOUNCEMENT_SHOWN", false)) {
            return
        }

        // If the user has rated the app; don't display support announcement
        if (sharedPrefs.getBoolean("PREF_RATE_APP", false)) {
            return
        }

        // Time the package was first installed on this device, in epoch milliseconds.
        val installTimeInMillis: Long = activityContext.packageManager
            .getPackageInfo(activityContext.packageName, 0).firstInstallTime

        val currentTimeInMillis: Long = System.currentTimeMillis()
        // Example: installed 12 days ago gives 12, so the flag is set; at 9 days nothing is
        // written and the check repeats on the next onViewCreated.
        val totalDays: Int = AppUtils.daysBetweenMillis(installTimeInMillis, currentTimeInMillis)

        // If the app has been installed for at least 10 days, show support announcement
        if (totalDays >= 10) {
            // This only sets the flag; updateMenuItems reads it to switch the overflow icon and
            // settings title.
            sharedPrefs.edit().putBoolean("PREF_SHOW_SUPPORT_ANNOUNCEMENT", true).apply()
        }
    }

    private fun applyStatusBarState() {
        // Called again in onResume and showList, because prepareRevealAnimation forces a dark
        // status bar for the reveal.
        if (useLightTheme) {
            AppUtils.enableLightStatusBar(activityContext)
        } else {
            AppUtils.disableLightStatusBar(activityContext)
        }
    }

    private fun setupRecyclerView() {
        recyclerView.setHasFixedSize(true) // Allows performance optimizations to be performed

        // Use linear layout manager
        recyclerView.setLayoutManager(LinearLayoutManager(activityContext))
    }

    private fun setupAdapter() {
        // Create a new Adapter and bind it to the RecyclerView
        adapter = EventListAdapter(activityContext, null, this)
        recyclerView.adapter = adapter
    }

    private fun setupFab() {
        // Assign click listener to add event FAB button
        fab.setOnClickListener { _: View? ->
            // Start the event edit screen
            val args = Bundle()
            // ID 0 marks a new event to the edit screen.
            args.putInt("EVENT_ID", 0) // Event doesn't exist yet
            args.putString("EVENT_NAME", null) // No event name
            val eventEditFragment = EventEditFragment()
            eventEditFragment.arguments = args

            // Start the transition
            activityContext.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.fragment_new_enter, R.anim.fragment_old_exit,
                    R.animator.fragment_old_reenter, 0
                )
                .replace(
                    R.id.content_frame,
                    eventEditFragment, "EventEditFragment"
                )
                .addToBackStack(null)
                .commit()
        }
    }

    private fun setupToolbar() {
        toolbar.setBackgroundColor(backgroundColor)
        // The cast throws ClassCastException unless the host activity is an AppCompatActivity.
        val appCompatActivity = activityContext as AppCompatActivity
        appCompatActivity.setSupportActionBar(toolbar)
        actionBar = appCompatActivity.supportActionBar

        if (actionBar == null) {
            return
        }

        // Allow the title to be set on the app bar since it's using a custom toolbar
        actionBar!!.setTitle(R.string.events_noun)
        // Shows the restored search term, if any, instead of the plain title.
        updateSearchTitle()
        actionBar!!.setDisplayHomeAsUpEnabled(false)
        actionBar!!.setDisplayShowHomeEnabled(false)

        // Track whether the app bar is fully collapsed
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBar: AppBarLayout, verticalOffset: Int ->
            onAppBarOffsetChanged(
                appBar,
                verticalOffset
            )
        })
    }

    private fun onAppBarOffsetChanged(appBar: AppBarLayout, verticalOffset: Int) {
        // verticalOffset runs from 0 (fully expanded) down to -totalScrollRange; with a range of
        // 168 px, an offset of -168 gives true and -100 gives false.
        appBarCollapsed = abs(verticalOffset) == appBar.totalScrollRange
    }

    private fun updateMenuItems(menu: Menu) {
        // Hide upgrade option if full version unlocked
        val upgradeItem = menu.findItem(R.id.action_upgrade)
        upgradeItem?.isVisible = !BillingManager.isPremium(activityContext)

        // Hide correlations option if there are no correlations
        val correlationsItem = menu.findItem(R.id.action_correlations)
        correlationsItem?.isVisible = correlationCount > 0
        val searchItem = menu.findItem(R.id.action_search)
        // Search and clear-search are never shown together: exactly one is visible, depending on
        // whether a query is active.
        searchItem?.isVisible = searchQuery == null
        val clearItem = menu.findItem(R.id.action_clear_search)
        clearItem?.isVisible = searchQuery != null
        // This only switches the icon and title while the flag is true; this method has no branch
        // that switches them back.
        if (sharedPrefs.getBoolean("PREF_SHOW_SUPPORT_ANNOUNCEMENT", false)) {
            // Change overflow icon while the support announcement is active
            toolbar.overflowIcon =
                ResourcesCompat.getDrawable(
                    activityContext.resources,
                    R.drawable.action_overflow_heart, null
                )
            val settingsItem = menu.findItem(R.id.action_settings)
            settingsItem?.title = getString(R.string.settings) + " " + getString(R.string.red_heart)
        }
    }

    private fun applyMenuTint(menu: Menu) {
        // One secondary theme colour is applied to all four action icons.
        val color: Int = AppUtils.getThemeColor(activityContext, R.attr.colorSecondary)
        AppUtils.tintMenuIcon(menu, R.id.action_correlations, color)
        AppUtils.tintMenuIcon(menu, R.id.action_search, color)
        AppUtils.tintMenuIcon(menu, R.id.action_clear_search, color)
        AppUtils.tintMenuIcon(menu, R.id.action_sort, color)
    }

    /**
     * Returns true for handled items; false lets other menu providers or the activity handle the
     * selection.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        // Handle menu item selection
        when (item.itemId) {
            R.id.action_sort -> {
                showSortDialog()
                return true
            }

            R.id.action_see_archive -> {
                openArchive()
                return true
            }

            R.id.action_search -> {
                showSearchSheet()
                return true
            }

            R.id.action_clear_search -> {
                clearSearch()
                return true
            }

            R.id.action_settings -> {
                openSettingsScreen()
                return true
            }

            R.id.action_correlations -> {
                showInfoDialog()
                return true
            }

            R.id.action_upgrade -> {
                openPurchaseScreen()
                return true
            }
        }
        return false
    }

    override fun onItemClicked(
        item: EventItem?,
        x: Int, y: Int
    ) {
        // x and y are later used as the reveal centre in the overlay's coordinates.
        if (!canOpenEvent) {
            return
        }
        canOpenEvent = false

        val args = Bundle()
        args.putInt("EVENT_ID", item!!.id)
        args.putString("EVENT_NAME", item.name)
        args.putInt("EVENT_COLOR_INDEX", item.colorIndex)

        // Create a new fragment to display the information of the event
        val fragment = EventDetailFragment()
        fragment.arguments = args

        // Light theme reveals in the event's own palette colour; otherwise it uses the plain
        // background colour.
        val revealColor =
            if (useLightTheme) lightColors[item.colorIndex] else backgroundColor

        // Start the reveal on the next run loop
        revealOverlayLater(fragment, x, y, revealColor)
    }

    private fun openStorePage() {
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK with CLEAR_TASK opens the target activity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        intent.setData(Uri.parse(getString(R.string.link_periodically)))
        // startActivity throws when no installed app handles the intent; the user then sees a
        // generic error toast.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activityContext, R.string.error, Toast.LENGTH_LONG).show()
        }
    }

    private fun checkPrerequisites() {
        // The Drive check runs only when this returns true, so on a resume that shows the
        // notifications dialog, the Drive check waits until a later resume.
        if (!checkNotificationsEnabled()) return
        checkDriveBackup()
    }

    private fun checkNotificationsEnabled(): Boolean {
        // Cases: with permission, the flag is switched back on and the method returns true;
        // without permission and with the flag on, the dialog is shown, the flag is turned off and
        // the method returns false; without permission and with the flag off, it returns true and
        // nothing is shown.
        val hasPermission: Boolean = AppUtils.canPostNotifications(activityContext)
        if (hasPermission) {
            val enabled: Boolean = sharedPrefs.getBoolean("PREF_NOTIFICATIONS_CHECK_ENABLED", true)

            if (!enabled) {
                sharedPrefs.edit().putBoolean("PREF_NOTIFICATIONS_CHECK_ENABLED", true).apply()
            }
        }

        // Re-read after the possible write; apply updates the in-memory preferences at once, so
        // this read sees the new value.
        val notificationsCheckEnabled: Boolean = sharedPrefs.getBoolean("PREF_NOTIFICATIONS_CHECK_ENABLED", true)
        if (!notificationsCheckEnabled) {
            return true
        }

        if (hasPermission) {
            return true
        }

        val notificationsCheckDialogFragment = NotificationsCheckDialog()
        // Not cancelable, so the dialog closes only through its own buttons, whose result reaches
        // the "NotificationsCheckDialog" listener.
        notificationsCheckDialogFragment.isCancelable = false
        notificationsCheckDialogFragment.show(
            activityContext.supportFragmentManager,
            "NotificationsCheckDialog"
        )

        // Don't show anymore
        sharedPrefs.edit().putBoolean("PREF_NOTIFICATIONS_CHECK_ENABLED", false).apply()

        return false
    }

    private fun showDrivePermissionDialog() {
        // Don't duplicate warning prompt
        val existingDialog =
            activityContext.supportFragmentManager.findFragmentByTag("DrivePermissionWarningDialog")
        if (existingDialog != null) {
            return
        }

        val drivePermissionWarningDialog = DrivePermissionDialogFragment()
        drivePermissionWarningDialog.isCancelable = false
        drivePermissionWarningDialog.show(activityContext.supportFragmentManager, "DrivePermissionWarningDialog")
    }

    override fun onCountReady(value: Int) {
        // invalidateOptionsMenu leads to onPrepareMenu, where updateMenuItems shows or hides the
        // correlations item with the new count.
        correlationCount = value

        activityContext.invalidateOptionsMenu()
    }

    private fun checkDriveBackup() {
        // Needs premium, a network connection, the Drive-check preference on, and a saved
        // auto-backup account; if any is missing, no request is made.
        if (!BillingManager.isPremium(activityContext)) return
        if (!AppUtils.isOnline(activityContext)) return

        if (!sharedPrefs.getBoolean("PREF_DRIVE_CHECK_ENABLED", true)) return

        val accountName: String? = sharedPrefs.getString("PREF_BACKUP_AUTO_ACCOUNT", null)
        if (accountName != null) {
            // Requests only the Drive app-data folder scope, for the stored account.
            val appFolderScope: Scope =
                Scope("https://www.googleapis.com/auth/drive.appdata")
            val request: AuthorizationRequest =
                AuthorizationRequest.builder()
                    .setRequestedScopes(listOf<Scope>(appFolderScope))
                    .setAccount(Account(accountName, "com.google"))
                    .build()
            // authorize is asynchronous. A result with a resolution means the user must grant
            // access again, and a failure also leads to the warning dialog.
            Identity.getAuthorizationClient(activityContext)
                .authorize(request)
                .addOnSuccessListener { authorizationResult: AuthorizationResult ->
                    if (authorizationResult.hasResolution()) {
                        // The callbacks can arrive after the fragment's state is saved, when
                        // showing a dialog throws; such exceptions are caught and ignored.
                        try {
                            showDrivePermissionDialog()
                        } catch (ignored: Exception) {
                        }
                    }
                }
                .addOnFailureListener { _: Exception ->
                    try {
                        showDrivePermissionDialog()
                    } catch (ignored: Exception) {
                    }
                }
        }
    }

    private fun showInfoDialog() {
        val correlationsDialogFragment = CorrelationsDialog()
        correlationsDialogFragment.show(activityContext.supportFragmentManager, null)
    }

    private fun showSortDialog() {
        // Its result reaches the "SortByDialog" listener, and onCreateLoader reads PREF_SORT_MODE
        // on the restart that follows.
        val sortByDialogFragment: SortByDialogFragment = SortByDialogFragment()
        sortByDialogFragment.show(activityContext.supportFragmentManager, null)
    }

    private fun openArchive() {
        // Non-premium users see the premium feature dialog and the archive screen is not opened.
        if (!BillingManager.isPremium(activityContext)) {
            val dialog = PremiumDialogFragment.newInstance(
                R.drawable.arcade_folder,
                R.string.event_archive_feature
            )
            dialog.show(activityContext.supportFragmentManager, "PremiumFeatureDialog")
            return
        }

        activityContext.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_new_enter, R.anim.fragment_old_exit,
                R.animator.fragment_old_reenter, 0
            )
            .replace(
                R.id.content_frame,
                ArchiveListFragment(), "ArchiveListFragment"
            )
            .addToBackStack(null)
            .commit()
    }

    private fun showSearchSheet() {
        // The key tells the sheet which request key to report the search term under.
        val dialog: SearchSheetDialog =
            SearchSheetDialog.newInstance(
                "EventSearchSheet.EventListFragment"
            )
        dialog.show(activityContext.supportFragmentManager, null)
    }

    private fun showDashboard(fragment: Fragment) {
        // The enter animation is delayed and the exit animation is 0 because the reveal overlay
        // already covers the list when this runs.
        activityContext.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_new_enter_delayed, 0,
                R.animator.fragment_old_reenter, 0
            )
            .replace(
                R.id.content_frame,
                fragment, "DashboardFragment"
            )
            .addToBackStack(null)
            .commit()
    }

    private fun openSettingsScreen() {
        // Settings and the purchase screen open with the same transition and back-stack entry as
        // the archive screen.
        activityContext.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_new_enter, R.anim.fragment_old_exit,
                R.animator.fragment_old_reenter, 0
            )
            .replace(
                R.id.content_frame,
                SettingsFragment(), "SettingsFragment"
            )
            .addToBackStack(null)
            .commit()
    }

    private fun openPurchaseScreen() {
        activityContext.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_new_enter, R.anim.fragment_old_exit,
                R.animator.fragment_old_reenter, 0
            )
            .replace(
                R.id.content_frame,
                PurchaseFragment.newInstance(false), "PurchaseFragment"
            )
            .addToBackStack(null)
            .commit()
    }

    private fun clearSearch() {
        // The reverse of onSearchResult: it resets the title and menu, then reloads the list
        // without the name filter.
        searchQuery = null
        updateSearchTitle()
        activityContext.invalidateOptionsMenu()
        restartLoader()
    }

    /**
     * With no query the title is Events.
     */
    private fun updateSearchTitle() {
        if (actionBar == null) return
        // Example: with the query "run", the title becomes the search label, a colon, a space,
        // then "run".
        var title: String? = getString(R.string.events_noun)

        // User is performing a keyword search - append to interface
        if (searchQuery != null) {
            title = getString(R.string.search_infinitive) + ": " + searchQuery
        }
        actionBar!!.title = title
    }

    private fun restartLoader() {
        // A null adapter means the view has not been set up, so no reload is needed yet.
        if (adapter == null) {
            return
        }
        // Destroying first drops the old loader and its cursor before restartLoader builds a new
        // one through onCreateLoader.
        loaderManager.destroyLoader(0)
        loaderManager.restartLoader(0, null, this)
    }

    private fun onNotificationPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            // A granted permission arms the notifications check again for later resumes.
            sharedPrefs.edit().putBoolean("PREF_NOTIFICATIONS_CHECK_ENABLED", true).apply()
        } else {
            // Notify the user of permission denial
            showPermissionDeniedDialog()
        }
    }

    private fun showList() {
        // Undoes prepareRevealAnimation: it restores the status bar style, shows the app bar,
        // hides the overlay and resets its layer type.
        applyStatusBarState()
        appBarLayout.setVisibility(View.VISIBLE)
        clearLayerTypeLater(overlay)
        overlay.setVisibility(View.INVISIBLE)
    }

    private fun applyWindowBackground() {
        // Applied on every resume, since other screens may change the decor background.
        activityContext.window.decorView.setBackgroundColor(backgroundColor)
    }

    private fun applyMainBackground() {
        mainLayout.setBackgroundColor(backgroundColor)
    }

    private fun setupWindowInsets() {
        // The listener runs on each insets change, such as rotation or the keyboard opening, and
        // re-applies the padding.
        ViewCompat.setOnApplyWindowInsetsListener(
            mainLayout
        ) { _: View, windowInsets: WindowInsetsCompat ->
            applyInsetsPadding(
                windowInsets
            )
        }
    }

    private fun applyInsetsPadding(windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        // The keyboard (IME) inset is included, so the bottom values grow while the keyboard is
        // open.
        val systemBarsAndCutout = windowInsets.getInsets(
            WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime()
        )

        // Avoid overlapping System UI
        mainLayout.setPadding(
            systemBarsAndCutout.left,
            systemBarsAndCutout.top,
            systemBarsAndCutout.right,
            mainLayout.getPaddingBottom()
        )

        // Keep the FAB above the bottom inset
        val fabParams: ViewGroup.MarginLayoutParams =
            fab.getLayoutParams() as ViewGroup.MarginLayoutParams
        // Example: a 48 px base margin plus a 63 px navigation bar gives a bottom margin of 111
        // px.
        fabParams.bottomMargin =
            (resources.getDimension(R.dimen.basic_padding_sides).toInt()
                    + systemBarsAndCutout.bottom)
        fab.setLayoutParams(fabParams)

        // Set padding on the list content
        val sidePadding: Int = AppUtils.getSidePadding(activityContext)
        val topPadding = activityContext.resources.getDimension(R.dimen.recycler_view_top_padding).toInt()
        val bottomPadding = (activityContext.resources.getDimension(R.dimen.bottom_padding_fab).toInt()
                + systemBarsAndCutout.bottom)
        recyclerView.setPadding(sidePadding, topPadding, sidePadding, bottomPadding)

        // Consumed, so child views get no further insets and the padding is not applied twice.
        return WindowInsetsCompat.CONSUMED
    }

    private fun configureToolbarScroll() {
        // Let the toolbar scroll away and snap back when the list has items
        val params: AppBarLayout.LayoutParams =
            toolbar.layoutParams as AppBarLayout.LayoutParams
        params.setScrollFlags(
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        )
        toolbar.requestLayout()
    }

    private fun collapseToolbarScroll() {
        val params: AppBarLayout.LayoutParams =
            toolbar.layoutParams as AppBarLayout.LayoutParams
        // A zero flag pins the toolbar, so an empty or no-results screen cannot scroll it away.
        params.setScrollFlags(0) // Disable toolbar scrolling
        toolbar.requestLayout()
    }

    // Loader callbacks

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor?> {
        // Dates are stored as eight-digit YYYYMMDD text; the substr calls build YYYY-MM-DD copies
        // under the aliases last_date_iso and prediction_date_iso.
        val projection =
            arrayOf(
                "_id",
                "events_name",
                "events_color_index",
                "events_last_date",
                "events_prediction_date",
                "substr(events_last_date,1,4)||'-'||substr(events_last_date,5,2)||'-'||substr(events_last_date,7,2) AS last_date_iso",
                "substr(events_prediction_date,1,4)||'-'||substr(events_prediction_date,5,2)||'-'||substr(events_prediction_date,7,2) AS prediction_date_iso"
            )
        // Archived events are always excluded. With a query, sqlEscapeString quotes the pattern
        // and doubles any single quotes, so the term "run" becomes the SQL literal '%run%' matched
        // anywhere in the upper-cased name.
        val selection: String = if (searchQuery == null) {
            "events_archived = 0"
        } else {
            "UPPER(events_name) LIKE " + DatabaseUtils.sqlEscapeString(
                "%" + searchQuery + "%"
            ) + " COLLATE LOCALIZED AND events_archived = 0"
        }

        // Read user preference to see how to sort the list items by
        val currentSortModeIndex: Int = sharedPrefs.getInt("PREF_SORT_MODE", 0)
        val sortOrder: String? = EventHistoryUtils.buildSortOrder(activityContext, currentSortModeIndex)
        val uri: Uri = MyContentProvider.getEventsUri()
        return CursorLoader(activityContext, uri, projection, selection, null, sortOrder)
    }

    override fun onLoadFinished(
        loader: Loader<Cursor?>,
        data: Cursor?
    ) {
        val adapter: EventListAdapter? = adapter
        if (adapter == null) {
            return
        }
        // The cursor is swapped before the count check, so the adapter always holds the latest
        // result, even an empty one.
        adapter.swapCursor(data)
        // A null cursor counts as empty.
        val count = if (data == null) 0 else data.count
        if (count == 0) {
            collapseToolbarScroll()

            // No events at all
            if (searchQuery == null) {
                // No query with no rows means the user has no active events at all.
                showEmptyState()
                return
            }

            // User performed a search, but no matches found
            showNoResultsState()
            return
        }
        configureToolbarScroll()
        showRecyclerState()
    }

    override fun onLoaderReset(loader: Loader<Cursor?>) {
        // Dropping the cursor here stops the adapter from reading a cursor the loader is about to
        // close.
        if (adapter == null) {
            return
        }
        adapter!!.swapCursor(null)
    }

    private fun showEmptyState() {
        // Each of the three state methods leaves exactly one of the list, empty and no-results
        // views visible.
        recyclerView.visibility = View.GONE
        noResultsView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
    }

    private fun showNoResultsState() {
        recyclerView.visibility = View.GONE
        emptyView.visibility = View.GONE
        noResultsView.visibility = View.VISIBLE

        var text: String = resources.getString(R.string.no_results_found)

        // Surround search term with a single quote
        text = String.format(text, "'" + searchQuery + "'")
        noResultsTextView.text = text
    }

    private fun showRecyclerState() {
        emptyView.visibility = View.GONE
        noResultsView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    private fun onSearchResult(result: Bundle) {
        // A bundle without "SEARCH" gives null, which behaves like clearing the search.
        searchQuery = result.getString("SEARCH")
        updateSearchTitle()
        activityContext.invalidateOptionsMenu()
        restartLoader()
    }

    private fun revealOverlayLater(fragment: Fragment, x: Int, y: Int, revealColor: Int) {
        // Posting defers the reveal until after the current work on the UI thread, when the
        // overlay's width and height are available.
        overlay.post { revealOverlay(fragment, x, y, revealColor) }
    }

    private fun prepareRevealAnimation() {
        // The status bar goes dark while the coloured overlay spreads.
        AppUtils.disableLightStatusBar(activityContext)

        // The app bar is hidden only when it is fully collapsed.
        if (appBarCollapsed) {
            appBarLayout.setVisibility(View.INVISIBLE)
        }
        // A hardware layer is used while the overlay animates and is reset after the animation
        // through clearLayerTypeLater.
        setLayerTypeHardware(overlay)
        overlay.setVisibility(View.VISIBLE)
    }

    private fun revealOverlay(fragment: Fragment, x: Int, y: Int, revealColor: Int) {
        overlay.setBackgroundColor(revealColor)
        val startRadius = 0f

        // End radius reaches the farthest corner of the overlay
        val distances: MutableList<Double> = ArrayList()
        distances.add(Math.hypot(x.toDouble(), y.toDouble()))
        distances.add(Math.hypot((overlay.width - x).toDouble(), y.toDouble()))
        distances.add(Math.hypot(x.toDouble(), (overlay.height - y).toDouble()))
        distances.add(
            Math.hypot(
                (overlay.width - x).toDouble(),
                (overlay.height - y).toDouble()
            )
        )
        val endRadius = Collections.max(distances).toFloat()

        // The posted call can run after the view is gone; returning here leaves the overlay hidden
        // and starts no animation.
        if (AppUtils.isViewDestroyed(this) || isDetached) {
            return
        }
        val anim = ViewAnimationUtils.createCircularReveal(
            overlay,
            x, y,
            startRadius,
            endRadius
        )
        anim.setDuration(animationDurationMs.toLong())
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // The overlay is made visible only when the animation starts, so it never shows at
                // full size before the reveal begins.
                prepareRevealAnimation()
            }

            override fun onAnimationEnd(animation: Animator) {
                clearLayerTypeLater(overlay)
                try {
                    // If the transaction throws, for example after the state has been saved, the
                    // list UI is restored instead of staying covered.
                    showDashboard(fragment)
                } catch (e: Exception) {
                    showList()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        anim.start()
    }

    private fun setLayerTypeNone(view: View) {
        view.setLayerType(View.LAYER_TYPE_NONE, null)
    }

    private fun clearLayerTypeLater(view: View) {
        // Posted, so the layer type is reset on a later UI pass rather than during the current
        // callback.
        view.post { setLayerTypeNone(view) }
    }

    private fun setLayerTypeHardware(view: View) {
        // Hardware layer while the reveal animation runs
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    private fun openAppSettings() {
        // Opens the app's own settings screen through the same transaction as the settings menu
        // item.
        openSettingsScreen()
    }

    private fun requestNotificationPermission(args: Bundle) {
        // A missing "ALLOW" value counts as true, so the permission request is launched.
        if (args.getBoolean("ALLOW", true)) {
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun onSortResult() {
        // Restart loader after sort order changes
        restartLoader()

        // Refresh widget if applicable
        WidgetProvider.refreshWidgets(activityContext)
    }
}
