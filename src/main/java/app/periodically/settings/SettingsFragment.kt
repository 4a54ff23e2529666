/*
 * Builds the top-level settings screen from a preference XML resource and routes each entry to a
 * sub-screen, a dialog, the system notification settings, the purchase flow or the event export.
 * Call order matters: onCreate fills activityContext, sharedPrefs and backgroundColor before
 * super.onCreate, which runs onCreatePreferences. onViewCreated then binds the views and sets up
 * the toolbar, insets and menu. onStart re-checks the notification and backup warnings each time
 * the screen becomes visible. Export runs from exportData through EventListLoadTask into
 * onEventsLoaded and then into EventExportDialog, and shareCsvExport is public so the exported
 * file can be handed back here for sharing.
 */
package app.periodically.settings

import android.accounts.Account
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import app.periodically.R
import app.periodically.events2.EventListLoadTask
import app.periodically.settings2.SupportAnnouncementDialog
import app.periodically.util.AppUtils
import app.periodically.util.FeedbackDialog
import app.periodically.util.MessageDialog
import app.billing.BillingManager
import app.billing.PremiumDialogFragment
import app.billing.PurchaseFragment

/**
 * Acts as the click target for the support preference, which calls onUpgradeClick, onRateClick and
 * onInstallClick once setSupportClickListener registers this fragment. It also receives the loaded
 * event list that the export flow needs.
 */
