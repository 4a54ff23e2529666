/*
 * Shows one event's average-interval totals and a line chart for a range picked from a spinner.
 * onCreate reads the event id, name and color index from the arguments, picks colors and restores
 * the range. onViewCreated then binds views, styles the window and toolbar, wires the spinner and
 * menu, and calls reload. reload starts a chart task chosen by selectedRange and a
 * HistoryStatsTask2 for the totals, passing this fragment as the listener. The results reach the
 * callbacks, which each check that the view still exists before drawing. selectedRange is the one
 * piece of shared state: it is restored from the saved bundle, changed by the spinner and saved
 * again in onSaveInstanceState.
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

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.EntryXComparator
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar

import app.periodically.events2.HistoryStatsTask2.StatsListener
import app.periodically.events2.MonthlyStatsTask.MonthlyStatsListener
import app.periodically.events2.YearlyStatsTask.YearlyStatsListener
import app.periodically.events2.MonthHistoryTask.MonthHistoryCallback
import app.periodically.events2.YearHistoryTask.YearHistoryCallback

import com.github.mikephil.charting.components.AxisBase

import com.github.mikephil.charting.formatter.ValueFormatter

import androidx.core.content.res.ResourcesCompat

/**
 * Implements the five task listener interfaces so the same instance can be handed to every stats
 * and history task as its callback target.
 */
