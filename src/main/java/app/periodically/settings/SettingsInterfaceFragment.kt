/*
 * Shows the interface settings screen, a preference list whose rows open picker dialogs and whose
 * summaries show each stored choice. onCreate reads the option arrays and background color before
 * the preference tree is built, and onViewCreated then wires views, insets, toolbar, status bar,
 * menu and icons. Between onResume and onPause the fragment listens to the default
 * SharedPreferences, so a value written while the screen is showing refreshes the matching summary
 * and can trigger widget refresh, night-mode changes or recreation of the activity. Each summary
 * is found by locating the stored value in a values array and taking the description at the same
 * index.
 */
package app.periodically.settings

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import app.periodically.R
import app.periodically.widget.WidgetProvider

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar

import app.periodically.reminder.createNotificationChannels
import app.periodically.settings2.LanguagePreferenceDialog
import app.periodically.settings2.ListStyleDialog
import app.periodically.settings2.ThemeDialog
import app.periodically.settings2.WeekStartDialog
import app.periodically.settings2.WidgetStyleDialog
import app.periodically.util.AppUtils

class SettingsInterfaceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    // Settings fields
    private lateinit var sharedPrefs: SharedPreferences
    /**
     * Values and descriptions arrays form pairs: entry i of a values array is labelled by entry i
     * of its descriptions array, so each pair must have matching length and order.
     */
    private lateinit var themeValues: IntArray
    private lateinit var themeDescriptions: Array<String>
    private lateinit var languageValues: Array<String>
    private lateinit var languageDescriptions: Array<String>
    private lateinit var weekStartValues: IntArray
    private lateinit var weekStartDescriptions: Array<String>
    private lateinit var listStyleValues: IntArray
    private lateinit var listStyleDescriptions: Array<String>
    /**
     * Resolved from the theme attribute myBackgroundColor and painted on both the window and the
     * toolbar.
     */
    private var backgroundColor = 0

    // Context fields
    private lateinit var activityContext: FragmentActivity

    // UI fields
    private lateinit var mainLayout: View
    private lateinit var toolbar: MaterialToolbar
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var recyclerView: RecyclerView

    /**
     * Unregistering here means no change callbacks arrive while paused; onResume registers again.
     */
    override fun onPause() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Summaries are recomputed first because changes made while paused were not delivered to
        // the listener.
        updateSummaries()
        appBarLayout.liftOnScrollTargetViewId = recyclerView.id
        sharedPrefs.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * The activity and option arrays are set before super.onCreate, so every later callback that
     * reads them finds them initialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        captureActivity()
        initOptions()
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are bound first because the insets, toolbar and background steps below use the
        // bound fields.
        bindViews(view)
        applyBackgroundColor()
        setupInsets()
        setupToolbar()
        updateSystemBars()
        setupMenuProvider()
        setPreferenceIcons()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_interface, rootKey)
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences,
        key: String?,
    ) {
        // A null key is ignored, and keys not listed below cause no action.
        key?.let {
            when (it) {
                "PREF_LIST_STYLE" -> updateListStyleSummary()
                "PREF_LANGUAGE" -> {
                    // Notification channels and widgets are rebuilt before recreate() restarts the
                    // activity, which discards this fragment's views and shows the screen again
                    // under the new language.
                    createNotificationChannels(activityContext)
                    updateLanguageSummary()
                    WidgetProvider.refreshWidgets(activityContext)
                    activityContext.recreate()
                }
                "PREF_THEME" -> {
                    updateThemeSummary()
                    AppUtils.applyNightMode(activityContext)
                }
                "PREF_WEEK_START" -> updateWeekStartSummary()

                "PREF_WIDGET_STYLE" -> {
                    updateWidgetStyleSummary()
                    WidgetProvider.refreshWidgets(activityContext)
                }
            }
        }
    }

    /**
     * Returns true for every preference, so any click counts as handled even when its key opens no
     * dialog.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        preference.key?.let { key ->
            when (key) {
                "PREF_THEME" -> showPickerDialog(ThemeDialog())
                "PREF_LANGUAGE" -> showPickerDialog(LanguagePreferenceDialog())
                "PREF_WEEK_START" -> showPickerDialog(WeekStartDialog())
                "PREF_LIST_STYLE" -> showPickerDialog(ListStyleDialog())
                "PREF_WIDGET_STYLE" -> showPickerDialog(WidgetStyleDialog())
            }
        }
        return true
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun initOptions() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)

        backgroundColor =
            AppUtils.resolveAttributeData(activityContext, R.attr.myBackgroundColor)

        languageValues = resources.getStringArray(R.array.pref_language_values)
        languageDescriptions = resources.getStringArray(R.array.pref_language)

        weekStartValues = resources.getIntArray(R.array.pref_week_start_values)
        // Labels come from the weekday names at indexes 5, 6 and 0 and pair by position with
        // pref_week_start_values, which must therefore hold exactly three entries in that order.
        val weekDayNames = AppUtils.getWeekdayNames(activityContext)
        weekStartDescriptions =
            arrayOf(weekDayNames[5], weekDayNames[6], weekDayNames[0])

        listStyleValues = resources.getIntArray(R.array.pref_list_style_values)
        listStyleDescriptions =
            resources.getStringArray(R.array.pref_list_style_descriptions)

        // From Android Q on, a third theme value 2 labelled system default is offered; earlier
        // versions get only 0 and 1, matching the defaults in readThemePreference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            themeValues = intArrayOf(
                0,
                1,
                2,
            )
            themeDescriptions =
                arrayOf(
                    getString(R.string.light_theme_adjective),
                    getString(R.string.dark_theme_adjective),
                    getString(R.string.system_default),
                )
        } else {
            themeValues = intArrayOf(
                0,
                1,
            )
            themeDescriptions =
                arrayOf(
                    getString(R.string.light_theme_adjective),
                    getString(R.string.dark_theme_adjective),
                )
        }
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.preference_main)
        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.appbar_layout)
        // listView is the RecyclerView that PreferenceFragmentCompat creates for the preference
        // rows.
        recyclerView = listView
    }

    private fun setupInsets() {
        // Top, left and right insets become margins on the main layout, while the bottom inset
        // becomes list padding so rows can scroll behind the bars or keyboard yet the last row
        // stays reachable. For example, a 24 px status bar with a 300 px keyboard open gives
        // topMargin 24 and bottom padding 300. Returning CONSUMED stops the insets from reaching
        // child views.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, windowInsets ->
            val insets =
                windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime(),
                )

            mainLayout.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = insets.top
                bottomMargin = 0
                leftMargin = insets.left
                rightMargin = insets.right
            }

            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop,
                recyclerView.paddingRight,
                insets.bottom,
            )

            WindowInsetsCompat.CONSUMED
        }
    }

    private fun applyBackgroundColor() {
        activityContext.window.decorView.setBackgroundColor(backgroundColor)
    }

    private fun setupToolbar() {
        toolbar.setBackgroundColor(backgroundColor)
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        // Without an action bar the title and up button are skipped.
        val actionBar = (activityContext as AppCompatActivity).supportActionBar ?: return

        actionBar.setTitle(R.string.interface_noun)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
    }

    private fun setupMenuProvider() {
        // Bound to viewLifecycleOwner at RESUMED, so the provider acts only while the view is
        // resumed and goes away with the view. It adds no items and only handles the up button.
        activityContext.addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(
                    menu: Menu,
                    menuInflater: MenuInflater,
                ) = Unit

                override fun onPrepareMenu(menu: Menu) = Unit

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    return onNavigateUpSelected(menuItem)
                }
            },
            viewLifecycleOwner,
            Lifecycle.State.RESUMED,
        )
    }

    private fun updateSystemBars() {
        // In light mode a light status bar is used, giving dark icons on the light background.
        if (AppUtils.isLightMode(activityContext)) {
            AppUtils.enableLightStatusBar(activityContext)
        } else {
            AppUtils.disableLightStatusBar(activityContext)
        }
    }

    private fun setPreferenceIcons() {
        // Every icon is tinted with colorSecondary; the widget style row reuses the list style
        // drawable.
        val color = AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary)
        setPreferenceIcon("PREF_THEME", R.drawable.action_palette, color)
        setPreferenceIcon("PREF_LANGUAGE", R.drawable.action_language, color)
        setPreferenceIcon("PREF_WEEK_START", R.drawable.action_calendar, color)
        setPreferenceIcon("PREF_LIST_STYLE", R.drawable.action_list_style, color)
        setPreferenceIcon("PREF_WIDGET_STYLE", R.drawable.action_list_style, color)
    }

    private fun setPreferenceIcon(
        key: String,
        @DrawableRes iconRes: Int,
        color: Int,
    ) {
        val drawable = AppUtils.getTintedDrawable(activityContext, iconRes, color)
        // A key missing from settings_interface is skipped without error.
        findPreference<Preference>(key)?.setIcon(drawable)
    }

    private fun updateSummaries() {
        updateThemeSummary()
        updateLanguageSummary()
        updateWeekStartSummary()
        updateListStyleSummary()
        updateWidgetStyleSummary()
    }

    private fun updateThemeSummary() {
        // If the stored value has no match, the summary is left as it was; for example a stored 2
        // on a pre-Q device matches nothing in the two-entry array.
        val preference = findPreference<Preference>("PREF_THEME") ?: return

        val selectedValue = themePref

        for (i in themeValues.indices) {
            if (themeValues[i] == selectedValue) {
                preference.summary = themeDescriptions[i]
                break
            }
        }
    }

    /**
     * The default is 2, the system-default entry, on Q and later, and 0, the first entry, before
     * that, so an unset preference always matches an entry in themeValues.
     */
    private fun readThemePreference(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return sharedPrefs.getInt("PREF_THEME", 2)
        } else {
            return sharedPrefs.getInt("PREF_THEME", 0)
        }
    }

    private val themePref: Int
        get() = readThemePreference()

    private fun updateListStyleSummary() {
        val preference = findPreference<Preference>("PREF_LIST_STYLE") ?: return

        val selectedValue = listStylePref

        for (i in listStyleValues.indices) {
            if (listStyleValues[i] == selectedValue) {
                preference.summary = listStyleDescriptions[i]
                break
            }
        }
    }

    private val listStylePref: Int
        get() = sharedPrefs.getInt("PREF_LIST_STYLE", 0)

    /**
     * Widget style shares the list style values and labels, so both rows map stored numbers the
     * same way.
     */
    private fun updateWidgetStyleSummary() {
        val preference = findPreference<Preference>("PREF_WIDGET_STYLE") ?: return

        val selectedValue = widgetStylePref

        for (i in listStyleValues.indices) {
            if (listStyleValues[i] == selectedValue) {
                preference.summary = listStyleDescriptions[i]
                break
            }
        }
    }

    private val widgetStylePref: Int
        get() = sharedPrefs.getInt("PREF_WIDGET_STYLE", 0)

    private fun updateLanguageSummary() {
        val preference = findPreference<Preference>("PREF_LANGUAGE") ?: return

        val selectedValue = languagePref

        for (i in languageValues.indices) {
            if (languageValues[i] == selectedValue) {
                preference.summary = languageDescriptions[i]
                break
            }
        }
    }

    private val languagePref: String?
        get() = sharedPrefs.getString("PREF_LANGUAGE", "default")

    private fun updateWeekStartSummary() {
        val preference = findPreference<Preference>("PREF_WEEK_START") ?: return

        val selectedValue = weekStartPref

        for (i in weekStartValues.indices) {
            if (weekStartValues[i] == selectedValue) {
                preference.summary = weekStartDescriptions[i]
                break
            }
        }
    }

    private val weekStartPref: Int
        get() = sharedPrefs.getInt("PREF_WEEK_START", 0)

    private fun showPickerDialog(dialog: DialogFragment) {
        // Shown with the activity's fragment manager and no tag; the dialog itself writes the
        // choice, and the change listener then updates the summary.
        dialog.show(activityContext.supportFragmentManager, null)
    }

    /**
     * android.R.id.home is the toolbar's up arrow; popping the back stack leaves this screen, and
     * other items return false so other handlers can take them.
     */
    private fun onNavigateUpSelected(item: MenuItem) =
        if (item.itemId ==
            android.R.id.home
        ) {
            activityContext.supportFragmentManager.popBackStack()
            true
        } else {
            false
        }
}
