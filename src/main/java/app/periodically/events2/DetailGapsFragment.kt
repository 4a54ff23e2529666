/*
 * Shows the longest gaps for one event over a chosen date range, plus that range's occurrence
 * count and average interval. onCreate reads the event id, name and color index from the arguments
 * and builds the colors and formatters. onViewCreated binds the views, styles the window and
 * toolbar, and then starts two background tasks through loadData. Each task reports back to this
 * fragment: one fills the totals row and the other fills up to ten gap rows. The spinner position
 * is kept in selectedRange, survives recreation through the saved-state bundle, and reruns both
 * tasks when it changes.
 */
package app.periodically.events2

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat as WindowInsets
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import app.periodically.R
import app.periodically.util.AppUtils
import app.periodically.util.DateFormats
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Implements both task listener interfaces, so loadGapRows and loadStats can pass this same
 * instance as the callback to each task.
 */
class DetailGapsFragment :
    Fragment(), HistoryStatsTask2.StatsListener, RangeStatsTask.RangeStatsCallback {
    // ------------------------------------------------------------------
    // region Views
    // ------------------------------------------------------------------
    private lateinit var mainLayout: View
    /**
     * Its lift-on-scroll target is set in onStart to the scroll view's id.
     */
    private lateinit var appBarLayout: AppBarLayout
    /**
     * Its selected position is the range option index stored in selectedRange.
     */
    private lateinit var rangeSpinner: Spinner
    private lateinit var toolbar: MaterialToolbar
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var secondaryLayout: View
    private lateinit var totalOccurrencesView: TextView
    private lateinit var totalAverageView: TextView
    /**
     * Holds all gap rows; the whole block is faded in after every row update.
     */
    private lateinit var linesLayout: View
    /**
     * Rows 1 to 9 each have a container that is hidden when their slot has no start date. Row 0
     * has no container and is never hidden.
     */
    private lateinit var gapLine1View: View
    private lateinit var gapLine2View: View
    private lateinit var gapLine3View: View
    private lateinit var gapLine4View: View
    private lateinit var gapLine5View: View
    private lateinit var gapLine6View: View
    private lateinit var gapLine7View: View
    private lateinit var gapLine8View: View
    private lateinit var gapLine9View: View
    /**
     * When the first slot is empty, this shows the no_intervals message instead of a date.
     */
    private lateinit var gapStart0View: TextView
    private lateinit var gapStart1View: TextView
    private lateinit var gapStart2View: TextView
    private lateinit var gapStart3View: TextView
    private lateinit var gapStart4View: TextView
    private lateinit var gapStart5View: TextView
    private lateinit var gapStart6View: TextView
    private lateinit var gapStart7View: TextView
    private lateinit var gapStart8View: TextView
    private lateinit var gapStart9View: TextView
    /**
     * When the first slot is empty this view is cleared, so only the message remains in row 0.
     */
    private lateinit var gapLength0View: TextView
    private lateinit var gapLength1View: TextView
    private lateinit var gapLength2View: TextView
    private lateinit var gapLength3View: TextView
    private lateinit var gapLength4View: TextView
    private lateinit var gapLength5View: TextView
    private lateinit var gapLength6View: TextView
    private lateinit var gapLength7View: TextView
    private lateinit var gapLength8View: TextView
    private lateinit var gapLength9View: TextView

    // endregion

    // ------------------------------------------------------------------
    // region Fields
    // ------------------------------------------------------------------
    private var eventId: Int = 0
    /**
     * Set as the toolbar title. readArguments throws if the argument is absent.
     */
    private lateinit var eventName: String
    /**
     * Used only in light mode, as an index into colors_theme_light.
     */
    private var eventColorIndex: Int = 0
    /**
     * Captured once in onCreate and reused by every method instead of calling requireActivity
     * again.
     */
    private lateinit var activityContext: FragmentActivity
    /**
     * Computed once in initFormatters and applied to both the window decor view and the toolbar.
     */
    private var backgroundColor = 0
    /**
     * Spinner position, restored from saved state or 0. The spinner listener compares against it
     * to skip redundant reloads.
     */
    private var selectedRange = 0
    private lateinit var formatterDisplay: DateTimeFormatter
    /**
     * One animation instance is shared by the two total views and the rows block.
     */
    private lateinit var animationAlphaLong: Animation

    // endregion
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run first, because initFormatters reads activityContext.
        captureActivity()
        // Must precede initFormatters, which indexes the light palette with eventColorIndex.
        readArguments()
        initFormatters(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.detail_gaps_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every view field is lateinit, so binding must come before the steps below touch any
        // view.
        bindViews(view)
        applyWindowBackground()
        applyWindowInsets()
        setupToolbar()
        setupLightStatusBar()
        setupMenu()
        setupListeners()
        // Runs last so the task callbacks find bound, styled views.
        loadData()
    }

    /**
     * averageDays of -1 marks that no average is available.
     */
    override fun onStatsComputed(
        occurrenceCount: Int,
        averageDays: Int,
        longestGap: Int,
        longestStreak: Int
    ) {
        // The tasks can finish after the view is torn down. This check stops writes to views that
        // no longer exist.
        if (AppUtils.isViewDestroyed(this)) return
        // Formats with the primary locale, so the digits follow that locale's conventions.
        totalOccurrencesView.text = String.format(
            AppUtils.getPrimaryLocale(activityContext),
            "%d",
            occurrenceCount
        )
        if (averageDays == -1) {
            totalAverageView.setText(R.string.dashes)
        } else {
            // The plural form is picked from averageDays itself; for example, in English 1 picks
            // the "one" form and 7 picks "other". The same number is then substituted into the
            // text.
            totalAverageView.text = resources.getQuantityString(
                R.plurals.every_days_plurals,
                averageDays,
                averageDays
            )
        }
        // Both totals fade in together each time new stats arrive.
        totalOccurrencesView.startAnimation(animationAlphaLong)
        totalAverageView.startAnimation(animationAlphaLong)
    }

    /**
     * Reads slots 0 to 9 of gaps, each expected non-null. A null start marks an empty slot. Row 0
     * shows a message when empty, while rows 1 to 9 are hidden instead.
     */
    override fun onRangesComputed(gaps: Array<DateRange?>?) {
        if (AppUtils.isViewDestroyed(this)) return
        val start0: String? = gaps!![0]!!.start
        if (start0 == null) {
            gapStart0View.text = getString(R.string.no_intervals)
            gapLength0View.text = null
        } else {
            gapStart0View.text = formatGapDate(start0)
            // The day count shown for a row comes from length.
            gapLength0View.text = formatDayCount(gaps[0]!!.length)
        }
        // Visibility is set on both branches because the rows are reused when the range changes. A
        // row hidden for one range must be shown again when a later range fills it.
        val start1: String? = gaps[1]!!.start
        if (start1 == null) {
            gapLine1View.visibility = View.GONE
        } else {
            gapLine1View.visibility = View.VISIBLE
            gapStart1View.text = formatGapDate(start1)
            gapLength1View.text = formatDayCount(gaps[1]!!.length)
        }
        val start2: String? = gaps[2]!!.start
        if (start2 == null) {
            gapLine2View.visibility = View.GONE
        } else {
            gapLine2View.visibility = View.VISIBLE
            gapStart2View.text = formatGapDate(start2)
            gapLength2View.text = formatDayCount(gaps[2]!!.length)
        }
        val start3: String? = gaps[3]!!.start
        if (start3 == null) {
            gapLine3View.visibility = View.GONE
        } else {
            gapLine3View.visibility = View.VISIBLE
            gapStart3View.text = formatGapDate(start3)
            gapLength3View.text = formatDayCount(gaps[3]!!.length)
        }
        val start4: String? = gaps[4]!!.start
        if (start4 == null) {
            gapLine4View.visibility = View.GONE
        } else {
            gapLine4View.visibility = View.VISIBLE
            gapStart4View.text = formatGapDate(start4)
            gapLength4View.text = formatDayCount(gaps[4]!!.length)
        }
        val start5: String? = gaps[5]!!.start
        if (start5 == null) {
            gapLine5View.visibility = View.GONE
        } else {
            gapLine5View.visibility = View.VISIBLE
            gapStart5View.text = formatGapDate(start5)
            gapLength5View.text = formatDayCount(gaps[5]!!.length)
        }
        val start6: String? = gaps[6]!!.start
        if (start6 == null) {
            gapLine6View.visibility = View.GONE
        } else {
            gapLine6View.visibility = View.VISIBLE
            gapStart6View.text = formatGapDate(start6)
            gapLength6View.text = formatDayCount(gaps[6]!!.length)
        }
        val start7: String? = gaps[7]!!.start
        if (start7 == null) {
            gapLine7View.visibility = View.GONE
        } else {
            gapLine7View.visibility = View.VISIBLE
            gapStart7View.text = formatGapDate(start7)
            gapLength7View.text = formatDayCount(gaps[7]!!.length)
        }
        val start8: String? = gaps[8]!!.start
        if (start8 == null) {
            gapLine8View.visibility = View.GONE
        } else {
            gapLine8View.visibility = View.VISIBLE
            gapStart8View.text = formatGapDate(start8)
            gapLength8View.text = formatDayCount(gaps[8]!!.length)
        }
        val start9: String? = gaps[9]!!.start
        if (start9 == null) {
            gapLine9View.visibility = View.GONE
        } else {
            gapLine9View.visibility = View.VISIBLE
            gapStart9View.text = formatGapDate(start9)
            gapLength9View.text = formatDayCount(gaps[9]!!.length)
        }
        // Fades the whole block once, after all ten rows are updated.
        linesLayout.startAnimation(animationAlphaLong)
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart, after the views are bound in onViewCreated, so the app bar lifts once
        // the nested scroll view scrolls.
        appBarLayout.setLiftOnScrollTargetViewId(nestedScrollView.id)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This key must match the one initFormatters reads back.
        outState.putInt("selectedRange", selectedRange)
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun readArguments() {
        val args: Bundle = requireArguments()
        // Bundle.getInt returns 0 when the key is missing, so an absent id or color index silently
        // becomes 0.
        eventId = args.getInt("EVENT_ID")
        eventName = args.getString("EVENT_NAME")!!
        eventColorIndex = args.getInt("EVENT_COLOR_INDEX")
    }

    private fun bindViews(view: View) {
        // Looks up every lateinit view field from the inflated layout. Any later access to a field
        // not assigned here throws UninitializedPropertyAccessException.
        mainLayout = view.findViewById<View>(R.id.event_gaps_main)
        appBarLayout = view.findViewById<AppBarLayout>(R.id.detail_gaps_app_bar_layout)
        toolbar = view.findViewById<MaterialToolbar>(R.id.detail_gaps_toolbar)
        nestedScrollView = view.findViewById<NestedScrollView>(R.id.detail_gaps_scroll_view)
        secondaryLayout = view.findViewById<View>(R.id.detail_gaps_secondary)
        rangeSpinner = view.findViewById<Spinner>(R.id.detail_gaps_range_spinner)
        linesLayout = view.findViewById<View>(R.id.detail_gaps_lines_layout)
        gapLine1View = view.findViewById<View>(R.id.detail_gaps_line_1)
        gapLine2View = view.findViewById<View>(R.id.detail_gaps_line_2)
        gapLine3View = view.findViewById<View>(R.id.detail_gaps_line_3)
        gapLine4View = view.findViewById<View>(R.id.detail_gaps_line_4)
        gapLine5View = view.findViewById<View>(R.id.detail_gaps_line_5)
        gapLine6View = view.findViewById<View>(R.id.detail_gaps_line_6)
        gapLine7View = view.findViewById<View>(R.id.detail_gaps_line_7)
        gapLine8View = view.findViewById<View>(R.id.detail_gaps_line_8)
        gapLine9View = view.findViewById<View>(R.id.detail_gaps_line_9)
        gapStart0View = view.findViewById<TextView>(R.id.detail_gaps_start_0)
        gapStart1View = view.findViewById<TextView>(R.id.detail_gaps_start_1)
        gapStart2View = view.findViewById<TextView>(R.id.detail_gaps_start_2)
        gapStart3View = view.findViewById<TextView>(R.id.detail_gaps_start_3)
        gapStart4View = view.findViewById<TextView>(R.id.detail_gaps_start_4)
        gapStart5View = view.findViewById<TextView>(R.id.detail_gaps_start_5)
        gapStart6View = view.findViewById<TextView>(R.id.detail_gaps_start_6)
        gapStart7View = view.findViewById<TextView>(R.id.detail_gaps_start_7)
        gapStart8View = view.findViewById<TextView>(R.id.detail_gaps_start_8)
        gapStart9View = view.findViewById<TextView>(R.id.detail_gaps_start_9)
        gapLength0View = view.findViewById<TextView>(R.id.detail_gaps_length_0)
        gapLength1View = view.findViewById<TextView>(R.id.detail_gaps_length_1)
        gapLength2View = view.findViewById<TextView>(R.id.detail_gaps_length_2)
        gapLength3View = view.findViewById<TextView>(R.id.detail_gaps_length_3)
        gapLength4View = view.findViewById<TextView>(R.id.detail_gaps_length_4)
        gapLength5View = view.findViewById<TextView>(R.id.detail_gaps_length_5)
        gapLength6View = view.findViewById<TextView>(R.id.detail_gaps_length_6)
        gapLength7View = view.findViewById<TextView>(R.id.detail_gaps_length_7)
        gapLength8View = view.findViewById<TextView>(R.id.detail_gaps_length_8)
        gapLength9View = view.findViewById<TextView>(R.id.detail_gaps_length_9)
        totalOccurrencesView = view.findViewById<TextView>(R.id.detail_gaps_total_occurrences)
        totalAverageView = view.findViewById<TextView>(R.id.detail_gaps_total_average)
    }

    private fun initFormatters(savedInstanceState: Bundle?) {
        // Loads the shared fade animation, picks the background color and builds the date
        // formatter.
        animationAlphaLong =
            AnimationUtils.loadAnimation(activityContext, R.anim.generic_alpha_long)
        // In light mode the background takes the light-theme palette entry for this event.
        // eventColorIndex must be inside colors_theme_light or this throws.
        backgroundColor = if (AppUtils.isLightMode(activityContext)) {
            val colorsLight = activityContext.resources.getIntArray(R.array.colors_theme_light)
            colorsLight[eventColorIndex]
        } else {
            // In dark mode the theme's myBackgroundColor attribute is used, so the color index
            // plays no part.
            AppUtils.resolveAttributeData(activityContext, R.attr.myBackgroundColor)
        }
        // A null bundle on first creation, or a missing key, both give range 0.
        selectedRange = savedInstanceState?.getInt("selectedRange", 0) ?: 0
        // The skeleton is reordered for the locale: a US locale keeps month-day-year, while others
        // may put the day first.
        val pattern = DateFormat.getBestDateTimePattern(
            AppUtils.getPrimaryLocale(activityContext),
            "MMM d, yyyy"
        )
        // The same locale is passed again so month abbreviations match the chosen pattern.
        formatterDisplay = DateTimeFormatter.ofPattern(pattern, AppUtils.getPrimaryLocale(activityContext))
    }

    private fun applyWindowBackground() {
        // Painting the decor view makes the area around the fragment match the toolbar color.
        activityContext.window.decorView.setBackgroundColor(backgroundColor)
    }

    private fun applyWindowInsets() {
        // The top, left and right insets become margins on the main layout. The bottom inset is
        // added to the secondary layout's padding instead, so content can scroll beneath the
        // navigation bar or keyboard. Returning CONSUMED stops child views from applying the
        // insets again.
        ViewCompat.setOnApplyWindowInsetsListener(
            mainLayout,
            OnApplyWindowInsetsListener { v: View?, windowInsets: WindowInsets ->
                val insets = windowInsets.getInsets(
                    WindowInsets.Type.systemBars() or
                            WindowInsets.Type.displayCutout() or
                            WindowInsets.Type.ime()
                )
                val layoutParams: ViewGroup.MarginLayoutParams =
                    mainLayout.getLayoutParams() as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = insets.top
                layoutParams.bottomMargin = 0
                layoutParams.leftMargin = insets.left
                layoutParams.rightMargin = insets.right
                mainLayout.setLayoutParams(layoutParams)
                val horizontalPadding: Int = AppUtils.getSidePadding(activityContext)
                val topPadding: Int =
                    activityContext.resources.getDimension(R.dimen.basic_padding_sides).toInt()
                val bottomPadding: Int =
                    activityContext.resources.getDimension(R.dimen.basic_padding_sides).toInt() + insets.bottom
                secondaryLayout.setPadding(
                    horizontalPadding,
                    topPadding,
                    horizontalPadding,
                    bottomPadding
                )
                WindowInsets.CONSUMED
            })
    }

    private fun setupToolbar() {
        // Uses the same color as the window background so the toolbar blends with it.
        toolbar.setBackgroundColor(backgroundColor)
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        val actionBar: ActionBar? = (activityContext as AppCompatActivity).getSupportActionBar()
        // Without a support action bar there is nothing to title, so the toolbar setup stops here.
        if (actionBar == null) return
        actionBar.setTitle(eventName)
        actionBar.setSubtitle(R.string.longest_intervals)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        val params: AppBarLayout.LayoutParams =
            toolbar.getLayoutParams() as AppBarLayout.LayoutParams
        // The toolbar scrolls off with the content and comes back on any upward scroll, snapping
        // fully open or closed.
        params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
    }

    private fun setupLightStatusBar() {
        AppUtils.disableLightStatusBar(activityContext)
    }

    private fun setupMenu() {
        // The provider is bound to the view lifecycle and only works while RESUMED. It adds no
        // items and only handles the home button.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, inflater: MenuInflater) {}
            override fun onPrepareMenu(menu: Menu) {}
            override fun onMenuItemSelected(item: MenuItem): Boolean {
                return handleMenuItem(item)
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED)
    }

    private fun setupListeners() {
        setupRangeSpinner()
    }

    private fun loadData() {
        // The spinner position is passed straight to DateRange.forOption, so the spinner entries must
        // stay in the order forOption maps positions to ranges.
        val range: DateRange = DateRange.forOption(selectedRange)
        // The two tasks update separate views, so the results can arrive in either order.
        loadGapRows(range)
        loadStats(range)
    }

    private fun loadGapRows(range: DateRange) {
        // RangeStatsTask reports back through onRangesComputed.
        RangeStatsTask(activityContext, eventId, range, this).execute()
    }

    private fun loadStats(range: DateRange) {
        // HistoryStatsTask2 reports back through onStatsComputed.
        HistoryStatsTask2(activityContext, eventId, range, this).execute()
    }

    private fun setupRangeSpinner() {
        rangeSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // loadData has already run for selectedRange in onViewCreated. If the spinner
                // reports the position that is already selected, nothing is reloaded.
                if (position == selectedRange) return
                selectedRange = position
                loadData()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        })
    }

    private fun handleMenuItem(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // Pops the activity's fragment back stack to leave this screen.
            activityContext.getSupportFragmentManager().popBackStack()
            return true
        }
        // Returning false leaves other menu items to other handlers.
        return false
    }

    /**
     * The input must match DateFormats.compactDate or LocalDate.parse throws
     * DateTimeParseException.
     */
    private fun formatGapDate(compactDate: String): String {
        // Turns the task's compact date string into a LocalDate before it is reformatted for
        // display.
        val date: LocalDate = LocalDate.parse(
            compactDate,
            DateFormats.compactDate
        )
        // Renders the date with the locale-ordered pattern built in initFormatters.
        return date.format(formatterDisplay)
    }

    private fun formatDayCount(days: Int): String {
        // The days count chooses the plural form and fills the number; for example, in English 1
        // gives the singular form and 12 the plural.
        return resources.getQuantityString(R.plurals.days_plurals, days, days)
    }
}
