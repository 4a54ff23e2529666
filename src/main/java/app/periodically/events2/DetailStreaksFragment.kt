/*
 * Shows an event's longest streaks and its totals for a chosen date range. onCreate reads the
 * event id, name and color index from the arguments, then prepares the background color, the date
 * formatter and the saved range. onViewCreated binds the views, styles the window and toolbar, and
 * starts a load. Each load turns selectedRange into a DateRange and starts HistoryStatsTask and
 * HistoryStatsTask2 with this fragment as listener; their results come back through
 * onStatsComputed and onStatsReady, which fill the totals and the ten streak rows. Picking a
 * different spinner position reloads both, and the position survives recreation through the saved
 * state.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import app.periodically.R
import app.periodically.util.AppUtils
import app.periodically.util.DateFormats
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Implements both listener interfaces so the tasks started in loadStreaks can hand their results
 * straight back to this fragment; each callback checks that the view still exists before writing
 * to it.
 */
class DetailStreaksFragment : Fragment(), HistoryStatsTask2.StatsListener, HistoryStatsTask.AverageChartListener {

    private lateinit var eventName: String
    /**
     * Read from EVENT_COLOR_INDEX; getInt gives 0 when the argument is missing.
     */
    private var colorIndex: Int = 0
    private lateinit var activityContext: FragmentActivity
    /**
     * Rows 1 to 9 of the streak list. Row 0 has no row field because it is never hidden; only its
     * text changes.
     */
    private lateinit var line1View: View
    private lateinit var line2View: View
    private lateinit var line3View: View
    private lateinit var line4View: View
    private lateinit var line5View: View
    private lateinit var line6View: View
    private lateinit var line7View: View
    private lateinit var line8View: View
    private lateinit var line9View: View
    /**
     * Start-date cells of rows 0 to 9, each filled by formatStreakDate.
     */
    private lateinit var start0View: TextView
    private lateinit var start1View: TextView
    private lateinit var start2View: TextView
    private lateinit var start3View: TextView
    private lateinit var start4View: TextView
    private lateinit var start5View: TextView
    private lateinit var start6View: TextView
    private lateinit var start7View: TextView
    private lateinit var start8View: TextView
    private lateinit var start9View: TextView
    /**
     * Length cells of rows 0 to 9, each filled by formatDayCount.
     */
    private lateinit var length0View: TextView
    private lateinit var length1View: TextView
    private lateinit var length2View: TextView
    private lateinit var length3View: TextView
    private lateinit var length4View: TextView
    private lateinit var length5View: TextView
    private lateinit var length6View: TextView
    private lateinit var length7View: TextView
    private lateinit var length8View: TextView
    private lateinit var length9View: TextView
    /**
     * Spinner position of the range in use. DateRange.forOption turns it into a range,
     * onItemSelected changes it, and onSaveInstanceState keeps it across recreation.
     */
    private var selectedRange: Int = 0
    private lateinit var smallTotalOccurrencesTextView: TextView
    private lateinit var smallTotalIntervalTextView: TextView
    /**
     * Shared by the toolbar and the window's decor view, so both are painted the same color.
     */
    private var backgroundColor: Int = 0
    private var eventId: Int = 0
    private lateinit var appBarLayout: AppBarLayout
    /**
     * A single Animation instance is started on the two totals views and on the lines layout to
     * fade new content in.
     */
    private lateinit var animationAlphaLong: Animation
    private lateinit var toolbar: MaterialToolbar
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var mainLayout: View
    private lateinit var rangeSpinner: Spinner
    private lateinit var linesLayout: View
    private lateinit var secondaryLayout: View
    /**
     * Built once in initResources from the primary locale and used only to display streak dates.
     */
    private lateinit var formatterDisplay: DateTimeFormatter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.detail_streaks_fragment, container, false)
    }

    /**
     * bindViews must run first because every later step reads lateinit view fields, and reading
     * one before it is set throws UninitializedPropertyAccessException. loadStreaks runs last, so
     * results arrive on views that are fully set up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        applyWindowBackground()
        applyWindowInsets()
        setupToolbar()
        setupStatusBar()
        registerMenuProvider()
        initListeners()
        loadStreaks()
    }

    /**
     * Runs before onViewCreated, so activityContext, eventName and backgroundColor are ready when
     * the views are styled. attachActivity must come first because initResources reads resources
     * through activityContext.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        attachActivity()
        readArguments()
        initResources(savedInstanceState)
    }

    private fun attachActivity() {
        activityContext = requireActivity()
    }

    private fun readArguments() {
        val args: Bundle = requireArguments()
        // requireArguments throws if no bundle was set, and the !! on the next line throws if
        // EVENT_NAME is missing. The two getInt calls fall back to 0 instead.
        eventId = args.getInt("EVENT_ID")
        eventName = args.getString("EVENT_NAME")!!
        colorIndex = args.getInt("EVENT_COLOR_INDEX")
    }

    private fun initResources(savedInstanceState: Bundle?) {
        animationAlphaLong = AnimationUtils.loadAnimation(activityContext, R.anim.generic_alpha_long)
        // In light mode the background is the event's color from colors_theme_light, so colorIndex
        // must be inside that array. Otherwise the theme's background attribute is used.
        backgroundColor = if (AppUtils.isLightMode(activityContext)) {
            activityContext.resources.getIntArray(R.array.colors_theme_light)[colorIndex]
        } else {
            AppUtils.resolveAttributeData(activityContext, R.attr.myBackgroundColor)
        }
        // A null bundle on first creation and a missing key both give range 0.
        selectedRange = savedInstanceState?.getInt("selectedRange", 0) ?: 0
        val formatPattern = "MMM d, yyyy"
        // getBestDateTimePattern rearranges the skeleton's fields and punctuation into the order
        // this locale uses, so month, day and year appear in the locale's order rather than a
        // fixed one.
        val pattern = DateFormat.getBestDateTimePattern(AppUtils.getPrimaryLocale(activityContext), formatPattern)
        formatterDisplay = DateTimeFormatter.ofPattern(pattern, AppUtils.getPrimaryLocale(activityContext))
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.event_streaks_main)
        appBarLayout = view.findViewById(R.id.detail_streaks_app_bar_layout)
        toolbar = view.findViewById(R.id.detail_streaks_toolbar)
        nestedScrollView = view.findViewById(R.id.detail_streaks_scroll_view)
        secondaryLayout = view.findViewById(R.id.detail_streaks_secondary)
        rangeSpinner = view.findViewById(R.id.detail_streaks_range_spinner)
        linesLayout = view.findViewById(R.id.detail_streaks_lines_layout)
        line1View = view.findViewById(R.id.detail_streaks_line_1)
        line2View = view.findViewById(R.id.detail_streaks_line_2)
        line3View = view.findViewById(R.id.detail_streaks_line_3)
        line4View = view.findViewById(R.id.detail_streaks_line_4)
        line5View = view.findViewById(R.id.detail_streaks_line_5)
        line6View = view.findViewById(R.id.detail_streaks_line_6)
        line7View = view.findViewById(R.id.detail_streaks_line_7)
        line8View = view.findViewById(R.id.detail_streaks_line_8)
        line9View = view.findViewById(R.id.detail_streaks_line_9)
        start0View = view.findViewById(R.id.detail_streaks_start_0)
        start1View = view.findViewById(R.id.detail_streaks_start_1)
        start2View = view.findViewById(R.id.detail_streaks_start_2)
        start3View = view.findViewById(R.id.detail_streaks_start_3)
        start4View = view.findViewById(R.id.detail_streaks_start_4)
        start5View = view.findViewById(R.id.detail_streaks_start_5)
        start6View = view.findViewById(R.id.detail_streaks_start_6)
        start7View = view.findViewById(R.id.detail_streaks_start_7)
        start8View = view.findViewById(R.id.detail_streaks_start_8)
        start9View = view.findViewById(R.id.detail_streaks_start_9)
        length0View = view.findViewById(R.id.detail_streaks_length_0)
        length1View = view.findViewById(R.id.detail_streaks_length_1)
        length2View = view.findViewById(R.id.detail_streaks_length_2)
        length3View = view.findViewById(R.id.detail_streaks_length_3)
        length4View = view.findViewById(R.id.detail_streaks_length_4)
        length5View = view.findViewById(R.id.detail_streaks_length_5)
        length6View = view.findViewById(R.id.detail_streaks_length_6)
        length7View = view.findViewById(R.id.detail_streaks_length_7)
        length8View = view.findViewById(R.id.detail_streaks_length_8)
        length9View = view.findViewById(R.id.detail_streaks_length_9)
        smallTotalOccurrencesTextView = view.findViewById(R.id.detail_streaks_total_occurrences)
        smallTotalIntervalTextView = view.findViewById(R.id.detail_streaks_total_average)
    }

    private fun setupStatusBar() {
        AppUtils.disableLightStatusBar(activityContext)
    }

    private fun setupToolbar() {
        // setSupportActionBar must run before supportActionBar is read, because the returned
        // action bar wraps this toolbar. When it is null, the title, the up button and the scroll
        // flags are all left unset.
        toolbar.setBackgroundColor(backgroundColor)
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        val actionBar = (activityContext as AppCompatActivity).supportActionBar
        if (actionBar == null) {
            return
        } else {
            actionBar.setTitle(eventName)
            actionBar.setSubtitle(R.string.longest_streaks)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            val params = toolbar.layoutParams as AppBarLayout.LayoutParams
            // The toolbar scrolls away with the content, returns as soon as the user scrolls back
            // toward the top, and snaps fully shown or fully hidden instead of stopping partway.
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        }
    }

    private fun setupRangeSpinner() {
        rangeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner reports its current selection once after layout. When that position
                // equals selectedRange this returns, so the load already started in onViewCreated
                // is not repeated. Only a real change of position reloads.
                if (position == selectedRange) {
                    return
                }
                selectedRange = position
                loadStreaks()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    private fun loadStreaks() {
        // Both tasks get the same DateRange, so the totals and the streaks always describe one
        // range.
        val dateRange = DateRange.forOption(selectedRange)
        startStreakLoad(dateRange)
        startTotalsLoad(dateRange)
    }

    private fun startStreakLoad(dateRange: DateRange) {
        HistoryStatsTask(activityContext, eventId, dateRange, this).execute()
    }

    override fun onStatsComputed(totalOccurrences: Int, totalAverage: Int, longestGap: Int, longestStreak: Int) {
        // A task can finish after the view is gone. Without this check, text would be written to
        // views of a destroyed layout.
        if (AppUtils.isViewDestroyed(this)) {
            return
        }
        smallTotalOccurrencesTextView.text = String.format(AppUtils.getPrimaryLocale(activityContext), "%d", totalOccurrences)
        // -1 means no average can be given, so dashes are shown instead of a count.
        if (totalAverage == -1) {
            smallTotalIntervalTextView.setText(R.string.dashes)
        } else {
            // For example, totalAverage 3 picks the plural form for 3 and formats 3 into it; 1
            // picks the singular form where the locale has one.
            smallTotalIntervalTextView.text = resources.getQuantityString(R.plurals.every_days_plurals, totalAverage, totalAverage)
        }
        smallTotalOccurrencesTextView.startAnimation(animationAlphaLong)
        smallTotalIntervalTextView.startAnimation(animationAlphaLong)
    }

    private fun startTotalsLoad(dateRange: DateRange) {
        HistoryStatsTask2(activityContext, eventId, dateRange, this).execute()
    }

    /**
     * Expects at least ten entries, none of them null; a shorter array or a null entry throws.
     * Each entry's length is shown as a count of days.
     */
    override fun onStatsReady(results: Array<DateRange?>) {
        // Same guard as in onStatsComputed, because the task can finish after the view is gone.
        if (AppUtils.isViewDestroyed(this)) {
            return
        }
        // Row 0 always stays visible. With no streak at all, it shows the no_streaks message and
        // clears its length cell.
        if (results[0]!!.start == null) {
            start0View.text = getString(R.string.no_streaks)
            length0View.text = null
        } else {
            start0View.text = formatStreakDate(results[0]!!.start!!)
            length0View.text = formatDayCount(results[0]!!.length)
        }
        // Rows 1 to 9 hide when their entry has no start and show again when a later load gives
        // one. After switching from a range with many streaks to one with few, no rows from the
        // earlier range are left on screen.
        if (results[1]!!.start == null) {
            line1View.visibility = View.GONE
        } else {
            line1View.visibility = View.VISIBLE
            start1View.text = formatStreakDate(results[1]!!.start!!)
            length1View.text = formatDayCount(results[1]!!.length)
        }
        if (results[2]!!.start == null) {
            line2View.visibility = View.GONE
        } else {
            line2View.visibility = View.VISIBLE
            start2View.text = formatStreakDate(results[2]!!.start!!)
            length2View.text = formatDayCount(results[2]!!.length)
        }
        if (results[3]!!.start == null) {
            line3View.visibility = View.GONE
        } else {
            line3View.visibility = View.VISIBLE
            start3View.text = formatStreakDate(results[3]!!.start!!)
            length3View.text = formatDayCount(results[3]!!.length)
        }
        if (results[4]!!.start == null) {
            line4View.visibility = View.GONE
        } else {
            line4View.visibility = View.VISIBLE
            start4View.text = formatStreakDate(results[4]!!.start!!)
            length4View.text = formatDayCount(results[4]!!.length)
        }
        if (results[5]!!.start == null) {
            line5View.visibility = View.GONE
        } else {
            line5View.visibility = View.VISIBLE
            start5View.text = formatStreakDate(results[5]!!.start!!)
            length5View.text = formatDayCount(results[5]!!.length)
        }
        if (results[6]!!.start == null) {
            line6View.visibility = View.GONE
        } else {
            line6View.visibility = View.VISIBLE
            start6View.text = formatStreakDate(results[6]!!.start!!)
            length6View.text = formatDayCount(results[6]!!.length)
        }
        if (results[7]!!.start == null) {
            line7View.visibility = View.GONE
        } else {
            line7View.visibility = View.VISIBLE
            start7View.text = formatStreakDate(results[7]!!.start!!)
            length7View.text = formatDayCount(results[7]!!.length)
        }
        if (results[8]!!.start == null) {
            line8View.visibility = View.GONE
        } else {
            line8View.visibility = View.VISIBLE
            start8View.text = formatStreakDate(results[8]!!.start!!)
            length8View.text = formatDayCount(results[8]!!.length)
        }
        if (results[9]!!.start == null) {
            line9View.visibility = View.GONE
        } else {
            line9View.visibility = View.VISIBLE
            start9View.text = formatStreakDate(results[9]!!.start!!)
            length9View.text = formatDayCount(results[9]!!.length)
        }
        // Fades in the whole list once, after every row has been set.
        linesLayout.startAnimation(animationAlphaLong)
    }

    private fun formatStreakDate(streakDate: String): String {
        // The incoming string must be in the compactDate format of DateFormats; a string that
        // doesn't match makes parse throw DateTimeParseException. The parsed date is then shown in
        // the locale pattern from initResources.
        val ldt = LocalDate.parse(streakDate, DateFormats.instance.compactDate)
        return ldt.format(formatterDisplay)
    }

    private fun formatDayCount(days: Int): String {
        // getQuantityString picks the plural form for days and fills the same number into it. For
        // example, 1 selects the singular form and 5 the plural form.
        return resources.getQuantityString(R.plurals.days_plurals, days, days)
    }

    private fun applyWindowBackground() {
        // Painting the decor view gives the area behind the system bars the same color as the
        // toolbar.
        activityContext.window.decorView.setBackgroundColor(backgroundColor)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _: View, windowInsets: WindowInsetsCompat ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime())
            val mlp = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            mlp.topMargin = bars.top
            // The bottom inset goes into secondaryLayout's padding instead of a margin, so the
            // scrolling content can draw behind the navigation bar while its last line still ends
            // above it.
            mlp.bottomMargin = 0
            mlp.leftMargin = bars.left
            mlp.rightMargin = bars.right
            mainLayout.setLayoutParams(mlp)

            // Pad the secondary layout, adding the bottom inset to its bottom padding
            val sidePadding = AppUtils.getSidePadding(activityContext)
            val topPadding = activityContext.resources.getDimension(R.dimen.basic_padding_sides).toInt()
            // For example, a basic_padding_sides of 16dp at density 2 is 32px; with a 48px bottom
            // inset the bottom padding is 80px. getDimension returns pixels as a float, and toInt
            // drops any fraction.
            val bottomPadding = activityContext.resources.getDimension(R.dimen.basic_padding_sides).toInt() + bars.bottom
            secondaryLayout.setPadding(sidePadding, topPadding, sidePadding, bottomPadding)

            // Returning CONSUMED stops the insets from reaching mainLayout's children, so no child
            // applies them a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun registerMenuProvider() {
        // Tied to viewLifecycleOwner at RESUMED, the provider is active only while this view is
        // resumed and is removed when the view is destroyed. Coming back to this fragment
        // therefore doesn't stack a second provider.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {}
            override fun onPrepareMenu(menu: Menu) {}
            override fun onMenuItemSelected(item: MenuItem): Boolean {
                return handleHomeItem(item)
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun handleHomeItem(menuItem: MenuItem): Boolean {
        // android.R.id.home is the up arrow enabled in setupToolbar, and pressing it pops the back
        // stack. Returning false for any other item leaves it to other menu handlers.
        if (menuItem.itemId == android.R.id.home) {
            activityContext.supportFragmentManager.popBackStack()
            return true
        }
        return false
    }

    private fun initListeners() {
        setupRangeSpinner()
    }

    override fun onResume() {
        super.onResume()
        // The app bar shows its lifted state once the scroll view has moved away from its top.
        appBarLayout.setLiftOnScrollTargetViewId(nestedScrollView.id)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This key must match the one read in initResources.
        outState.putInt("selectedRange", selectedRange)
    }
}
