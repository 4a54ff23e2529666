/*
 * Builds the "About" settings screen from the settings_about XML preference hierarchy and sends
 * each row's click to a link, the feedback dialog or the Play Store listing. onCreate captures the
 * host activity and the themed background colour first, before any view exists. onViewCreated then
 * binds the toolbar, app bar and preference list, and styles the window, insets, action bar,
 * status bar and row icons. A menu provider routes the toolbar's up button to a fragment
 * back-stack pop, and onResume links the app bar's lift-on-scroll to the list.
 */
package app.periodically.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import app.periodically.R
import app.periodically.util.AppUtils
import app.periodically.util.FeedbackDialog

class SettingsAboutFragment : PreferenceFragmentCompat() {

    /**
     * Set in onCreate and read by almost every helper afterwards, so none of them may run before
     * onCreate.
     */
    private lateinit var activityContext: FragmentActivity

    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView

    /**
     * Resolved once from the theme attribute and shared by the window decor view and the toolbar
     * so both paint the same colour.
     */
    private var backgroundColor = 0

    private fun initActivityContext() {
        activityContext = requireActivity()
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.preference_main)
        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.appbar_layout)
        // listView is the RecyclerView that PreferenceFragmentCompat creates, so this binding is
        // only valid once the fragment's view exists.
        recyclerView = listView
    }

    private fun loadBackgroundColor() {
        backgroundColor = AppUtils.resolveAttributeData(activityContext, R.attr.myBackgroundColor)
    }

    private fun openPlayStore() {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // CLEAR_TASK takes effect only together with NEW_TASK; together they start the target
            // in a fresh task, clearing any existing task for it.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            data = Uri.parse(getString(R.string.link_periodically))
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activityContext, R.string.error_google_play_not_found, Toast.LENGTH_LONG).show()
        }
    }

    private fun handleHomeItem(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activityContext.supportFragmentManager.popBackStack()
            return true
        }
        return false
    }

    private fun applyWindowBackground() {
        activityContext.window.decorView.setBackgroundColor(backgroundColor)
    }

    private fun setupWindowInsets() {
        // Top, left and right insets become margins, but the bottom margin stays 0. The bottom
        // inset becomes list padding instead, so rows can scroll under the navigation bar or
        // keyboard. For example, a 48px navigation bar gives bottomMargin 0 and a list bottom
        // padding of 48.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { v, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                or WindowInsetsCompat.Type.displayCutout()
                or WindowInsetsCompat.Type.ime(),
            )
            val params = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = insets.top
            params.bottomMargin = 0
            params.leftMargin = insets.left
            params.rightMargin = insets.right
            mainLayout.layoutParams = params

            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop,
                recyclerView.paddingRight,
                insets.bottom,
            )
            // Consuming the insets keeps child views from applying the same offsets a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setPreferenceIcon(key: String, @DrawableRes iconRes: Int, tintColor: Int) {
        val drawable = AppUtils.getTintedDrawable(activityContext, iconRes, tintColor)
        // If the key is missing from the inflated hierarchy, the lookup yields null and the icon
        // is simply not set.
        findPreference<Preference>(key)?.icon = drawable
    }

    private fun setPreferenceIcons() {
        // One tint is resolved here and reused for all five icons.
        val tintColor = AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary)
        setPreferenceIcon("PREF_WEBSITE", R.drawable.action_website, tintColor)
        setPreferenceIcon("PREF_PRIVACY_POLICY", R.drawable.action_lock, tintColor)
        setPreferenceIcon("PREF_EMAIL", R.drawable.action_feedback, tintColor)
        setPreferenceIcon("PREF_TWITTER", R.drawable.action_twitterx, tintColor)
        setPreferenceIcon("PREF_GOOGLE_PLAY", R.drawable.action_google_play, tintColor)
    }

    private fun setupToolbar() {
        toolbar.setBackgroundColor(backgroundColor)
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        val actionBar = (activityContext as AppCompatActivity).supportActionBar ?: return
        // The app name is substituted into the about_app format string.
        actionBar.title = String.format(getString(R.string.about_app), getString(R.string.app_name))
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
    }

    private fun setupMenu() {
        // Bound to the view lifecycle and active only while RESUMED, so the provider is removed
        // with the view. It inflates nothing because it handles only the up button.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return handleHomeItem(menuItem)
            }

            override fun onPrepareMenu(menu: Menu) {
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun applyThemeMode() {
        if (AppUtils.isLightMode(activityContext)) {
            AppUtils.enableLightStatusBar(activityContext)
        } else {
            AppUtils.disableLightStatusBar(activityContext)
        }
    }

    private fun showFeedbackDialog(dialog: FeedbackDialog) {
        dialog.show(activityContext.supportFragmentManager, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both fields are filled before super.onCreate, which runs onCreatePreferences, so every
        // later callback finds them set.
        initActivityContext()
        loadBackgroundColor()
        super.onCreate(savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_about, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super.onViewCreated has built the list, and before the helpers below, because
        // they all use the bound views.
        bindViews(view)
        applyWindowBackground()
        setupWindowInsets()
        setupToolbar()
        applyThemeMode()
        setupMenu()
        setPreferenceIcons()
    }

    override fun onResume() {
        super.onResume()
        // Tells the app bar to lift when the preference list scrolls.
        appBarLayout.liftOnScrollTargetViewId = recyclerView.id
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        when (preference.key) {
            "PREF_WEBSITE" -> {
                AppUtils.openLink(activityContext, getString(R.string.link_website))
            }
            "PREF_PRIVACY_POLICY" -> {
                AppUtils.openLink(activityContext, getString(R.string.link_privacy_policy))
            }
            "PREF_TWITTER" -> {
                AppUtils.openLink(activityContext, getString(R.string.link_twitter))
            }
            "PREF_EMAIL" -> {
                showFeedbackDialog(FeedbackDialog())
            }
            "PREF_GOOGLE_PLAY" -> {
                openPlayStore()
            }
        }
        // Returns true for every key, including ones not listed above, so every click is reported
        // as handled.
        return true
    }
}