class AverageDetailFragment() :
    Fragment(),
    StatsListener,
    MonthlyStatsListener,
    YearlyStatsListener,
    MonthHistoryCallback,
    YearHistoryCallback {
    /**
     * Set from the fragment arguments in readArguments. eventId selects the data each task loads,
     * and eventColorIndex indexes the theme color arrays in initStyles.
     */
    private var eventId = 0
    private var eventColorIndex = 0
    private lateinit var eventName: String

    // Layout principal
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar

    // Scrollview e o conteúdo secundário
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var secondaryLayout: View
    private lateinit var rangeSpinner: Spinner
    private lateinit var averageChart: LineChart
    private lateinit var totalOccurrencesView: TextView
    private lateinit var totalAverageView: TextView
    private lateinit var totalLongestGapView: TextView
    private lateinit var totalLongestStreakView: TextView
    /**
     * chartColor draws the line and points. backgroundColor paints the window and toolbar. Both
     * are fixed once in initStyles.
     */
    private var chartColor = 0
    private var backgroundColor = 0
    private lateinit var animationAlphaLong: Animation
    private lateinit var monthLabels: Array<String>
    /**
     * Spinner position used as the range option: 1 selects YearlyStatsTask, 2 MonthHistoryTask, 3
     * YearHistoryTask, and any other value MonthlyStatsTask. The same number is passed to
     * DateRange.FACTORY.forOption for the totals.
     */
    private var selectedRange = 0
    private lateinit var activityContext: FragmentActivity
    /**
     * activityContext must be assigned before initStyles, which reads resources through it.
     * readArguments must run first so that eventColorIndex is known when the color arrays are
     * indexed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityContext = requireActivity()
        readArguments()
        initStyles(savedInstanceState)
    }

    private fun readArguments() {
        val args = requireArguments()
        eventId = args.getInt("EVENT_ID")
        // The non-null assertion throws if the arguments lack EVENT_NAME, so callers must always
        // supply it.
        eventName = args.getString("EVENT_NAME")!!
        eventColorIndex = args.getInt("EVENT_COLOR_INDEX")
    }

    private fun initStyles(savedInstanceState: Bundle?) {
        animationAlphaLong = AnimationUtils.loadAnimation(activityContext, R.anim.generic_alpha_long)

        // In light mode the background takes the event color itself. In dark mode only the line
        // uses it, and the background comes from the theme attribute. An eventColorIndex outside
        // the array size throws here.
        if (AppUtils.isLightMode(activityContext)) {
            val colors = activityContext.resources.getIntArray(R.array.colors_theme_light)
            chartColor = colors[eventColorIndex]
            backgroundColor = chartColor
        } else {
            val colors = activityContext.resources.getIntArray(R.array.colors_theme_dark)
            chartColor = colors[eventColorIndex]
            backgroundColor = AppUtils.resolveAttributeData(
                activityContext,
                R.attr.myBackgroundColor,
            )
        }
        monthLabels = AppUtils.getShortMonthNames(activityContext)
        // Falls back to range 0 both on a fresh start and when the key is absent.
        selectedRange = savedInstanceState?.getInt("selectedRange", 0) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflar layout
        return inflater.inflate(R.layout.detail_average_fragment, container, false)
    }

    /**
     * Set on every resume so the app bar lifts according to this screen's scroll view while it is
     * showing.
     */
    override fun onResume() {
        super.onResume()

        // A app bar acompanha o scroll do NestedScrollView.
        appBarLayout.setLiftOnScrollTargetViewId(nestedScrollView.getId())
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        // Order matters: bindViews must fill the lateinit views before any other step touches
        // them. setupViews clears the empty-chart text before reload starts work whose results
        // draw into the chart.
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        applyWindowBackground()
        applyWindowInsets()
        setupToolbar()
        applyFlags()
        registerMenuProvider()
        setupViews()
        reload()
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById<View>(R.id.event_average_main)
        appBarLayout = view.findViewById<AppBarLayout>(R.id.detail_average_app_bar_layout)
        toolbar = view.findViewById<MaterialToolbar>(R.id.detail_average_toolbar)
        nestedScrollView = view.findViewById<NestedScrollView>(R.id.detail_average_scroll_view)
        secondaryLayout = view.findViewById<View>(R.id.detail_average_secondary)
        rangeSpinner = view.findViewById<Spinner>(R.id.detail_average_range_spinner)
        averageChart = view.findViewById<LineChart>(R.id.detail_average_average_card_chart)
        totalOccurrencesView = view.findViewById<TextView>(R.id.detail_average_total_occurrences)
        totalAverageView = view.findViewById<TextView>(R.id.detail_average_total_average)
        totalLongestGapView = view.findViewById<TextView>(R.id.detail_average_total_longest_gap)
        totalLongestStreakView =
            view.findViewById<TextView>(R.id.detail_average_total_longest_streak)
    }

    /**
     * Uses backgroundColor, which initStyles computed in onCreate before any view existed.
     */
    private fun applyWindowBackground() {
        val window = activityContext.window
        window.decorView.setBackgroundColor(backgroundColor)
    }

    private fun applyWindowInsets() {
        // The bottom inset is not used as a margin. It is added to the scroll content's padding,
        // so content can scroll behind the navigation bar and still end above it.
        ViewCompat.setOnApplyWindowInsetsListener(
            mainLayout
        ) { _, windowInsets: WindowInsetsCompat ->
            val systemBarsInsets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.displayCutout()
                        or WindowInsetsCompat.Type.ime(),
            )
            // Top, left and right insets become margins on the root layout. The bottom margin is
            // forced to 0 because the bottom inset is handled by padding below.
            val mlp = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            mlp.topMargin = systemBarsInsets.top
            mlp.bottomMargin = 0
            mlp.leftMargin = systemBarsInsets.left
            mlp.rightMargin = systemBarsInsets.right
            mainLayout.layoutParams = mlp

            // Ajustar padding inferior para não cobrir a navigation bar.
            val lateralPaddingPx = AppUtils.getSidePadding(activityContext)
            val topPaddingPx =
                activityContext.resources.getDimension(R.dimen.basic_padding_sides)
                    .toInt()
            // Example: with basic_padding_sides at 16px and a 48px bottom inset (navigation bar or
            // open keyboard), the bottom padding becomes 64px while the top padding stays 16px.
            val bottomPaddingPx =
                (activityContext.resources
                    .getDimension(R.dimen.basic_padding_sides).toInt()
                        + systemBarsInsets.bottom)
            // The side padding comes from AppUtils.getSidePadding rather than from the left and
            // right insets, which have already been applied as margins.
            secondaryLayout.setPadding(lateralPaddingPx, topPaddingPx, lateralPaddingPx, bottomPaddingPx)

            // Não processar insets extra
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * The cast assumes the host activity is an AppCompatActivity and throws a ClassCastException
     * otherwise.
     */
    private fun setupToolbar() {
        toolbar.setBackgroundColor(backgroundColor)
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        val actionBar = (activityContext as AppCompatActivity).supportActionBar
        // Without an action bar, the title, the up button and the scroll flags below are all
        // skipped.
        if (actionBar == null) {
            return
        }
        actionBar.setTitle(eventName)
        actionBar.setSubtitle(R.string.average_evolution)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)

        // Permitir scroll e colapso.
        val params = toolbar.layoutParams as (AppBarLayout.LayoutParams)

        // The toolbar scrolls away with the content, comes back as soon as the user scrolls up,
        // and snaps fully open or closed rather than stopping half way.
        params.setScrollFlags(
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP,
        )
    }

    // Chamado quando um item no menu superior da Activity for clicado
    private fun handleMenuItem(item: MenuItem): Boolean {
        // Se for o botão de voltar da toolbar
        if (item.itemId == android.R.id.home) {
            // Return to previous fragment.
            val fm = activityContext.supportFragmentManager
            // Pops the activity's fragment back stack, returning to whatever entry lies beneath
            // this screen.
            fm.popBackStack()
            return true
        }
        return false
    }

    private fun registerMenuProvider() {
        // The provider inflates no items and only routes selections. Because it is tied to the
        // view lifecycle at RESUMED, it is removed when the view is destroyed and does not pile up
        // on each re-creation.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(
                menu: Menu,
                menuInflater: MenuInflater,
            ) {
            }

            override fun onPrepareMenu(menu: Menu) {
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean = handleMenuItem(menuItem)
        }, this@AverageDetailFragment.viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun setupRangeSpinner() {
        // Spinners report a selection when first laid out as well as on user changes. The position
        // check stops a duplicate reload when the reported position already matches selectedRange.
        rangeSpinner.setOnItemSelectedListener(
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long,
                ) {
                    // Se o item selecionado for o mesmo, não fazer nada.
                    if (position == selectedRange) {
                        return
                    }
                    // selectedRange is updated before reload because both loadData and
                    // loadAverages read it.
                    selectedRange = position
                    reload()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            },
        )
    }

    private fun applyFlags() {
        AppUtils.disableLightStatusBar(activityContext)
    }

    private fun setupViews() {
        setupRangeSpinner()
        clearNoDataText()
    }

    /**
     * Shared by all four chart callbacks so every range looks the same: colored line and solid
     * dots, no value labels and no highlight cross lines.
     */
    private fun applyDefaultLineStyle(set: LineDataSet) {
        set.setColor(chartColor)
        set.setDrawValues(false)
        set.setLineWidth(2f)
        set.setDrawCircles(true)
        set.setCircleColor(chartColor)
        set.setCircleRadius(4f)
        set.setDrawCircleHole(false)
        set.setDrawHighlightIndicators(false)
    }

    /**
     * Called by each chart callback after its data set is built, with that set's Y minimum and
     * maximum. The X formatter, label count and rotation differ per range.
     */
    private fun setupChartCommonAxes(
        xAxisFormatter: ValueFormatter,
        xLabelCount: Int,
        rotationAngle: Float,
        minValue: Float,
        maxValue: Float,
    ) {
        val axisLeft = averageChart.axisLeft
        axisLeft.setGranularity(1f)

        // Small values get a fixed frame. Example: with data from 1 to 2 the axis runs 0 to 3,
        // while with data from 5 to 20 both ends go back to automatic scaling. A minimum of 2 with
        // a maximum of 10 gives a floor of 0 and an automatic top.
        if (minValue <= 3f) {
            axisLeft.setAxisMinimum(0f)
        } else {
            axisLeft.resetAxisMinimum()
        }
        if (maxValue <= 3f) {
            axisLeft.setAxisMaximum(3f)
        } else {
            axisLeft.resetAxisMaximum()
        }
        // Four labels with force set to false, so the chart may adjust them to keep the
        // granularity of 1 between steps.
        axisLeft.setLabelCount(4, false)
        axisLeft.setDrawGridLines(false)
        axisLeft.setTypeface(
            ResourcesCompat.getFont(
                activityContext,
                R.font.nunito_black,
            ),
        )
        axisLeft.setTextColor(
            AppUtils.getThemeColor(
                activityContext,
                android.R.attr.textColorSecondary,
            ),
        )
        axisLeft.setTextSize(12f)
        axisLeft.setDrawAxisLine(true)

        // Configure X-Axis
        val xAxis = averageChart.xAxis
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setDrawAxisLine(false)
        xAxis.setTypeface(
            ResourcesCompat.getFont(
                activityContext,
                R.font.nunito_black,
            ),
        )
        xAxis.setTextColor(
            AppUtils.resolveAttributeData(
                activityContext,
                R.attr.colorSecondary,
            ),
        )
        xAxis.setTextSize(12f)
        xAxis.setLabelCount(xLabelCount)
        xAxis.setLabelRotationAngle(rotationAngle)
        xAxis.setYOffset(8f)
        xAxis.setGranularity(1f)
        // Adds three quarters of a unit of empty space before the first and after the last point,
        // so the end dots and their labels are not clipped at the chart edges.
        xAxis.setSpaceMin(0.75f)
        xAxis.setSpaceMax(0.75f)
        xAxis.setValueFormatter(xAxisFormatter)

        // Disable Legend & Description
        val legend = averageChart.legend
        legend.setEnabled(false)
        val description = averageChart.description
        description.setEnabled(false)

        averageChart.setMinOffset(0f)
        averageChart.setExtraTopOffset(24f)
        averageChart.setExtraBottomOffset(16f)
        averageChart.setDrawBorders(false)
        averageChart.setDragXEnabled(true)
        averageChart.setDragYEnabled(false)
        averageChart.setScaleXEnabled(true)
        averageChart.setScaleYEnabled(false)
        averageChart.setPinchZoom(false)
        averageChart.setDoubleTapToZoomEnabled(false)
        // Clears any marker left from the previous data set, whose entries may no longer exist
        // after a range change.
        averageChart.highlightValue(null)
        averageChart.setMarker(
            ChartCustomMarker(
                activityContext,
                R.layout.custom_marker,
                4f,
            ),
        )
        averageChart.setHardwareAccelerationEnabled(false)
    }

    /**
     * Fills the four summary texts and then fades them in. The occurrence count is formatted with
     * the app's primary locale.
     */
    override fun onStatsComputed(
        totalOccurrences: Int,
        averageAmount: Int,
        longestGap: Int,
        longestStreak: Int,
    ) {
        if (AppUtils.isViewDestroyed(this)) {
            return
        }
        totalOccurrencesView.text = String.format(
            AppUtils.getPrimaryLocale(activityContext),
            "%d",
            totalOccurrences,
        )

        // Sem média calculada, mostrar traços.
        if (averageAmount == -1) {
            totalAverageView.setText(R.string.dashes)
            totalLongestGapView.setText(R.string.dashes)
            totalLongestStreakView.setText(R.string.dashes)
        } else {
            // The count picks the plural form and also fills the number. Example: 1 and 7 select
            // different forms of every_days_plurals.
            totalAverageView.text = resources.getQuantityString(
                R.plurals.every_days_plurals,
                averageAmount,
                averageAmount,
            )
            totalLongestGapView.text = resources.getQuantityString(
                R.plurals.days_plurals,
                longestGap,
                longestGap,
            )
            totalLongestStreakView.text = resources.getQuantityString(
                R.plurals.days_plurals,
                longestStreak,
                longestStreak,
            )
        }
        totalOccurrencesView.startAnimation(animationAlphaLong)
        totalAverageView.startAnimation(animationAlphaLong)
        totalLongestGapView.startAnimation(animationAlphaLong)
        totalLongestStreakView.startAnimation(animationAlphaLong)
    }

    /**
     * Sorts entries by x before building the set, because the chart library expects ascending x
     * values. The cast needs a mutable list, and the sort changes the caller's list in place.
     */
    override fun onMonthsLoaded(chartEntries: List<Entry>, yearMonths: Array<String?>) {
        if (AppUtils.isViewDestroyed(this)) {
            return
        }

        (chartEntries as MutableList<Entry>).sortWith(EntryXComparator())
        val set = LineDataSet(chartEntries, null)
        applyDefaultLineStyle(set)
        averageChart.axisRight.setEnabled(false)
        setupChartCommonAxes(
            object : ValueFormatter() {
                override fun getAxisLabel(
                    value: Float,
                    axis: AxisBase,
                ): String {
                    // X values are used as indexes into yearMonths. An index at or past the end of
                    // the array shows "0" instead of a label.
                    val index = value.toInt()
                    if (index < yearMonths.size) {
                        return yearMonths[index]!!
                    }
                    return "0"
                }
            },
            yearMonths.size,
            -90f,
            set.getYMin(),
            set.getYMax(),
        )
        averageChart.setData(LineData(set))
        averageChart.invalidate()
        postChartSetup()
        averageChart.startAnimation(animationAlphaLong)
    }

    /**
     * Same flow as onMonthsLoaded, but labels are the year numbers, with at most five requested
     * and no rotation.
     */
    override fun onYearlyStatsReady(chartEntries: List<Entry>, years: IntArray) {
        if (AppUtils.isViewDestroyed(this)) {
            return
        }

        (chartEntries as MutableList<Entry>).sortWith(EntryXComparator())
        val dataSet = LineDataSet(chartEntries, null)
        applyDefaultLineStyle(dataSet)
        averageChart.axisRight.setEnabled(false)
        setupChartCommonAxes(
            object : ValueFormatter() {
                override fun getAxisLabel(
                    value: Float,
                    axis: AxisBase,
                ): String {
                    val index = value.toInt()
                    if (index < years.size) {
                        return years[index].toString()
                    }
                    return "0"
                }
            },
            5,
            0f,
            dataSet.getYMin(),
            dataSet.getYMax(),
        )
        averageChart.setData(LineData(dataSet))
        averageChart.invalidate()
        postChartSetup()
        averageChart.startAnimation(animationAlphaLong)
    }

    /**
     * Same flow as onYearlyStatsReady, but with one vertical label per year, as in the monthly
     * history chart.
     */
    override fun onYearsLoaded(chartEntries: List<Entry>, years: IntArray) {
        if (AppUtils.isViewDestroyed(this)) {
            return
        }

        (chartEntries as MutableList<Entry>).sortWith(EntryXComparator())
        val dataSet = LineDataSet(chartEntries, null)
        applyDefaultLineStyle(dataSet)
        averageChart.axisRight.setEnabled(false)
        setupChartCommonAxes(
            object : ValueFormatter() {
                override fun getAxisLabel(
                    value: Float,
                    axis: AxisBase,
                ): String {
                    val index = value.toInt()
                    if (index < years.size) {
                        return years[index].toString()
                    }
                    return "0"
                }
            },
            years.size,
            -90f,
            dataSet.getYMin(),
            dataSet.getYMax(),
        )
        averageChart.setData(LineData(dataSet))
        averageChart.invalidate()
        postChartSetup()
        averageChart.startAnimation(animationAlphaLong)
    }

    /**
     * Each value in months is an index into monthLabels, so the label for x is the short name of
     * the month stored at that position. The chart requests six labels with no rotation.
     */
    override fun onMonthlyStatsReady(chartEntries: List<Entry>, months: IntArray) {
        if (AppUtils.isViewDestroyed(this)) {
            return
        }

        (chartEntries as MutableList<Entry>).sortWith(EntryXComparator())
        val dataSet = LineDataSet(chartEntries, null)
        applyDefaultLineStyle(dataSet)
        averageChart.axisRight.setEnabled(false)
        setupChartCommonAxes(
            object : ValueFormatter() {
                override fun getAxisLabel(
                    value: Float,
                    axis: AxisBase,
                ): String {
                    val index = value.toInt()
                    if (index < months.size) {
                        return monthLabels[months[index]]
                    }
                    return "0"
                }
            },
            6,
            0f,
            dataSet.getYMin(),
            dataSet.getYMax(),
        )
        averageChart.setData(LineData(dataSet))
        averageChart.invalidate()
        postChartSetup()
        averageChart.startAnimation(animationAlphaLong)
    }

    /**
     * Setting friction to 0 stops any fling still running from the previous data. The posted block
     * runs after the new data has been laid out, fits the chart to the screen to reset zoom and
     * pan, and then restores the usual 0.9 glide for later drags.
     */
    private fun postChartSetup() {
        // Setup chart friction
        averageChart.setDragDecelerationFrictionCoef(0f)
        averageChart.post(
            object : Runnable {
                override fun run() {
                    averageChart.fitScreen()
                    averageChart.setDragDecelerationFrictionCoef(0.9f)
                }
            },
        )
    }

    /**
     * Builds the date range from the current spinner option and starts the totals task. Its
     * results come back through onStatsComputed.
     */
    private fun loadAverages() {
        val chartRange = DateRange.FACTORY.forOption(selectedRange)
        val task = HistoryStatsTask2(
            activityContext,
            eventId,
            chartRange,
            this,
        )
        task.execute()
    }

    private fun loadData() {
        // Exactly one chart task is started for each range value. The returns only end the method
        // early after that start.
        when (selectedRange) {
            1 -> {
                YearlyStatsTask(activityContext, eventId, this).execute()
                return
            }

            2 -> {
                MonthHistoryTask(activityContext, eventId, this).execute()
                return
            }

            3 -> {
                YearHistoryTask(activityContext, eventId, this).execute()
                return
            }

            else -> MonthlyStatsTask(activityContext, eventId, this).execute()
        }
    }

    /**
     * The chart task and the totals task run independently, so the chart and the summary texts may
     * update in either order.
     */
    private fun reload() {
        loadData()
        loadAverages()
    }

    /**
     * An empty no-data text keeps the chart blank instead of showing a message before the first
     * data arrives.
     */
    private fun clearNoDataText() {
        averageChart.setNoDataText("")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that initStyles can restore the same range when the fragment is re-created.
        outState.putInt("selectedRange", selectedRange)
    }
}
