/*
 * Shows how often one event occurs, as a bar chart and four summary figures, for a range chosen in
 * a spinner. onCreate reads the event id, name and color index from the fragment arguments and
 * picks the chart and background colors for light or dark mode. onViewCreated binds the views,
 * styles the window, toolbar and insets, then calls loadData. loadData starts one count task
 * chosen by selectedRange plus a HistoryStatsTask2, each given this fragment as its listener; the
 * count callbacks sort their entries and rebuild the chart, and onStatsComputed fills the figures.
 * A new spinner choice replaces selectedRange and reloads, and selectedRange survives recreation
 * through the saved state.
 */
package app.periodically.events2

import android.os.Bundle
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
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import app.periodically.R
import app.periodically.main.ChartCustomMarker
import app.periodically.util.AppUtils
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.github.mikephil.charting.utils.EntryXComparator

/**
 * The tasks started in startRangeTask and startOccurrencesTask get this fragment as their
 * callback, so these five interfaces are how results come back. Every callback first returns when
 * AppUtils.isViewDestroyed reports the view gone, because the lateinit views were bound to the
 * view that was live when the task began.
 */
class DetailOccurrencesFragment : Fragment(), HistoryStatsTask2.StatsListener,
    MonthCountTask.MonthCountCallback, YearCountTask.YearCountCallback,
    YearMonthCountTask.YearMonthCallback, YearCountsTask.YearCountsListener {
    /**
     * Summary figures written by onStatsComputed; they are bound in bindViews and must not be
     * touched before onViewCreated.
     */
    private lateinit var totalOccurrencesView: TextView
    private lateinit var totalAverageView: TextView
    private lateinit var totalLongestGapView: TextView
    private lateinit var totalLongestStreakView: TextView

    /**
     * A single animation instance, loaded in readStateAndColors and started on the four summary
     * views and the chart each time results arrive.
     */
    private lateinit var animationAlphaLong: Animation

    /**
     * Short month names indexed by the values in the months array given to MonthLabelFormatter,
     * which reads this field through its fragment reference.
     */
    private lateinit var monthLabels: Array<String>

    private lateinit var eventName: String
    private var eventId = 0
    /**
     * Position into both theme color arrays; it comes from the arguments, where a missing key
     * yields 0.
     */
    private var eventColorIndex = 0
    /**
     * backgroundColor paints the window and toolbar and chartColor colors the bars; both are set
     * once in readStateAndColors.
     */
    private var backgroundColor = 0
    private var chartColor = 0
    /**
     * Spinner position, one of the RANGE_ constants. It selects the count task, is passed to
     * DateRange.FACTORY.forOption, and is kept across recreation by onSaveInstanceState.
     */
    private var selectedRange = 0

    /**
     * Host activity, captured in onCreate so that setup steps and task callbacks can reuse it
     * without calling requireActivity again.
     */
    private lateinit var activityContext: FragmentActivity
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var secondaryLayout: View
    private lateinit var rangeSpinner: Spinner
    private lateinit var occurrenceChart: BarChart

    /**
     * The order matters: readStateAndColors needs activityContext from captureActivity and
     * eventColorIndex from readArguments. Swapping the calls would hit an uninitialized lateinit
     * or pick colors with index 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        captureActivity()
        readArguments()
        readStateAndColors(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.detail_occurrences_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bindViews must come first because every later step reads the lateinit views. loadData
        // comes last, after the spinner listener and the chart's no-data text are in place.
        bindViews(view)
        applyWindowBackground()
        setupInsets()
        setupToolbar()
        setupSystemBars()
        setupMenu()
        setupViews()
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // Pointing the app bar at the scroll view's id makes it switch to its lifted look once
        // that view is scrolled.
        appBarLayout.setLiftOnScrollTargetViewId(nestedScrollView.id)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in readStateAndColors, which falls back to RANGE_LAST_6_MONTHS when the bundle
        // is null on first creation.
        outState.putInt(STATE_SELECTED_RANGE, selectedRange)
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun readArguments() {
        val arguments = requireArguments()
        // Missing int keys give 0, while a missing name makes the !! throw, so callers must always
        // supply EVENT_NAME.
        eventId = arguments.getInt(STATE_EVENT_ID)
        eventName = arguments.getString(STATE_EVENT_NAME)!!
        eventColorIndex = arguments.getInt(STATE_EVENT_COLOR_INDEX)
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.event_occurrences_main)
        appBarLayout = view.findViewById(R.id.detail_occurrences_app_bar_layout)
        toolbar = view.findViewById(R.id.detail_occurrences_toolbar)
        nestedScrollView = view.findViewById(R.id.detail_occurrences_scroll_view)
        secondaryLayout = view.findViewById(R.id.detail_occurrences_secondary)
        rangeSpinner = view.findViewById(R.id.detail_occurrences_range_spinner)
        occurrenceChart = view.findViewById(R.id.detail_occurrences_occurrence_card_chart)
        totalOccurrencesView = view.findViewById(R.id.detail_occurrences_total_occurrences)
        totalAverageView = view.findViewById(R.id.detail_occurrences_total_average)
        totalLongestGapView = view.findViewById(R.id.detail_occurrences_total_longest_gap)
        totalLongestStreakView = view.findViewById(R.id.detail_occurrences_total_longest_streak)
    }

    private fun readStateAndColors(savedInstanceState: Bundle?) {
        animationAlphaLong =
            AnimationUtils.loadAnimation(activityContext, R.anim.generic_alpha_long)

        // In light mode the chart takes the light palette and the background is the same color as
        // the bars. In dark mode the chart takes the dark palette over the theme background.
        // eventColorIndex must be a valid index into both arrays, or an index exception is thrown.
        if (AppUtils.isLightMode(activityContext)) {
            chartColor = activityContext.resources.getIntArray(R.array.colors_theme_light)[eventColorIndex]
            backgroundColor = chartColor
        } else {
            chartColor = activityContext.resources.getIntArray(R.array.colors_theme_dark)[eventColorIndex]
            backgroundColor = AppUtils.resolveAttributeData(activityContext, R.attr.myBackgroundColor)
        }

        monthLabels = AppUtils.getShortMonthNames(activityContext)
        selectedRange = savedInstanceState?.getInt(STATE_SELECTED_RANGE, RANGE_LAST_6_MONTHS) ?: RANGE_LAST_6_MONTHS
    }

    private fun applyWindowBackground() {
        // The decor view behind the fragment takes the same color as the toolbar, which in light
        // mode is the bar color itself.
        activityContext.window.decorView.setBackgroundColor(backgroundColor)
    }

    private fun setupToolbar() {
        toolbar.setBackgroundColor(backgroundColor)
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        // With no action bar the method returns here, so the title, subtitle, up button and the
        // toolbar scroll flags below are all left unset.
        val supportActionBar = (activityContext as AppCompatActivity).supportActionBar ?: return
        supportActionBar.setTitle(eventName)
        supportActionBar.setSubtitle(R.string.occurrences_evolution)
        supportActionBar.setDisplayHomeAsUpEnabled(true)
        supportActionBar.setDisplayShowHomeEnabled(true)
        (toolbar.layoutParams as AppBarLayout.LayoutParams).scrollFlags =
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
    }

    private fun setupMenu() {
        // Tying the provider to viewLifecycleOwner at RESUMED means it handles items only while
        // the view is resumed and is removed with the view. A recreated view therefore does not
        // leave a second provider on the activity.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return handleHomeItem(menuItem)
            }

            // No items are inflated; the provider exists only to receive the home item.
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = Unit

            override fun onPrepareMenu(menu: Menu) = Unit
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun handleHomeItem(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow enabled in setupToolbar. Popping the back stack leaves
        // this fragment and true marks the item as handled, while any other item returns false so
        // another provider can take it.
        if (item.itemId == android.R.id.home) {
            activityContext.supportFragmentManager.popBackStack()
            return true
        }
        return false
    }

    private fun setupSystemBars() {
        AppUtils.disableLightStatusBar(activityContext)
    }

    private fun setupViews() {
        setupSpinner()
        setupChart()
    }

    private fun setupInsets() {
        // The top, left and right insets become margins of the main layout, while the bottom
        // margin stays 0 and the bottom inset goes into the secondary layout's padding. The main
        // layout thus reaches the bottom edge and only its content sits above the navigation bar
        // or keyboard. For example, a 48 px bottom inset with basic_padding_sides of 16 px gives a
        // bottom padding of 64 px.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _: View, windowInsets: WindowInsetsCompat ->
            val mainInsets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime()
            )
            val mainParams = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            mainParams.topMargin = mainInsets.top
            mainParams.bottomMargin = 0
            mainParams.leftMargin = mainInsets.left
            mainParams.rightMargin = mainInsets.right
            mainLayout.layoutParams = mainParams

            val sidePadding = AppUtils.getSidePadding(activityContext)
            secondaryLayout.setPadding(
                sidePadding,
                activityContext.resources.getDimension(R.dimen.basic_padding_sides).toInt(),
                sidePadding,
                activityContext.resources.getDimension(R.dimen.basic_padding_sides).toInt()
                    + mainInsets.bottom
            )

            // Returning CONSUMED stops the insets from reaching child views, so they do not apply
            // the same insets a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setupChart() {
        // An empty text keeps the library's default no-data message from showing before the first
        // data arrives.
        occurrenceChart.setNoDataText("")
    }

    private fun setupSpinner() {
        rangeSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // A spinner reports its initial selection once it is laid out. When that position
                // equals the current range, as position 0 does on a first start, nothing is
                // reloaded, so the data is not fetched twice.
                if (position == selectedRange) {
                    return
                }
                selectedRange = position
                loadData()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        })
    }

    /**
     * The two tasks run independently, so the chart and the summary figures may update in either
     * order.
     */
    private fun loadData() {
        startRangeTask()
        startOccurrencesTask()
    }

    private fun startRangeTask() {
        // Each RANGE_ constant starts its own task; any other value falls back to the month count
        // task, the same as RANGE_LAST_6_MONTHS.
        when (selectedRange) {
            RANGE_LAST_6_MONTHS -> MonthCountTask(activityContext, eventId, this).execute()
            RANGE_LAST_6_YEARS -> YearCountTask(activityContext, eventId, this).execute()
            RANGE_LAST_6_YEAR_MONTHS -> YearMonthCountTask(activityContext, eventId, this).execute()
            RANGE_ALL_YEARS -> YearCountsTask(activityContext, eventId, this).execute()
            else -> MonthCountTask(activityContext, eventId, this).execute()
        }
    }

    private fun startOccurrencesTask() {
        // The date range is built from the same selectedRange value as the chart task, so both
        // follow the spinner's current position.
        val dateRange = DateRange.FACTORY.forOption(selectedRange)
        HistoryStatsTask2(activityContext, eventId, dateRange, this).execute()
    }

    override fun onStatsComputed(
        totalOccurrences: Int,
        averageInterval: Int,
        longestGap: Int,
        longestStreak: Int
    ) {
        // A task can finish after the view is destroyed; returning here keeps the stale lateinit
        // views from being written.
        if (AppUtils.isViewDestroyed(this)) {
            return
        }

        // Formatting with the primary locale makes the digits follow that locale.
        totalOccurrencesView.text = String.format(
            AppUtils.getPrimaryLocale(activityContext),
            "%d",
            totalOccurrences
        )

        // A value of -1 in averageInterval means there is no interval to report. All three day
        // figures then show dashes, while the total is still written above.
        if (averageInterval == -1) {
            totalAverageView.setText(R.string.dashes)
            totalLongestGapView.setText(R.string.dashes)
            totalLongestStreakView.setText(R.string.dashes)
        } else {
            // The count both selects the plural form and fills the format argument, so 1 and 5,
            // for example, can take different wordings under the locale's plural rules.
            totalAverageView.text = resources.getQuantityString(
                R.plurals.every_days_plurals,
                averageInterval,
                averageInterval
            )
            totalLongestGapView.text = resources.getQuantityString(
                R.plurals.days_plurals,
                longestGap,
                longestGap
            )
            totalLongestStreakView.text = resources.getQuantityString(
                R.plurals.days_plurals,
                longestStreak,
                longestStreak
            )
        }

        // Every view replays the same alpha animation, so each refresh animates the figures again.
        totalOccurrencesView.startAnimation(animationAlphaLong)
        totalAverageView.startAnimation(animationAlphaLong)
        totalLongestGapView.startAnimation(animationAlphaLong)
        totalLongestStreakView.startAnimation(animationAlphaLong)
    }

    /**
     * The entries are cast to MutableList and sorted in place by x, which changes the list the
     * task passed in; the chart library expects entries in ascending x order. sortWith throws if
     * the list cannot actually be modified.
     */
    override fun onMonthCountsLoaded(chartEntries: List<BarEntry>, months: IntArray) {
        if (AppUtils.isViewDestroyed(this)) {
            return
        }

        (chartEntries as MutableList<BarEntry>).sortWith(EntryXComparator())
        // The null label is not shown, because the legend is disabled further down.
        val dataSet = BarDataSet(chartEntries, null)
        dataSet.setColor(chartColor)
        dataSet.setDrawValues(false)
        // Highlight alpha 0 leaves a tapped bar unshaded; the ChartCustomMarker set below is what
        // marks the selection.
        dataSet.setHighLightAlpha(0)
        val barData = BarData(dataSet)
        // Each bar takes half of the one-unit spacing between x positions.
        barData.setBarWidth(0.5f)

        val maxValue = dataSet.getYMax()

        occurrenceChart.axisRight.setEnabled(false)
        occurrenceChart.axisLeft.apply {
            setGranularity(1f)
            setAxisMinimum(0f)

            // Small data gets a fixed 0 to 3 scale: with a tallest bar of 1, the axis still spans
            // 0 to 3, and granularity 1 keeps its labels on whole counts 0, 1, 2, 3. From 3 upward
            // the library derives the maximum from the data.
            if (maxValue < 3) {
                setAxisMaximum(3f)
            } else {
                resetAxisMaximum()
            }

            // Asks for about four labels without forcing exact spacing, so granularity 1 can still
            // keep them on whole numbers.
            setLabelCount(4, false)
            setDrawGridLines(false)
            setTypeface(ResourcesCompat.getFont(activityContext, R.font.nunito_black))
            setTextColor(AppUtils.getThemeColor(activityContext, android.R.attr.textColorSecondary))
            setTextSize(12f)
            setDrawAxisLine(true)
        }

        occurrenceChart.xAxis.apply {
            // Six labels at granularity 1, each turned by MonthLabelFormatter from an x position
            // into a month name.
            setLabelCount(6)
            setLabelRotationAngle(0f)
            setYOffset(8f)
            setGranularity(1f)
            setPosition(XAxis.XAxisPosition.BOTTOM)
            setDrawAxisLine(false)
            setTypeface(ResourcesCompat.getFont(activityContext, R.font.nunito_black))
            setTextColor(AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary))
            setTextSize(12f)
            setValueFormatter(MonthLabelFormatter(months, this@DetailOccurrencesFragment))
        }

        occurrenceChart.apply {
            setFitBars(true)
            legend.setEnabled(false)
            description.setEnabled(false)
            // No minimum offset around the plot, with an extra 24 above and 16 below it.
            setMinOffset(0f)
            setExtraTopOffset(24f)
            setExtraBottomOffset(16f)
            setDrawBorders(false)
            // Only horizontal dragging and scaling are allowed, so the y scale set above stays
            // fixed while the user pans across bars.
            setDragXEnabled(true)
            setDragYEnabled(false)
            setScaleXEnabled(true)
            setScaleYEnabled(false)
            setPinchZoom(false)
            setDoubleTapToZoomEnabled(false)
            // Clears any highlight left from the previous data before the new data is applied.
            highlightValue(null)
            setMarker(
                ChartCustomMarker(
                    activityContext,
                    R.layout.custom_marker,
                    0f
                )
            )
            setHardwareAccelerationEnabled(false)
            setData(barData)
            invalidate()
        }

        // Called after setData so that the refresh posted for the next frame works on the new
        // bars.
        scheduleChartRefresh()
        occurrenceChart.startAnimation(animationAlphaLong)
    }

    /**
     * Builds the chart the same way as onMonthCountsLoaded, but labels come from yearMonths, with
     * one label per position rotated by -90 degrees.
     */
    override fun onYearMonthCountsLoaded(chartEntries: List<BarEntry>, yearMonths: Array<String?>) {
        if (AppUtils.isViewDestroyed(this)) {
            return
        }

        (chartEntries as MutableList<BarEntry>).sortWith(EntryXComparator())
        val dataSet = BarDataSet(chartEntries, null)
        dataSet.setColor(chartColor)
        dataSet.setDrawValues(false)
        dataSet.setHighLightAlpha(0)
        val barData = BarData(dataSet)
        barData.setBarWidth(0.5f)

        val maxValue = dataSet.getYMax()

        occurrenceChart.axisRight.setEnabled(false)
        occurrenceChart.axisLeft.apply {
            setGranularity(1f)
            setAxisMinimum(0f)

            if (maxValue < 3) {
                setAxisMaximum(3f)
            } else {
                resetAxisMaximum()
            }

            setLabelCount(4, false)
            setDrawGridLines(false)
            setTypeface(ResourcesCompat.getFont(activityContext, R.font.nunito_black))
            setTextColor(AppUtils.getThemeColor(activityContext, android.R.attr.textColorSecondary))
            setTextSize(12f)
            setDrawAxisLine(true)
        }

        occurrenceChart.xAxis.apply {
            // One label per entry in yearMonths, so a longer array gives more rotated labels.
            setLabelCount(yearMonths.size)
            setLabelRotationAngle(-90f)
            setYOffset(8f)
            setGranularity(1f)
            setPosition(XAxis.XAxisPosition.BOTTOM)
            setDrawAxisLine(false)
            setTypeface(ResourcesCompat.getFont(activityContext, R.font.nunito_black))
            setTextColor(AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary))
            setTextSize(12f)
            setValueFormatter(YearMonthLabelFormatter(yearMonths))
        }

        occurrenceChart.apply {
            setFitBars(true)
            legend.setEnabled(false)
            description.setEnabled(false)
            setMinOffset(0f)
            setExtraTopOffset(24f)
            setExtraBottomOffset(16f)
            setDrawBorders(false)
            setDragXEnabled(true)
            setDragYEnabled(false)
            setScaleXEnabled(true)
            setScaleYEnabled(false)
            setPinchZoom(false)
            setDoubleTapToZoomEnabled(false)
            highlightValue(null)
            setMarker(
                ChartCustomMarker(
                    activityContext,
                    R.layout.custom_marker,
                    0f
                )
            )
            setHardwareAccelerationEnabled(false)
            setData(barData)
            invalidate()
        }

        scheduleChartRefresh()
        occurrenceChart.startAnimation(animationAlphaLong)
    }

    /**
     * Although the signature allows nulls, both arguments must be non-null: a null chartEntries
     * fails the cast below and a null years fails the !!, each with an exception.
     */
    override fun onYearCountsLoaded(chartEntries: List<BarEntry?>?, years: IntArray?) {
        if (AppUtils.isViewDestroyed(this)) {
            return
        }

        (chartEntries as MutableList<BarEntry>).sortWith(EntryXComparator())
        val dataSet = BarDataSet(chartEntries, null)
        dataSet.setColor(chartColor)
        dataSet.setDrawValues(false)
        dataSet.setHighLightAlpha(0)
        val barData = BarData(dataSet)
        barData.setBarWidth(0.5f)

        val maxValue = dataSet.getYMax()

        occurrenceChart.axisRight.setEnabled(false)
        occurrenceChart.axisLeft.apply {
            setGranularity(1f)
            setAxisMinimum(0f)

            if (maxValue < 3) {
                setAxisMaximum(3f)
            } else {
                resetAxisMaximum()
            }

            setLabelCount(4, false)
            setDrawGridLines(false)
            setTypeface(ResourcesCompat.getFont(activityContext, R.font.nunito_black))
            setTextColor(AppUtils.getThemeColor(activityContext, android.R.attr.textColorSecondary))
            setTextSize(12f)
            setDrawAxisLine(true)
        }

        occurrenceChart.xAxis.apply {
            setLabelCount(years!!.size)
            setLabelRotationAngle(-90f)
            setYOffset(8f)
            setGranularity(1f)
            setPosition(XAxis.XAxisPosition.BOTTOM)
            setDrawAxisLine(false)
            setTypeface(ResourcesCompat.getFont(activityContext, R.font.nunito_black))
            setTextColor(AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary))
            setTextSize(12f)
            setValueFormatter(YearNumberFormatter(years))
        }

        occurrenceChart.apply {
            setFitBars(true)
            legend.setEnabled(false)
            description.setEnabled(false)
            setMinOffset(0f)
            setExtraTopOffset(24f)
            setExtraBottomOffset(16f)
            setDrawBorders(false)
            setDragXEnabled(true)
            setDragYEnabled(false)
            setScaleXEnabled(true)
            setScaleYEnabled(false)
            setPinchZoom(false)
            setDoubleTapToZoomEnabled(false)
            highlightValue(null)
            setMarker(
                ChartCustomMarker(
                    activityContext,
                    R.layout.custom_marker,
                    0f
                )
            )
            setHardwareAccelerationEnabled(false)
            setData(barData)
            invalidate()
        }

        scheduleChartRefresh()
        occurrenceChart.startAnimation(animationAlphaLong)
    }

    /**
     * Shared by all four chart callbacks after setData. Posting to the chart runs fitScreen once
     * the current frame is handled, resetting any zoom or pan from the old data so the new bars
     * fit the width, and then sets the friction back to 0.9.
     */
    private fun scheduleChartRefresh() {
        // Drag deceleration stays off until the chart has been refreshed on the next frame
        occurrenceChart.setDragDecelerationFrictionCoef(0f)
        occurrenceChart.post {
            occurrenceChart.fitScreen()
            occurrenceChart.setDragDecelerationFrictionCoef(0.9f)
        }
    }

    /**
     * Same chart build as the other count callbacks, but with five unrotated labels from
     * YearValueFormatter.
     */
    override fun onCountsLoaded(chartEntries: List<BarEntry>, years: IntArray) {
        if (AppUtils.isViewDestroyed(this)) {
            return
        }
        (chartEntries as MutableList<BarEntry>).sortWith(EntryXComparator())
        val dataSet = BarDataSet(chartEntries, null)
        dataSet.setColor(chartColor)
        dataSet.setDrawValues(false)
        dataSet.setHighLightAlpha(0)
        val barData = BarData(dataSet)
        barData.setBarWidth(0.5f)

        val maxValue = dataSet.getYMax()

        occurrenceChart.axisRight.setEnabled(false)
        occurrenceChart.axisLeft.apply {
            setGranularity(1f)
            setAxisMinimum(0f)

            if (maxValue < 3) {
                setAxisMaximum(3f)
            } else {
                resetAxisMaximum()
            }

            setLabelCount(4, false)
            setDrawGridLines(false)
            setTypeface(ResourcesCompat.getFont(activityContext, R.font.nunito_black))
            setTextColor(
                AppUtils.getThemeColor(
                    activityContext,
                    android.R.attr.textColorSecondary
                )
            )
            setTextSize(12f)
            setDrawAxisLine(true)
        }

        occurrenceChart.xAxis.apply {
            setLabelCount(5)
            setLabelRotationAngle(0f)
            setYOffset(8f)
            setGranularity(1f)
            setPosition(XAxis.XAxisPosition.BOTTOM)
            setDrawAxisLine(false)
            setTypeface(ResourcesCompat.getFont(activityContext, R.font.nunito_black))
            setTextColor(
                AppUtils.resolveAttributeData(
                    activityContext,
                    R.attr.colorSecondary
                )
            )
            setTextSize(12f)
            setValueFormatter(YearValueFormatter(years))
        }

        occurrenceChart.apply {
            setFitBars(true)
            legend.setEnabled(false)
            description.setEnabled(false)
            setMinOffset(0f)
            setExtraTopOffset(24f)
            setExtraBottomOffset(16f)
            setDrawBorders(false)
            setDragXEnabled(true)
            setDragYEnabled(false)
            setScaleXEnabled(true)
            setScaleYEnabled(false)
            setPinchZoom(false)
            setDoubleTapToZoomEnabled(false)
            highlightValue(null)
            setMarker(
                ChartCustomMarker(
                    activityContext,
                    R.layout.custom_marker,
                    0f
                )
            )
            setHardwareAccelerationEnabled(false)
            setData(barData)
            invalidate()
        }

        scheduleChartRefresh()
        occurrenceChart.startAnimation(animationAlphaLong)
    }

    /**
     * Turns an x value into a month name. The value is truncated to an index into months, and that
     * entry in turn indexes fragment.monthLabels, so each entry of months must be a valid index
     * there. For months = [4, 5, 6] and value 1.0 the label is monthLabels[5]; positions at or
     * past months.size give "0".
     */
    class MonthLabelFormatter(
        private val months: IntArray,
        private val fragment: DetailOccurrencesFragment
    ) : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase): String {
            val position: Int = value.toInt()
            return if (position < months.size) {
                fragment.monthLabels[months[position]]
            } else {
                "0"
            }
        }
    }

    /**
     * Labels come straight from yearMonths: a null entry at a shown position makes the !! throw,
     * and positions at or past the array size give "0".
     */
    class YearMonthLabelFormatter(private val yearMonths: Array<String?>) : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase): String {
            val position: Int = value.toInt()
            return if (position < yearMonths.size) {
                yearMonths[position]!!
            } else {
                "0"
            }
        }
    }

    /**
     * Prints the year at the truncated x position. With two years, value 1.6 gives the second year
     * and 2.0 gives "0".
     */
    class YearValueFormatter(private val years: IntArray) : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase): String {
            val position: Int = value.toInt()
            return if (position < years.size) {
                years[position].toString()
            } else {
                "0"
            }
        }
    }

    /**
     * Same lookup as YearValueFormatter, used by onYearCountsLoaded together with rotated labels.
     */
    class YearNumberFormatter(private val years: IntArray) : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase): String {
            val position: Int = value.toInt()
            return if (position < years.size) {
                years[position].toString()
            } else {
                "0"
            }
        }
    }

    /**
     * The RANGE_ values are compared with spinner positions, so they must follow the order of the
     * spinner's entries. The EVENT_ keys name the fragment arguments, and selectedRange names the
     * saved-state entry.
     */
    companion object {
        private const val RANGE_LAST_6_MONTHS = 0
        private const val RANGE_LAST_6_YEARS = 1
        private const val RANGE_LAST_6_YEAR_MONTHS = 2
        private const val RANGE_ALL_YEARS = 3
        private const val STATE_EVENT_ID = "EVENT_ID"
        private const val STATE_EVENT_NAME = "EVENT_NAME"
        private const val STATE_EVENT_COLOR_INDEX = "EVENT_COLOR_INDEX"
        private const val STATE_SELECTED_RANGE = "selectedRange"
    }
}
