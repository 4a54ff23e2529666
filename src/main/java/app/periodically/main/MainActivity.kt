/*
 * Hosts the app's single content frame and acts as the callback hub for billing, background tasks
 * and settings screens. On a fresh start it reads the onboarding flag from sharedPrefs and shows
 * either the onboarding start screen or the event list, plus an event detail screen when the
 * launch intent asks for one. Task and billing results arrive here and are forwarded to whichever
 * fragment is found under a fixed tag; if no such fragment is attached, the result is dropped.
 * billingHelper is created before anything else, refreshed on every resume and disconnected on
 * destroy.
 */
package app.periodically.main

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.periodically.R
import app.periodically.settings.SettingsBackupFragment
import app.periodically.settings.SettingsFragment
import app.periodically.settings2.ExportDatabaseTask
import app.periodically.settings2.ImportDatabaseTask
import app.billing.BillingCallbacks
import app.billing.BillingManager
import app.billing.PurchaseFragment
import app.periodically.events2.EventDetailFragment
import app.periodically.events2.EventEditFragment
import app.periodically.events2.EventListFragment
import app.periodically.events2.EventNameCheckTask
import app.periodically.events2.ExportCsvTask
import app.periodically.events2.UpdateHistoryNoteTask
import helpers.WindowAttributesHelper
import app.onboarding.OnboardingListener
import app.onboarding.StartFragment
import app.periodically.util.AppUtils