class SettingsFragment : PreferenceFragmentCompat(), SettingsSupportPreference.SupportListener,
    EventListLoadTask.OnEventsLoadedListener {

    /**
     * Assigned at the start of onCreate, so any use before that point throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences
    /**
     * These view fields are bound in onViewCreated, so they are valid only between view creation
     * and view destruction; onStart relies on appBarLayout and recyclerView already being set.
     */
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    /**
     * Resolved once in onCreate from the theme attribute and reused for both the window decor view
     * and the toolbar.
     */
    private var backgroundColor = 0

    // Show the purchase screen
    private fun showPurchaseScreen() {
        // The new screen is added to the back stack, so Back or the up arrow returns here. The
        // pop-exit animation is 0, meaning no animation when it is popped.
        activityContext.supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_new_enter,
                R.anim.fragment_old_exit,
                R.animator.fragment_old_reenter,
                0
            ).replace(
                R.id.content_frame,
                PurchaseFragment.newInstance(false),
                "PurchaseFragment"
            ).addToBackStack(null).commit()
    }

    // Make sure the toolbar icons are tinted
    private fun tintActionIcons(menu: Menu) {
        val iconTint =
            AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary)
        AppUtils.tintMenuIcon(menu, R.id.action_debug, iconTint)
        AppUtils.tintMenuIcon(menu, R.id.action_beta, iconTint)
    }

    // Refresh the support preference
    private fun refreshSupportPreference() {
        // Does nothing if the XML has no entry with this key.
        val support = findPreference<SettingsSupportPreference>("PREF_SUPPORT") ?: return
        support.refresh()
    }

    // This function verifies if the preference should be enabled or disabled
    private fun checkAutoBackupAccount() {
        // Premium only
        if (!BillingManager.isPremium(activityContext)) {
            // Every early exit hides the warning, so a warning shown on an earlier start is
            // cleared once the user is no longer premium, goes offline or removes the account.
            updateBackupWarning(false)
            return
        }

        // Only check when online
        if (!AppUtils.isOnline(activityContext)) {
            updateBackupWarning(false)
            return
        }

        // Without an associated account there is nothing to check
        val accName = sharedPrefs.getString("PREF_BACKUP_AUTO_ACCOUNT", null)
        // The account name comes from the backup settings key; with no stored name there is no
        // account to authorize.
        if (null == accName) {
            updateBackupWarning(false)
            return
        }

        // Check if the operation requires extra permissions
        val authorizationRequest: AuthorizationRequest =
            AuthorizationRequest.builder().setRequestedScopes(
                listOf(Scope("https://www.googleapis.com/auth/drive.appdata"))
            ).setAccount(
                Account(accName, "com.google")
            ).build()

        // The request runs asynchronously, so the listeners may fire after the fragment has lost
        // its view or activity, which is why each one is wrapped in try/catch. hasResolution means
        // the user still has to grant the Drive app-data scope, so the warning is shown. A failed
        // request is treated the same way.
        Identity.getAuthorizationClient(activityContext).authorize(authorizationRequest)
            .addOnSuccessListener { authorizationResult: AuthorizationResult ->

                // Apply the visibility
                try {
                    if (authorizationResult.hasResolution()) {
                        updateBackupWarning(true)
                    } else {
                        updateBackupWarning(false)
                    }
                } catch (ignored: Exception) {
                    /* The app may be killed in the meanwhile */
                }
            }.addOnFailureListener {

                // Apply the visibility
                try {
                    updateBackupWarning(true)
                } catch (ignored: Exception) {
                    /* The app may be killed in the meanwhile */
                }
            }
    }

    // Notifications
    private fun updateNotificationWarning() {
        // If notifications can't be posted then show the warning
        updateNotificationPreference(!AppUtils.canPostNotifications(activityContext))
    }

    // Show the support announcement when enabled
    private fun showSupportAnnouncement(savedInstanceState: Bundle?) {
        // A non-null bundle means the fragment is being recreated, for example after rotation, so
        // the announcement appears only on a fresh creation.
        if (null != savedInstanceState) {
            return
        }

        if (!sharedPrefs.getBoolean("PREF_SHOW_SUPPORT_ANNOUNCEMENT", false)) {
            return
        }

        // Actually show the dialog
        val dialogFragment = SupportAnnouncementDialog()
        // The dialog can't be dismissed by Back or by tapping outside it, so only its own controls
        // close it.
        dialogFragment.isCancelable = false
        showDialog(dialogFragment)
    }

    // These fields need to be initialized as soon as possible
    private fun initActivityContext() {
        activityContext = requireActivity()
    }

    // Prepare the layout
    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.preference_main)
        appBarLayout = view.findViewById(R.id.appbar_layout)
        toolbar = view.findViewById(R.id.toolbar)
        // listView is the RecyclerView that PreferenceFragmentCompat creates for the preference
        // list.
        recyclerView = listView
    }

    // In this way I can access the shared prefs in every onCreate method
    private fun initPreferencesAndColor() {
        // Uses the app-wide default preferences file, the same one the preference XML entries
        // write to.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        // The background color is used multiple times
        backgroundColor =
            AppUtils.resolveAttributeData(activityContext, R.attr.myBackgroundColor)
    }

    // This will happen only on the beta versions
    private fun showBetaDialog() {
        // Use the version name as the title
        val title = AppUtils.getAppVersionName(activityContext) ?: getString(R.string.beta)
        // The title falls back to the generic beta string when the version name is null.
        val message = getString(R.string.beta_message)

        // Create the message dialog
        val alertDialog = MessageDialog.newInstance(title, message, getString(R.string.got_it))
        showDialog(alertDialog)
    }

    // Export the events
    private fun exportData() {
        // Premium feature
        if (!BillingManager.isPremium(activityContext)) {
            // Non-premium users get the upsell dialog instead, and no events are loaded.
            val premiumFeatureDialog =
                PremiumDialogFragment.newInstance(R.drawable.arcade_export, R.string.export_feature)
            premiumFeatureDialog.show(
                activityContext.supportFragmentManager,
                "PremiumFeatureDialog"
            )
            return
        }

        // Access the DB and prepare the list
        val eventTask = EventListLoadTask(activityContext, this)
        // The loaded ids and names come back through onEventsLoaded because this fragment is
        // passed as the listener.
        eventTask.execute()
    }

    // Handle the toolbar actions
    private fun handleMenuItem(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // The home id is the toolbar up arrow enabled in setupToolbar. Returning true marks
            // the item as handled, while false lets other menu providers try it.
            android.R.id.home -> {
                // Return up one level in the activity stack
                activityContext.supportFragmentManager.popBackStack()
                return true
            }

            R.id.action_beta -> {
                showBetaDialog()
                return true
            }
        }
        return false
    }

    // Apply the background color to the window
    private fun applyWindowBackground() {
        activityContext.window.decorView.setBackgroundColor(backgroundColor)
    }

    private fun updateBackupWarning(visible: Boolean) {
        val backup =
            findPreference<SettingsWarningPreference>("PREF_BACKUP") ?: return
        backup.setWarningVisible(visible)
    }

    // Apply the system insets as margins and as bottom padding of the list
    private fun applyWindowInsetsListener() {
        // Top, left and right insets become margins of the main layout. The bottom margin stays 0
        // and the bottom inset becomes list padding, so the list can scroll behind the navigation
        // bar or keyboard. For example, a 48 px bottom inset gives the list 48 px of bottom
        // padding and the layout no bottom margin. Returning CONSUMED stops child views from
        // applying the insets again.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, windowInsets ->
            val systemBarsInsets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()
            )
            val params = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = systemBarsInsets.top
            params.bottomMargin = 0
            params.leftMargin = systemBarsInsets.left
            params.rightMargin = systemBarsInsets.right
            mainLayout.layoutParams = params
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop,
                recyclerView.paddingRight,
                systemBarsInsets.bottom
            )

            WindowInsetsCompat.CONSUMED
        }
    }

    // Utilities
    private fun updateNotificationPreference(visible: Boolean) {
        val notifications = findPreference<SettingsWarningPreference>("PREF_NOTIFICATIONS")
        // Unlike the backup entry, this hides or shows the whole entry; it is visible only while
        // the app can't post notifications.
        notifications?.isVisible = visible
    }

    private fun setPreferenceIcon(prefKey: String, resDrawable: Int, colorSecondary: Int) {
        val icon = AppUtils.getTintedDrawable(activityContext, resDrawable, colorSecondary)
        // The icon is skipped if the key is missing from the XML.
        findPreference<Preference>(prefKey)?.icon = icon
    }

    private fun setPreferenceIcons() {
        val colorSecondary = AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary)
        setPreferenceIcon("PREF_INTERFACE", R.drawable.action_interface, colorSecondary)
        setPreferenceIcon("PREF_NOTIFICATIONS", R.drawable.action_notification, colorSecondary)
        setPreferenceIcon("PREF_BACKUP", R.drawable.action_cloud_upload, colorSecondary)
        setPreferenceIcon("PREF_EXPORT", R.drawable.action_export, colorSecondary)
        setPreferenceIcon("PREF_FEEDBACK", R.drawable.action_feedback, colorSecondary)
        setPreferenceIcon("PREF_ABOUT", R.drawable.action_info, colorSecondary)
    }

    private fun setAboutSummary() {
        val pref = findPreference<Preference>("PREF_ABOUT")
        pref ?: return

        // The app name is substituted into the about_app format string.
        val summary = String.format(getString(R.string.about_app), getString(R.string.app_name))
        pref.summary = summary
    }

    // Set the default toolbar
    private fun setupToolbar() {
        toolbar.setBackgroundColor(backgroundColor)
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        val actionBar = (activityContext as AppCompatActivity).supportActionBar ?: return
        actionBar.setTitle(R.string.settings)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
    }

    // Make sure the hidden preference is actually removed from the layout
    private fun setupUpgradePreference() {
        // If the user is premium, we should remove this option
        val upgradePreference = findPreference<Preference>("PREF_UPGRADE")
        if (null != upgradePreference) {
            if (BillingManager.isPremium(activityContext)) {
                // The entry is removed from the screen entirely, so later lookups of PREF_UPGRADE
                // return null.
                preferenceScreen.removePreference(upgradePreference)
            }
        }
    }

    /**
     * The provider is tied to the view lifecycle at RESUMED, so its items exist only while the
     * view is resumed and are removed automatically when the view is destroyed.
     */
    private fun setupMenuProvider() {
        // Clicking a menu item in the toolbar
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onPrepareMenu(menu: Menu) {
                updateMenuVisibility(menu)
                tintActionIcons(menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return handleMenuItem(menuItem)
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.settings_menu, menu)
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    // Make sure the menu is usable
    private fun updateMenuVisibility(menu: Menu) {
        val debug = menu.findItem(R.id.action_debug)
        // The debug action is always hidden on this screen, and the beta action appears only in
        // beta builds.
        debug?.isVisible = false
        val beta = menu.findItem(R.id.action_beta)
        beta?.isVisible = AppUtils.isBetaVersion(activityContext)
    }

    // Adjust the view for the current theme mode
    private fun applyThemeMode() {
        if (AppUtils.isLightMode(activityContext)) {
            AppUtils.enableLightStatusBar(activityContext)
        } else {
            AppUtils.disableLightStatusBar(activityContext)
        }
    }

    // I have to use a reference that implements the interface
    private fun setSupportClickListener() {
        val support = findPreference<SettingsSupportPreference>("PREF_SUPPORT") ?: return
        // After this call, the support preference's buttons call back into this fragment's
        // SupportListener methods.
        support.setFragment(this)
    }

    // Show a dialog
    private fun showDialog(dialogFragment: DialogFragment) {
        // Actually show the dialog
        dialogFragment.show(activityContext.supportFragmentManager, null)
    }

    // Replace the current fragment
    private fun replaceWithFragment(fragment: Fragment, tag: String) {
        // Use the same animations as in the main screen
        activityContext.supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_new_enter,
                R.anim.fragment_old_exit,
                R.animator.fragment_old_reenter,
                0
            )
            .replace(R.id.content_frame, fragment, tag).addToBackStack(null).commit()
    }

    private fun openNotificationSettings() {
        // Opens the system notification page for this app's package, where the user can allow the
        // notifications that the warning entry reports as blocked.
        val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        i.putExtra(Settings.EXTRA_APP_PACKAGE, activityContext.packageName)
        startActivity(i)
    }

    /**************************/
    /*** Override functions ***/
    /**************************/

    // Simple layout
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Prepare the layout
        bindViews(view)
        applyWindowBackground()
        applyWindowInsetsListener()
        setupToolbar()
        applyThemeMode()
        setupMenuProvider()
        setPreferenceIcons()
        // Finally show the support announcement
        showSupportAnnouncement(savedInstanceState)
    }

    // Click on the settings entries
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Keys not listed here, such as PREF_SUPPORT, fall through without an action, yet the
        // method still returns true, so every click counts as handled.
        when (preference.key) {
            "PREF_BACKUP" -> {
                replaceWithFragment(SettingsBackupFragment(), "SettingsBackupFragment")
            }

            "PREF_FEEDBACK" -> {
                val feedbackDialog = FeedbackDialog()
                showDialog(feedbackDialog)
            }

            "PREF_ABOUT" -> {
                replaceWithFragment(SettingsAboutFragment(), "SettingsAboutFragment")
            }

            "PREF_INTERFACE" -> {
                replaceWithFragment(SettingsInterfaceFragment(), "SettingsInterfaceFragment")
            }

            "PREF_NOTIFICATIONS" -> {
                openNotificationSettings()
            }

            "PREF_UPGRADE" -> {
                showPurchaseScreen()
            }

            "PREF_EXPORT" -> {
                exportData()
            }
        }
        return true
    }

    // Setup the preferences
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This runs from super.onCreate, after activityContext and sharedPrefs are set, so the
        // premium check in setupUpgradePreference can use them.
        setPreferencesFromResource(R.xml.settings_fragment, rootKey)
        // Additional setup
        setupUpgradePreference()
        setAboutSummary()
        setSupportClickListener()
    }

    override fun onUpgradeClick() {
        // Just-in-case
        if (BillingManager.isPremium(activityContext)) {
            // Premium users get a thank-you snackbar instead of the purchase screen.
            Snackbar.make(listView, R.string.already_done_thanks, Snackbar.LENGTH_SHORT).show()
            return
        }

        // Purchase screen
        showPurchaseScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Init fields first
        initActivityContext()
        // super.onCreate is called last because it triggers onCreatePreferences, which needs these
        // fields.
        initPreferencesAndColor()
        // Finally
        super.onCreate(savedInstanceState)
    }

    override fun onRateClick() {
        // The rated flag is saved before refreshing, so the support preference can read the new
        // value. The clear-task and new-task flags open the store link in a separate task.
        sharedPrefs.edit().putBoolean("PREF_RATE_APP", true).apply()
        refreshSupportPreference()
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(getString(R.string.link_periodically))
        try {
            startActivity(intent)
        } catch (ignored: Exception) {
            // No google play installed in the device?
            Snackbar.make(listView, R.string.error, Snackbar.LENGTH_SHORT).show()
        }
    }

    // Prompt the user to share the exported file
    fun shareCsvExport(csvUri: Uri?) {
        // Parsing errors
        if (null == csvUri) {
            // A null uri means the export produced no file, so the user only sees an error.
            Snackbar.make(listView, R.string.error, Snackbar.LENGTH_LONG).show()
            return
        }

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activityContext.getString(R.string.app_name))
        shareIntent.putExtra(Intent.EXTRA_STREAM, csvUri)
        shareIntent.type = "text/csv"
        // The chooser lets the user pick the target app for the CSV attachment instead of using a
        // default handler.
        val finalIntent = Intent.createChooser(shareIntent, activityContext.getString(R.string.export_infinitive))
        activityContext.startActivity(finalIntent)
    }

    // Called once the events have been loaded
    override fun onEventsLoaded(ids: ArrayList<Int>, names: ArrayList<String>) {
        // Nothing to export
        if (ids.isEmpty() || names.isEmpty()) {
            // Either list being empty counts as nothing to export, and no dialog is shown.
            Snackbar.make(listView, R.string.empty_state_widget, Snackbar.LENGTH_LONG).show()
            return
        }

        // Let the user pick the events to export
        val eventsDialog = EventExportDialog.newInstance(ids, names)
        showDialog(eventsDialog)
    }

    override fun onInstallClick() {
        // The install action only thanks the user and starts nothing.
        Snackbar.make(listView, R.string.already_done_thanks, Snackbar.LENGTH_SHORT).show()
    }

    override fun onStart() {
        super.onStart()
        // The app bar lifts based on the list's scroll position. Both warnings are re-checked on
        // each start, so returning from the system notification settings updates the entries.
        appBarLayout.liftOnScrollTargetViewId = recyclerView.id
        // Setup the warning
        updateNotificationWarning()
        checkAutoBackupAccount()
    }
}