class MainActivity : AppCompatActivity(),
    OnboardingListener,
    BillingCallbacks,
    EventNameCheckTask.NameCheckListener,
    UpdateHistoryNoteTask.NoteSavedListener,
    ExportDatabaseTask.ExportCallback,
    ImportDatabaseTask.ImportCallback,
    ExportCsvTask.ExportListener {
    
    /**
     * Assigned in initHelpers before routeByOnboarding reads the onboarding flag, so onCreate must
     * call initHelpers first.
     */
    private lateinit var sharedPrefs: SharedPreferences
    /**
     * Created once per activity instance; restorePurchases runs on every onResume and
     * endConnection on onDestroy or when disconnectBilling is called.
     */
    private lateinit var billingHelper: BillingManager

    /**
     * Hands the framework the context returned by AppUtils.createLocalizedContext, so resource
     * lookups in this activity go through that context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppUtils.createLocalizedContext(base))
    }

    private fun initHelpers() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        billingHelper = BillingManager(this)
    }

    /**
     * setTheme only affects views inflated afterwards, so it has to run before super.onCreate and
     * setContentView, as onCreate does.
     */
    private fun applyTheme() {
        setTheme(R.style.ThemeDayNight)
    }

    /**
     * On API 30 and up the window may draw into the display cutout on every edge (ALWAYS); on API
     * 28 and 29 it uses DEFAULT; below API 28 the attributes are left unchanged.
     */
    private fun applyWindowAttributes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowAttributesHelper.setCutoutMode(window.attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) WindowAttributesHelper.setCutoutMode(window.attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT)
    }

    /**
     * Order matters: sharedPrefs must exist before routing, and the theme and window flags must be
     * set before super.onCreate builds the window.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        initHelpers()
        applyTheme()
        applyWindowAttributes()
        
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.main_activity)

        // Routing runs only on a fresh start; after recreation the fragment manager restores the
        // fragments, and routing again would replace them and reapply the launch extras.
        if (savedInstanceState == null) routeByOnboarding()
    }

    /**
     * The event list always becomes the base screen, so a detail screen opened from the extras
     * sits on the back stack and Back returns to the list.
     */
    private fun handleIntentExtras() {
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, EventListFragment()).commit()

        /* When launching from recents, suppress opening the earlier active fragment */
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            /* Handle CANCEL_NOTIFICATION intent extra */
            if (intent.getBooleanExtra("CANCEL_NOTIFICATION", false)) {
                /* Cancel notification with specified EVENT_ID */
                val mNotifyMgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // A missing EVENT_ID cancels notification id 0.
                mNotifyMgr.cancel(intent.getIntExtra("EVENT_ID", 0))
            }

            /* Handle OPEN_EVENT_DASHBOARD intent extra */
            if (intent.getBooleanExtra("OPEN_EVENT_DASHBOARD", false)) {
                /* Launch EventDetailFragment with specified EVENT_ID parameter */
                val arguments = Bundle().apply {
                    // Missing extras fall back to id 0, a null name and color index 0.
                    putInt("EVENT_ID", intent.getIntExtra("EVENT_ID", 0))
                    putString("EVENT_NAME", intent.getStringExtra("EVENT_NAME"))
                    putInt("EVENT_COLOR_INDEX", intent.getIntExtra("EVENT_COLOR_INDEX", 0))
                }
                val eventDetailFragment: Fragment = EventDetailFragment()
                eventDetailFragment.arguments = arguments
                // The "DashboardFragment" tag is the one onNoteSaved looks up to forward note
                // results.
                supportFragmentManager.beginTransaction()
                    .setCustomAnimations(0, 0, R.animator.fragment_old_reenter, 0)
                    .replace(R.id.content_frame, eventDetailFragment, "DashboardFragment")
                    .addToBackStack(null)
                    .commit()
                /* Reset the intent so that the extras do not activate again */
                intent.replaceExtras(null as Bundle?)
            }
        }
    }

    /**
     * The onboarding flag defaults to false, so a first launch, or one after the preferences were
     * cleared, shows onboarding.
     */
    private fun routeByOnboarding() {
        if (sharedPrefs.getBoolean("PREF_ONBOARDING_COMPLETED", false))
            handleIntentExtras()
        else
            showOnboarding()
    }

    private fun showOnboarding() {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.content_frame, StartFragment(), null)
            .commit()
    }

    /**
     * Same steps as onOnboardingCompleted: store the flag so later launches skip onboarding, clear
     * any onboarding screens from the back stack, then show the list.
     */
    override fun onOnboardingFinished() {
        sharedPrefs.edit {putBoolean("PREF_ONBOARDING_COMPLETED", true)}
        popAllBackStack()
        handleIntentExtras()
    }

    override fun onOnboardingCompleted() {
        sharedPrefs.edit {putBoolean("PREF_ONBOARDING_COMPLETED", true)}
        popAllBackStack()
        handleIntentExtras()
    }

    /**
     * Pops once for each entry counted at the start; because popBackStack is asynchronous, the
     * pops are queued rather than applied during the loop.
     */
    private fun popAllBackStack() {
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        for (i in 0 until backStackEntryCount) {
            supportFragmentManager.popBackStack()
        }
    }

    private fun refreshBilling() {
        billingHelper.restorePurchases()
    }

    /* Billing helper overrides */
    override fun refreshPrices() {
        billingHelper.refreshPrices()
    }

    override fun disconnectBilling() {
        billingHelper.endConnection()
    }

    override fun purchasePremium() {
        billingHelper.purchasePremium()
    }

    /**
     * Price and purchase updates reach the purchase screen only while it is attached under the
     * "PurchaseFragment" tag; otherwise they are ignored.
     */
    override fun onPurchaseUpdated(productId: String, price: String) {
        val purchaseFragment = supportFragmentManager.findFragmentByTag("PurchaseFragment")
            ?: return
        (purchaseFragment as PurchaseFragment).onPurchaseUpdated(productId, price)
    }

    /* Settings fragments callback implementations */
    override fun onExportFinished(uri: Uri?) {
        // The two onExportFinished overloads differ only by parameter: a Uri result goes to the
        // screen tagged "SettingsFragment" for sharing, and an Int result code goes to the backup
        // screen.
        val settingsFragment = supportFragmentManager.findFragmentByTag("SettingsFragment")
            ?: return
        (settingsFragment as SettingsFragment).shareCsvExport(uri)
    }

    override fun onExportFinished(resultCode: Int) {
        val settingsFragment = supportFragmentManager.findFragmentByTag("SettingsBackupFragment")
            ?: return
        (settingsFragment as SettingsBackupFragment).onManualBackupResult(resultCode)
    }

    override fun onImportFinished(resultCode: Int, prefName: String) {
        val settingsFragment = supportFragmentManager.findFragmentByTag("SettingsBackupFragment")
            ?: return
        (settingsFragment as SettingsBackupFragment).onRestoreResult(resultCode, prefName)
    }

    /**
     * CLEAR_TOP removes any activities above an existing MainActivity before it is started again;
     * finish() then closes this instance. The slide animation uses overrideActivityTransition on
     * API 34 and up and the deprecated call below that.
     */
    override fun restartActivity() {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                R.anim.activity_slide_in_from_right,
                R.anim.activity_slide_out_to_left
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left)
        }
        finish()
    }

    /**
     * refreshMenu and refreshOptionsMenu do the same thing: both make the options menu rebuild.
     */
    override fun refreshMenu() {
        invalidateOptionsMenu()
    }

    override fun refreshOptionsMenu() {
        invalidateOptionsMenu()
    }

    /* EventNameCheckTask utility callback implementation */
    override fun onNameChecked(isDuplicate: Boolean) {
        // The duplicate-name result is applied only if the edit screen is still attached under
        // "EventEditFragment".
        val eventEditFragment = supportFragmentManager.findFragmentByTag("EventEditFragment")
            ?: return
        (eventEditFragment as EventEditFragment).onDuplicateNameChecked(isDuplicate)
    }

    /**
     * While the detail screen is attached, a null dateYmd throws at the !! before the marker is
     * updated.
     */
    override fun onNoteSaved(dateYmd: String?, saved: Boolean) {
        val eventDetailFragment = supportFragmentManager.findFragmentByTag("DashboardFragment")
            ?: return
        (eventDetailFragment as EventDetailFragment).updateNoteMarker(dateYmd!!, saved)
    }

    override fun onResume() {
        super.onResume()
        refreshBilling()
    }

    /**
     * The billing connection is ended before super.onDestroy runs.
     */
    override fun onDestroy() {
        billingHelper.endConnection()
        super.onDestroy()
    }
}
