/*
 * Shows a dashboard for one event: its last and predicted occurrence, a calendar of occurrence and
 * note days, totals, the top three gaps and streaks, correlation text, the latest note and two
 * monthly charts. onCreate reads the event id, name and color index from the arguments, then
 * prepares colors, calendar decorators, formatters and the result listeners for the confirmation
 * and picker dialogs. onViewCreated binds the views, wires the toolbar, menu, calendar and
 * buttons, loads the calendar's shown year and then calls loadAllData. Each load starts a task
 * with this fragment as its callback, and the listener methods fill the matching views; most of
 * them first return if the view is already destroyed. Calendar taps toggle a day through
 * ToggleHistoryTask, onHistoryChanged reloads the data, and the notes, list, chart, gap and streak
 * screens replace content_frame using the same three argument keys that onCreate reads.
 */
package app.periodically.events2

import android.content.SharedPreferences
import android.graphics.Color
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
import android.widget.ImageView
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
import androidx.preference.PreferenceManager

import app.billing.BillingManager
import app.billing.PremiumDialogFragment
import app.decorators.CircleSelectorDecorator
import app.decorators.DateSetDecorator
import app.decorators.SelectedDayDecorator
import app.decorators.TodayDecorator
import app.periodically.R
import app.periodically.calendar.CalendarDay
import app.periodically.calendar.CalendarMode
import app.periodically.calendar.MaterialCalendarView
import app.periodically.calendar.MonthTitleFormatter
import app.periodically.correlations.CorrelationsHelpDialog
import app.periodically.main.ChartCustomMarker
import app.periodically.main.MaintenanceWorker
import app.periodically.util.AppUtils
import app.periodically.util.DateFormats

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.EntryXComparator
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Implements one listener per task type, so every task started below reports back to a method of
 * this fragment. Views are lateinit and are only valid between bindViews and the destruction of
 * the view, which is why most callbacks check isViewDestroyed first.
 */
class EventDetailFragment : Fragment(), HistoryYearLoadTask.MonthStatsListener, LatestNoteTask.LatestNoteCallback, HistoryStatsTask2.StatsListener, MonthCountTask.MonthCountCallback, MonthlyStatsTask.MonthlyStatsListener, RangeStatsTask.RangeStatsCallback, HistoryStatsTask.AverageChartListener, EventLoadTask.GapsListener, ToggleHistoryTask.HistoryChangeListener, CorrelationTask.CorrelationCallback, RefreshTask.RefreshCallback {
    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var toolbarTitle: TextView
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var secondaryLayout: View
    private lateinit var lastOccurrenceDateView: TextView
    private lateinit var lastOccurrenceDaysView: TextView
    private lateinit var lastOccurrenceButton: TextView
    private lateinit var lastOccurrenceSpace: View
    private lateinit var predictionDateView: TextView
    private lateinit var predictionDaysView: TextView
    private lateinit var lateIconView: ImageView
    private lateinit var calendarView: MaterialCalendarView
    private lateinit var calendarPremiumButton: View
    private lateinit var calendarNowButton: View
    private lateinit var calendarHelpButton: View
    private lateinit var totalOccurrencesView: TextView
    private lateinit var totalAverageView: TextView
    private lateinit var totalLongestGapView: TextView
    private lateinit var totalLongestStreakView: TextView
    private lateinit var correlationsCard: View
    private lateinit var correlationsView: TextView
    private lateinit var correlationsWarningView: ImageView
    private lateinit var correlationsPremiumButton: View
    private lateinit var correlationsHelpButton: View
    private lateinit var notesCard: View
    private lateinit var notesTextView: TextView
    private lateinit var notesDateView: TextView
    private lateinit var notesCardButton: TextView
    private lateinit var occurrenceChart: BarChart
    private lateinit var occurrenceCardButton: TextView
    private lateinit var averageChart: LineChart
    private lateinit var averageCardButton: TextView
    private lateinit var gapsCard: View
    private lateinit var gapsLine1: View
    private lateinit var gapsLine2: View
    private lateinit var gapsLine3: View
    private lateinit var gapsStart1: TextView
    private lateinit var gapsStart2: TextView
    private lateinit var gapsStart3: TextView
    private lateinit var gapsLength1: TextView
    private lateinit var gapsLength2: TextView
    private lateinit var gapsLength3: TextView
    private lateinit var gapsCardButton: TextView
    private lateinit var streaksCard: View
    private lateinit var streaksLine1: View
    private lateinit var streaksLine2: View
    private lateinit var streaksLine3: View
    private lateinit var streaksStart1: TextView
    private lateinit var streaksStart2: TextView
    private lateinit var streaksStart3: TextView
    private lateinit var streaksLength1: TextView
    private lateinit var streaksLength2: TextView
    private lateinit var streaksLength3: TextView
    private lateinit var streaksCardButton: TextView
    /**
     * Read once from billing in onCreate and then used for the premium buttons, note editing and
     * correlations. onArchiveClicked asks billing again instead of using this value.
     */
    private var premium = false
    /**
     * Set by onEventLoaded; onPrepareMenu reads it to show exactly one of the archive and
     * unarchive items.
     */
    private var archived = false
    private var eventId = 0
    /**
     * Year whose occurrence history is currently on the calendar; onMonthChanged compares each
     * newly shown month against it.
     */
    private var currentYear = 0
    /**
     * Entry colorIndex of the light or dark theme color array; it tints charts, buttons,
     * decorators and icons.
     */
    private var accentColor = 0
    private var colorIndex = 0
    /**
     * Same as accentColor in light mode; in dark mode it is the theme's background attribute
     * instead. It paints the window, the toolbar and the title.
     */
    private var backgroundColor = 0
    private lateinit var eventName: String
    private lateinit var selectorDecorator: CircleSelectorDecorator
    /**
     * Holds the yyyyMMdd keys of days that have notes; its contains check decides whether a tap
     * asks about deleting a note or toggles the day directly.
     */
    private lateinit var noteDecorator: DateSetDecorator
    /**
     * Marks the predicted day on the calendar; updatePredictionDecorator sets or clears it.
     */
    private lateinit var predictionDecorator: SelectedDayDecorator
    private lateinit var todayDecorator: TodayDecorator
    private lateinit var monthNamesShort: Array<String>
    private lateinit var monthNamesLong: Array<String>
    /**
     * Locale-specific display pattern built in onCreate; formatDate uses it for every date shown
     * on screen.
     */
    private lateinit var formatterDisplay: DateTimeFormatter
    /**
     * One animation instance is started on many views to fade in fresh values after each load.
     */
    private lateinit var animationAlphaLong: Animation

    /**
     * Maps an x index to a month through ms, whose entries are month numbers 0 to 11. With ms =
     * [10, 11, 0], x = 2 gives ms[2] = 0 and so monthNamesShort[0]. An index outside ms, or a
     * month outside the name array, yields an empty label instead of throwing.
     */
    private inner class MonthAxisFormatter(private val ms: IntArray) : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            val v = value.toInt()
            if (v < 0 || v >= ms.size) return ""
            return monthNamesShort.getOrElse(ms[v]) { "" }
        }
    }

    /**
     * Same index-to-month mapping and empty-label fallback as MonthAxisFormatter; the bar chart
     * uses this one and the line chart uses the other.
     */
    private inner class MonthAxisFormatter2(private val ms: IntArray) : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            val v = value.toInt()
            if (v < 0 || v >= ms.size) return ""
            return monthNamesShort.getOrElse(ms[v]) { "" }
        }
    }

    /**
     * Builds the bar chart of occurrences per month from entries whose x values index into months.
     * It restyles both axes on every call, installs the data and then resets the zoom on the next
     * frame.
     */
    override fun onMonthCountsLoaded(chartEntries: List<BarEntry>, months: IntArray) {
        if (AppUtils.isViewDestroyed(this)) return
        (chartEntries as MutableList<BarEntry>).sortWith(EntryXComparator())
        val dataSet = BarDataSet(chartEntries, null)
        dataSet.setColor(accentColor)
        dataSet.setDrawValues(false)
        dataSet.setHighLightAlpha(0)
        val dataSets = arrayOf<IBarDataSet>(dataSet)
        val data = BarData(*dataSets)
        data.setBarWidth(0.5f)
        // The tallest bar decides below whether the y axis gets a fixed ceiling.
        val maximum = dataSet.getYMax()
        val rightY = occurrenceChart.getAxisRight()
        rightY.setEnabled(false)
        val yAxis = occurrenceChart.getAxisLeft()
        yAxis.setGranularity(1.0f)
        yAxis.setAxisMinimum(0.0f)
        // Low counts get a fixed 0..3 scale so a single bar does not fill the whole height. For
        // example, a maximum of 2 gives an axis from 0 to 3, while a maximum of 7 lets the chart
        // pick its own top.
        if (maximum < 3.0f) yAxis.setAxisMaximum(3.0f) else yAxis.resetAxisMaximum()
        // Four labels, not forced, so the granularity of 1 can still keep them on whole numbers.
        yAxis.setLabelCount(4, false)
        yAxis.setDrawGridLines(false)
        yAxis.setTypeface(ResourcesCompat.getFont(activityContext, R.font.nunito_black))
        yAxis.setTextColor(AppUtils.getThemeColor(activityContext, android.R.attr.textColorSecondary))
        yAxis.setTextSize(12f)
        yAxis.setDrawAxisLine(true)
        val xAxis = occurrenceChart.getXAxis()
        xAxis.setLabelCount(6)
        xAxis.setLabelRotationAngle(0.0f)
        xAxis.setYOffset(8.0f)
        xAxis.setGranularity(1.0f)
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setDrawAxisLine(false)
        xAxis.setTypeface(ResourcesCompat.getFont(activityContext, R.font.nunito_black))
        xAxis.setTextColor(AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary))
        xAxis.setTextSize(12f)
        // Turns x indexes back into month names; with months = [10, 11, 0], x = 2 is labeled with
        // short month 0.
        xAxis.setValueFormatter(MonthAxisFormatter2(months))
        occurrenceChart.setFitBars(true)
        occurrenceChart.getLegend().setEnabled(false)
        occurrenceChart.getDescription().setEnabled(false)
        occurrenceChart.setMinOffset(0.0f)
        occurrenceChart.setExtraTopOffset(24.0f)
        occurrenceChart.setExtraBottomOffset(16.0f)
        occurrenceChart.setDrawBorders(false)
        occurrenceChart.setDragXEnabled(true)
        occurrenceChart.setDragYEnabled(false)
        occurrenceChart.setScaleXEnabled(true)
        occurrenceChart.setScaleYEnabled(false)
        occurrenceChart.setPinchZoom(false)
        occurrenceChart.setDoubleTapToZoomEnabled(false)
        // Drops any highlight left from earlier data so its marker does not point at a bar that
        // may no longer exist.
        occurrenceChart.highlightValue(null)
        occurrenceChart.setMarker(ChartCustomMarker(activityContext, R.layout.custom_marker, 0f))
        occurrenceChart.setHardwareAccelerationEnabled(false)
        // New data goes in first, then invalidate redraws, and refreshOccurrenceChart resets any
        // zoom or pan kept from the previous data.
        occurrenceChart.setData(data)
        occurrenceChart.invalidate()
        refreshOccurrenceChart()
        occurrenceChart.startAnimation(animationAlphaLong)
    }

    /**
     * Builds the line chart of monthly values in the same way as the bar chart, with both the
     * floor and the ceiling of the y axis chosen from the data.
     */
    override fun onMonthlyStatsReady(chartEntries: List<Entry>, months: IntArray) {
        if (AppUtils.isViewDestroyed(this)) return
        (chartEntries as MutableList<Entry>).sortWith(EntryXComparator())
        val dataSet = LineDataSet(chartEntries, null)
        dataSet.setColor(accentColor)
        dataSet.setDrawValues(false)
        dataSet.setLineWidth(2.0f)
        dataSet.setDrawCircles(true)
        dataSet.setCircleColor(accentColor)
        dataSet.setCircleRadius(4F)
        dataSet.setDrawCircleHole(false)
        dataSet.setDrawHighlightIndicators(false)
        val dataSets = arrayOf<ILineDataSet>(dataSet)
        val data = LineData(*dataSets)
        val minimum = dataSet.getYMin()
        val maximum = dataSet.getYMax()
        val rightY = averageChart.getAxisRight()
        rightY.setEnabled(false)
        val yAxis = averageChart.getAxisLeft()
        yAxis.setGranularity(1.0f)
        // The floor drops to 0 only when the lowest value is 3 or less. Values 1..2 give an axis
        // of 0..3, while values 5..9 leave both ends automatic, so the line is not squashed
        // against a zero base.
        if (minimum <= 3.0f) yAxis.setAxisMinimum(0.0f) else yAxis.resetAxisMinimum()
        if (maximum <= 3.0f) yAxis.setAxisMaximum(3.0f) else yAxis.resetAxisMaximum()
        yAxis.setLabelCount(4, false)
        yAxis.setDrawGridLines(false)
        yAxis.setTypeface(ResourcesCompat.getFont(activityContext, R.font.nunito_black))
        yAxis.setTextColor(AppUtils.getThemeColor(activityContext, android.R.attr.textColorSecondary))
        yAxis.setTextSize(12f)
        yAxis.setDrawAxisLine(true)
        val xAxis = averageChart.getXAxis()
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setDrawAxisLine(false)
        xAxis.setTypeface(ResourcesCompat.getFont(activityContext, R.font.nunito_black))
        xAxis.setTextColor(AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary))
        xAxis.setTextSize(12f)
        xAxis.setLabelCount(6)
        xAxis.setLabelRotationAngle(0.0f)
        xAxis.setYOffset(8.0f)
        xAxis.setGranularity(1.0f)
        // Adds 0.75 x units before the first and after the last point, so the end circles sit
        // inside the plot instead of on its edge.
        xAxis.setSpaceMin(0.75f)
        xAxis.setSpaceMax(0.75f)
        xAxis.setValueFormatter(MonthAxisFormatter(months))
        averageChart.getLegend().setEnabled(false)
        averageChart.getDescription().setEnabled(false)
        averageChart.setMinOffset(0.0f)
        averageChart.setExtraTopOffset(24.0f)
        averageChart.setExtraBottomOffset(16.0f)
        averageChart.setDrawBorders(false)
        averageChart.setDragXEnabled(true)
        averageChart.setDragYEnabled(false)
        averageChart.setScaleXEnabled(true)
        averageChart.setScaleYEnabled(false)
        averageChart.setPinchZoom(false)
        averageChart.setDoubleTapToZoomEnabled(false)
        averageChart.highlightValue(null)
        averageChart.setMarker(ChartCustomMarker(activityContext, R.layout.custom_marker, 4f))
        averageChart.setHardwareAccelerationEnabled(false)
        averageChart.setData(data)
        averageChart.invalidate()
        refreshAverageChart()
        averageChart.startAnimation(animationAlphaLong)
    }

    /**
     * Runs before any view exists, so only argument, preference, color and resource setup happens
     * here; views are touched from onViewCreated on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityContext = requireActivity()
        val args = requireArguments()
        eventId = args.getInt("EVENT_ID")
        // The name argument is required; a missing EVENT_NAME throws here.
        eventName = args.getString("EVENT_NAME")!!
        colorIndex = args.getInt("EVENT_COLOR_INDEX")
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        premium = BillingManager.isPremium(activityContext)
        animationAlphaLong = AnimationUtils.loadAnimation(activityContext, R.anim.generic_alpha_long)
        // colorIndex must be a valid index into both theme arrays; an index past their end throws.
        if (AppUtils.isLightMode(activityContext)) {
            val colors = activityContext.resources.getIntArray(R.array.colors_theme_light)
            accentColor = colors[colorIndex]
            backgroundColor = accentColor
        } else {
            val colors = activityContext.resources.getIntArray(R.array.colors_theme_dark)
            accentColor = colors[colorIndex]
            backgroundColor = AppUtils.resolveAttributeData(activityContext, R.attr.myBackgroundColor)
        }
        selectorDecorator = CircleSelectorDecorator(activityContext, accentColor)
        noteDecorator = DateSetDecorator(AppUtils.resolveAttributeData(activityContext, R.attr.colorOnSecondary))
        predictionDecorator = SelectedDayDecorator(activityContext, accentColor)
        todayDecorator = TodayDecorator()
        monthNamesShort = AppUtils.getShortMonthNames(activityContext)
        monthNamesLong = AppUtils.getMonthNames(activityContext)
        // The skeleton "MMM d, yyyy" is turned into the best pattern for the locale, so the order
        // of month, day and year follows the locale and not this string.
        val pattern = DateFormat.getBestDateTimePattern(AppUtils.getPrimaryLocale(activityContext), "MMM d, yyyy")
        formatterDisplay = DateTimeFormatter.ofPattern(pattern, AppUtils.getPrimaryLocale(activityContext))
        // Each listener is tied to this fragment's lifecycle and is called when a result arrives
        // under its key. The delete-note and month-year results carry a Bundle that the handlers
        // read; the other keys only trigger an action.
        parentFragmentManager.setFragmentResultListener("DeleteEventConfirmationDialog", this, { _, _ -> deleteEvent() })
        parentFragmentManager.setFragmentResultListener("ArchiveInConfirmationDialog", this, { _, _ -> archiveEvent() })
        parentFragmentManager.setFragmentResultListener("ArchiveOutConfirmationDialog", this, { _, _ -> unarchiveEvent() })
        parentFragmentManager.setFragmentResultListener("DeleteNoteConfirmationDialog", this, { _, result -> onDeleteNoteResult(result) })
        parentFragmentManager.setFragmentResultListener("CorrelationHelpDialog", this, { _, _ -> runCorrelations() })
        parentFragmentManager.setFragmentResultListener("MonthYearPickerDialog", this, { _, result -> onMonthYearPicked(result) })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.dashboard_fragment, container, false)

    /**
     * Order matters here: views are bound first, window and toolbar are styled next, then the menu
     * and calendar are wired, and all data loads start last, once every callback target exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every lateinit view below comes from this call; touching one before it throws.
        bindViews(view)
        activityContext.window.decorView.setBackgroundColor(backgroundColor)
        // Top, left and right insets become margins of the main layout. The bottom inset is added
        // to the padding of the scroll content instead, so the last card can scroll clear of the
        // navigation bar or keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime())
            val marginLayoutParams = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            marginLayoutParams.topMargin = insets.top
            marginLayoutParams.bottomMargin = 0
            marginLayoutParams.leftMargin = insets.left
            marginLayoutParams.rightMargin = insets.right
            mainLayout.layoutParams = marginLayoutParams
            val sidePadding = AppUtils.getSidePadding(activityContext)
            val verticalPadding = activityContext.resources.getDimension(R.dimen.basic_padding_sides).toInt()
            val bottomPadding = activityContext.resources.getDimension(R.dimen.basic_padding_sides).toInt() + insets.bottom
            secondaryLayout.setPadding(sidePadding, verticalPadding, sidePadding, bottomPadding)
            // Consuming the insets here keeps child views from applying them a second time.
            WindowInsetsCompat.CONSUMED
        }
        toolbar.setBackgroundColor(backgroundColor)
        toolbarTitle.setBackgroundColor(backgroundColor)
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        val actionBar = (activityContext as AppCompatActivity).supportActionBar
        if (actionBar != null) {
            // The title goes into the custom TextView, and the built-in action bar title is
            // blanked so it is not drawn twice.
            toolbarTitle.text = eventName
            actionBar.setTitle(null)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            val toolbarParams = toolbar.layoutParams as AppBarLayout.LayoutParams
            // scroll | enterAlways | snap
            toolbarParams.setScrollFlags(
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            )
        }
        AppUtils.disableLightStatusBar(activityContext)
        // The provider is bound to the view lifecycle at RESUMED, so the menu items exist only
        // while this view is resumed and are removed when the view is destroyed.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = menuInflater.inflate(R.menu.event_dashboard_menu, menu)
            // Runs again each time onEventLoaded invalidates the menu, so the archive and
            // unarchive items always follow the latest archived state.
            override fun onPrepareMenu(menu: Menu) {
                val archiveItem = menu.findItem(R.id.action_archive)
                archiveItem?.isVisible = !archived
                val unarchiveItem = menu.findItem(R.id.action_unarchive)
                unarchiveItem?.isVisible = archived
                tintMenuIcons(menu)
            }

            override fun onMenuItemSelected(item: MenuItem): Boolean {
                return when (item.itemId) {
                    android.R.id.home -> {
                        navigateUp()
                        true
                    }

                    R.id.action_archive -> {
                        onArchiveClicked()
                        true
                    }

                    R.id.action_delete -> {
                        openDeleteDialog()
                        true
                    }

                    R.id.action_edit -> {
                        openEditEvent()
                        true
                    }

                    R.id.action_unarchive -> {
                        openUnarchiveDialog()
                        true
                    }

                    else -> false
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
        lastOccurrenceButton.setTextColor(accentColor)
        lastOccurrenceButton.setOnClickListener(View.OnClickListener { view -> openOccurrenceList(this@EventDetailFragment, view) })
        // Month mode with the week start from preferences is committed before any decorator or
        // listener is added.
        calendarView.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS).setFirstDayOfWeek(getWeekStart()).commit()
        calendarView.setTitleFormatter(MonthTitleFormatter(monthNamesLong))
        calendarView.setTitleAnimationOrientation(1)
        val leftArrow = calendarView.getLeftArrow()
        leftArrow.setTint(AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary))
        val rightArrow = calendarView.getRightArrow()
        rightArrow.setTint(AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary))
        calendarView.setSelectionColor(accentColor)
        // Four decorators are kept as fields so later code can change their days and then call
        // invalidateDecorators to redraw.
        calendarView.addDecorator(selectorDecorator)
        calendarView.addDecorator(noteDecorator)
        calendarView.addDecorator(predictionDecorator)
        calendarView.addDecorator(todayDecorator)
        calendarView.setOnDateChangedListener(::onCalendarDateSelected)
        calendarView.setOnDateLongClickListener(::onCalendarDateLongClicked)
        calendarView.setOnMonthChangedListener(::onCalendarMonthChanged)
        calendarView.setOnTitleClickListener(View.OnClickListener { view -> showMonthYearPicker() })
        // Seeds currentYear with the year the calendar opens on, so onMonthChanged only reloads
        // when the user leaves that year.
        currentYear = calendarView.getCurrentDate().year
        loadCalendarYear(currentYear)
        // Users without premium see a button that opens the notes premium dialog.
        calendarPremiumButton.visibility = if (premium) View.GONE else View.VISIBLE
        calendarPremiumButton.setOnClickListener(View.OnClickListener { view -> showNotesPremiumDialog() })
        calendarNowButton.setOnClickListener(View.OnClickListener { view -> goToToday(this@EventDetailFragment, view) })
        calendarHelpButton.setOnClickListener(View.OnClickListener { view -> showCalendarHelpDialog(this@EventDetailFragment, view) })
        notesCardButton.setTextColor(accentColor)
        notesCardButton.setOnClickListener(View.OnClickListener { view -> openNotesFragment(this@EventDetailFragment, view) })
        correlationsPremiumButton.visibility = if (premium) View.GONE else View.VISIBLE
        correlationsPremiumButton.setOnClickListener(View.OnClickListener { view -> showCorrelationsPremiumDialog() })
        correlationsHelpButton.setOnClickListener(View.OnClickListener { view -> showCorrelationsHelp(this@EventDetailFragment, view) })
        // An empty no-data text keeps the chart blank until its task delivers data.
        occurrenceChart.setNoDataText("")
        occurrenceCardButton.setTextColor(accentColor)
        occurrenceCardButton.setOnClickListener(View.OnClickListener { view -> openOccurrenceChartFragment(this@EventDetailFragment, view) })
        averageChart.setNoDataText("")
        averageCardButton.setTextColor(accentColor)
        averageCardButton.setOnClickListener(View.OnClickListener { view -> openAverageFragment(this@EventDetailFragment, view) })
        gapsCardButton.setTextColor(accentColor)
        gapsCardButton.setOnClickListener(View.OnClickListener { view -> openGapsFragment(this@EventDetailFragment, view) })
        streaksCardButton.setTextColor(accentColor)
        streaksCardButton.setOnClickListener(View.OnClickListener { view -> openStreaksFragment(this@EventDetailFragment, view) })
        // Started last, so every callback that fills views finds them bound and styled.
        loadAllData()
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so the app bar lifts based on this screen's scroll view.
        appBarLayout.setLiftOnScrollTargetViewId(nestedScrollView.id)
    }

    /**
     * Binds every view field from the dashboard layout; each id has to exist in
     * dashboard_fragment. Nothing else in this class assigns these fields.
     */
    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.event_dashboard_main)
        appBarLayout = view.findViewById(R.id.dashboard_app_bar_layout)
        toolbar = view.findViewById(R.id.dashboard_toolbar)
        toolbarTitle = view.findViewById(R.id.dashboard_title)
        nestedScrollView = view.findViewById(R.id.dashboard_scroll_view)
        secondaryLayout = view.findViewById(R.id.dashboard_secondary)
        lastOccurrenceDateView = view.findViewById(R.id.dashboard_last_occurrence_date)
        lastOccurrenceDaysView = view.findViewById(R.id.dashboard_last_occurrence_days)
        lastOccurrenceButton = view.findViewById(R.id.dashboard_last_occurrence_button)
        lastOccurrenceSpace = view.findViewById(R.id.dashboard_last_occurrence_space)
        predictionDateView = view.findViewById(R.id.dashboard_prediction_date)
        predictionDaysView = view.findViewById(R.id.dashboard_prediction_days)
        lateIconView = view.findViewById(R.id.dashboard_late_icon)
        calendarView = view.findViewById(R.id.dashboard_calendar_view)
        calendarPremiumButton = view.findViewById(R.id.dashboard_calendar_premium)
        calendarNowButton = view.findViewById(R.id.dashboard_calendar_now)
        calendarHelpButton = view.findViewById(R.id.dashboard_calendar_help)
        totalOccurrencesView = view.findViewById(R.id.dashboard_total_occurrences)
        totalAverageView = view.findViewById(R.id.dashboard_total_average)
        totalLongestGapView = view.findViewById(R.id.dashboard_total_longest_gap)
        totalLongestStreakView = view.findViewById(R.id.dashboard_total_longest_streak)
        notesCard = view.findViewById(R.id.dashboard_notes_card)
        notesTextView = view.findViewById(R.id.dashboard_notes_text)
        notesDateView = view.findViewById(R.id.dashboard_notes_date)
        notesCardButton = view.findViewById(R.id.dashboard_notes_card_button)
        correlationsCard = view.findViewById(R.id.dashboard_correlations_card)
        correlationsView = view.findViewById(R.id.dashboard_correlations_text)
        correlationsWarningView = view.findViewById(R.id.dashboard_correlations_warning)
        correlationsPremiumButton = view.findViewById(R.id.dashboard_correlations_premium)
        correlationsHelpButton = view.findViewById(R.id.dashboard_correlations_help)
        occurrenceChart = view.findViewById(R.id.dashboard_occurrence_card_chart)
        occurrenceCardButton = view.findViewById(R.id.dashboard_occurrence_card_button)
        averageChart = view.findViewById(R.id.dashboard_average_card_chart)
        averageCardButton = view.findViewById(R.id.dashboard_average_card_button)
        gapsCard = view.findViewById(R.id.dashboard_gaps_card)
        gapsLine1 = view.findViewById(R.id.dashboard_gaps_line_1)
        gapsStart1 = view.findViewById(R.id.dashboard_gaps_start_1)
        gapsLength1 = view.findViewById(R.id.dashboard_gaps_length_1)
        gapsLine2 = view.findViewById(R.id.dashboard_gaps_line_2)
        gapsStart2 = view.findViewById(R.id.dashboard_gaps_start_2)
        gapsLength2 = view.findViewById(R.id.dashboard_gaps_length_2)
        gapsLine3 = view.findViewById(R.id.dashboard_gaps_line_3)
        gapsStart3 = view.findViewById(R.id.dashboard_gaps_start_3)
        gapsLength3 = view.findViewById(R.id.dashboard_gaps_length_3)
        gapsCardButton = view.findViewById(R.id.dashboard_gaps_card_button)
        streaksCard = view.findViewById(R.id.dashboard_streaks_card)
        streaksLine1 = view.findViewById(R.id.dashboard_streaks_line_1)
        streaksStart1 = view.findViewById(R.id.dashboard_streaks_start_1)
        streaksLength1 = view.findViewById(R.id.dashboard_streaks_length_1)
        streaksLine2 = view.findViewById(R.id.dashboard_streaks_line_2)
        streaksStart2 = view.findViewById(R.id.dashboard_streaks_start_2)
        streaksLength2 = view.findViewById(R.id.dashboard_streaks_length_2)
        streaksLine3 = view.findViewById(R.id.dashboard_streaks_line_3)
        streaksStart3 = view.findViewById(R.id.dashboard_streaks_start_3)
        streaksLength3 = view.findViewById(R.id.dashboard_streaks_length_3)
        streaksCardButton = view.findViewById(R.id.dashboard_streaks_card_button)
    }

    /**
     * An averageInterval of -1 means no average exists; the total count is still shown, while
     * average, longest gap and longest streak show dashes.
     */
    override fun onStatsComputed(totalOccurrences: Int, averageInterval: Int, longestGap: Int, longestStreak: Int) {
        if (AppUtils.isViewDestroyed(this)) return
        // Formatted with the primary locale so its digits match the locale of the rest of the app.
        totalOccurrencesView.text = java.lang.String.format(AppUtils.getPrimaryLocale(activityContext), "%d", totalOccurrences)
        if (averageInterval == -1) {
            totalAverageView.setText(R.string.dashes)
            totalLongestGapView.setText(R.string.dashes)
            totalLongestStreakView.setText(R.string.dashes)
        } else {
            // The plural form is picked from the number itself, so 1 and 5 can use different
            // wordings.
            totalAverageView.text = resources.getQuantityString(R.plurals.every_days_plurals, averageInterval, averageInterval)
            totalLongestGapView.text = resources.getQuantityString(R.plurals.days_plurals, longestGap, longestGap)
            totalLongestStreakView.text = resources.getQuantityString(R.plurals.days_plurals, longestStreak, longestStreak)
        }
        totalOccurrencesView.startAnimation(animationAlphaLong)
        totalAverageView.startAnimation(animationAlphaLong)
        totalLongestGapView.startAnimation(animationAlphaLong)
        totalLongestStreakView.startAnimation(animationAlphaLong)
    }

    /**
     * Marks each occurrence day on the calendar and replaces the set of note markers. It only adds
     * selections, so nothing here clears days selected earlier.
     */
    override fun onHistoryLoaded(occurrenceDates: ArrayList<String>, noteDates: ArrayList<String>) {
        if (AppUtils.isViewDestroyed(this)) return
        // Dates are stored as yyyyMMdd
        for (occurrenceDate in occurrenceDates) {
            // Characters 0–3 are the year, 4–5 the month and 6–7 the day; parseDatePart returns 0
            // for any part it cannot read.
            val year = parseDatePart(occurrenceDate, 0, 4)
            val month = parseDatePart(occurrenceDate, 4, 6)
            val day = parseDatePart(occurrenceDate, 6, 8)
            // A 0 part returns from the whole method, so the remaining dates and the note refresh
            // below are skipped for this load.
            if (year == 0 || month == 0 || day == 0) return
            calendarView.setDateSelected(CalendarDay.from(year, month, day), true)
        }
        // The decorator's set is cleared and refilled so that notes deleted elsewhere disappear,
        // and invalidateDecorators then redraws with the new set.
        noteDecorator.clear()
        noteDecorator.addDates(noteDates)
        calendarView.invalidateDecorators()
    }

    override fun onRangesComputed(ranges: Array<DateRange?>?) {
        val gaps = ranges!!
        if (AppUtils.isViewDestroyed(this)) return
        if (gaps[0]!!.length == 0) {
            gapsCard.visibility = View.GONE
            return
        }
        gapsCard.visibility = View.VISIBLE
        gapsStart1.text = formatDate(gaps[0]!!.start!!)
        gapsLength1.text = resources.getQuantityString(R.plurals.days_plurals, gaps[0]!!.length, gaps[0]!!.length)
        gapsLine1.startAnimation(animationAlphaLong)
        if (gaps[1]!!.length == 0) {
            gapsLine2.visibility = View.GONE
            gapsLine3.visibility = View.GONE
            return
        }
        gapsStart2.text = formatDate(gaps[1]!!.start!!)
        gapsLength2.text = resources.getQuantityString(R.plurals.days_plurals, gaps[1]!!.length, gaps[1]!!.length)
        gapsLine2.visibility = View.VISIBLE
        gapsLine2.startAnimation(animationAlphaLong)
        if (gaps[2]!!.length == 0) {
            gapsLine3.visibility = View.GONE
            return
        }
        gapsStart3.text = formatDate(gaps[2]!!.start!!)
        gapsLength3.text = resources.getQuantityString(R.plurals.days_plurals, gaps[2]!!.length, gaps[2]!!.length)
        gapsLine3.visibility = View.VISIBLE
        gapsLine3.startAnimation(animationAlphaLong)
    }

    /**
     * Same rules as onRangesComputed, applied to streaks.
     */
    override fun onStatsReady(streaks: Array<DateRange?>) {
        if (AppUtils.isViewDestroyed(this)) return
        // A first streak of zero length hides the card, and the lines then keep whatever state an
        // earlier call left them in.
        if (streaks[0]!!.length == 0) {
            streaksCard.visibility = View.GONE
            return
        }
        streaksCard.visibility = View.VISIBLE
        streaksStart1.text = formatDate(streaks[0]!!.start!!)
        streaksLength1.text = resources.getQuantityString(R.plurals.days_plurals, streaks[0]!!.length, streaks[0]!!.length)
        streaksLine1.startAnimation(animationAlphaLong)
        if (streaks[1]!!.length == 0) {
            streaksLine2.visibility = View.GONE
            streaksLine3.visibility = View.GONE
            return
        }
        streaksStart2.text = formatDate(streaks[1]!!.start!!)
        streaksLength2.text = resources.getQuantityString(R.plurals.days_plurals, streaks[1]!!.length, streaks[1]!!.length)
        streaksLine2.visibility = View.VISIBLE
        streaksLine2.startAnimation(animationAlphaLong)
        if (streaks[2]!!.length == 0) {
            streaksLine3.visibility = View.GONE
            return
        }
        streaksStart3.text = formatDate(streaks[2]!!.start!!)
        streaksLength3.text = resources.getQuantityString(R.plurals.days_plurals, streaks[2]!!.length, streaks[2]!!.length)
        streaksLine3.visibility = View.VISIBLE
        streaksLine3.startAnimation(animationAlphaLong)
    }

    /**
     * A warning shows the icon tinted with the event color; a null text leaves the view empty.
     */
    override fun onCorrelationsReady(text: String?, warning: Boolean) {
        if (warning) {
            correlationsWarningView.setColorFilter(accentColor)
            correlationsWarningView.visibility = View.VISIBLE
        } else correlationsWarningView.visibility = View.GONE
        correlationsView.text = text
        correlationsView.startAnimation(animationAlphaLong)
    }

    /**
     * A null event leaves every view as it was. Otherwise the last occurrence and prediction are
     * redrawn, the menu is rebuilt for the archived state, and archived events hide the
     * correlations card.
     */
    override fun onEventLoaded(event: EventItem?, archived: Boolean, hasHistoryToday: Boolean) {
        if (AppUtils.isViewDestroyed(this)) return
        if (event == null) return
        showLastOccurrence(event)
        bindPredictionDate(event)
        // bindPredictionDate only changes the decorator's day; the calendar redraws it only after
        // this call.
        calendarView.invalidateDecorators()
        this.archived = archived
        // Triggers onPrepareMenu again, so the archive and unarchive items follow the new archived
        // value.
        activityContext.invalidateOptionsMenu()
        if (archived) correlationsCard.visibility = View.GONE else correlationsCard.visibility = View.VISIBLE
    }

    /**
     * A null date means there is no note, and the card is hidden. Otherwise latestDate must be in
     * compact yyyyMMdd form, because formatDate parses it.
     */
    override fun onLatestNoteLoaded(latestDate: String?, latestNote: String?) {
        if (latestDate == null) {
            notesCard.visibility = View.GONE
            return
        } else notesCard.visibility = View.VISIBLE
        notesTextView.text = latestNote
        notesTextView.startAnimation(animationAlphaLong)
        notesDateView.text = formatDate(latestDate)
        notesDateView.startAnimation(animationAlphaLong)
    }

    /**
     * Recomputes the correlation text from the refreshed data and reschedules the maintenance
     * worker.
     */
    override fun onRefreshDone() {
        if (AppUtils.isViewDestroyed(this)) return
        updateCorrelations()
        MaintenanceWorker.reschedule(activityContext)
    }

    /**
     * Billing is checked again at click time, so a purchase made while this screen is open takes
     * effect here even though the cached premium field keeps its old value.
     */
    private fun onArchiveClicked() {
        val premium = BillingManager.isPremium(activityContext)
        if (!premium) {
            val dialog = PremiumDialogFragment.newInstance(R.drawable.arcade_folder, R.string.event_archive_feature)
            dialog.show(activityContext.supportFragmentManager, "PremiumFeatureDialog")
        } else {
            val archiveDialog = ArchiveConfirmationDialog()
            archiveDialog.show(activityContext.supportFragmentManager, null)
        }
    }

    /**
     * Any failure, such as a string too short for the substring or a part that is not a number,
     * returns 0. Year, month and day are never 0 for a real date, so callers treat 0 as
     * unreadable; for example, "2x" gives 0.
     */
    private fun parseDatePart(date: String, start: Int, end: Int): Int {
        return try {
            date.substring(start, end).toInt()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Input must match DateFormats.compactDate, otherwise LocalDate.parse throws. The output uses
     * the locale pattern built in onCreate.
     */
    private fun formatDate(date: String): String {
        return LocalDate.parse(date, DateFormats.compactDate).format(formatterDisplay)
    }

    /**
     * PREF_WEEK_START holds 0, 5 or 6 for Monday, Saturday or Sunday; any other value falls back
     * to Monday.
     */
    private fun getWeekStart(): DayOfWeek {
        val value = sharedPrefs.getInt("PREF_WEEK_START", 0)
        return when (value) {
            0 -> DayOfWeek.MONDAY
            5 -> DayOfWeek.SATURDAY
            6 -> DayOfWeek.SUNDAY
            else -> DayOfWeek.MONDAY
        }
    }

    /**
     * The picker opens on the month and year the calendar currently shows and uses the event's
     * color index.
     */
    private fun showMonthYearPicker() {
        val dialog = MonthYearPickerDialog.newInstance(calendarView.getCurrentDate().month, calendarView.getCurrentDate().year, colorIndex)
        dialog.show(activityContext.supportFragmentManager, null)
    }

    /**
     * Reached through the MonthYearPickerDialog result key; it jumps the calendar to day 1 of the
     * chosen month.
     */
    private fun onMonthYearPicked(result: Bundle) {
        val month = result.getInt("MONTH")
        val year = result.getInt("YEAR")
        calendarView.setCurrentDate(CalendarDay.from(year, month, 1))
    }

    /**
     * When DELETE_NOTE is true, the day's key is built, its note marker is removed and the
     * occurrence on that day is toggled. Otherwise the day is marked selected again, so the
     * calendar still shows it as an occurrence because nothing was toggled.
     */
    private fun onDeleteNoteResult(result: Bundle) {
        val year = result.getInt("YEAR")
        val month = result.getInt("MONTH")
        val day = result.getInt("DAY")
        if (result.getBoolean("DELETE_NOTE")) {
            // Locale.ENGLISH keeps ASCII digits and zero padding whatever the device locale; year
            // 7, month 3 and day 9 give "0007" + "03" + "09" = "00070309".
            val dateKey = String.format(Locale.ENGLISH, "%1\$04d", year) + String.format(Locale.ENGLISH, "%1\$02d", month) + String.format(Locale.ENGLISH, "%1\$02d", day)
            noteDecorator.removeDate(dateKey)
            toggleOccurrence(dateKey)
            return
        }
        calendarView.setDateSelected(CalendarDay.from(year, month, day), true)
    }

    private fun navigateUp() {
        activityContext.supportFragmentManager.popBackStack()
    }

    /**
     * Shows the processing text at once, and the RefreshTask result replaces it later.
     */
    private fun runCorrelations() {
        correlationsView.setText(R.string.processing_gerund)
        RefreshTask(activityContext, this).execute()
    }

    private fun openDeleteDialog() {
        val deleteDialog = DeleteEventDialog()
        deleteDialog.show(activityContext.supportFragmentManager, null)
    }

    /**
     * The delete task is started and the screen is popped right away, without waiting for the task
     * to finish.
     */
    private fun deleteEvent() {
        DeleteEventTask(activityContext, eventId).execute()
        activityContext.supportFragmentManager.popBackStack()
    }

    private fun openUnarchiveDialog() {
        val unarchiveDialog = UnarchiveConfirmationDialog()
        unarchiveDialog.show(activityContext.supportFragmentManager, null)
    }

    private fun unarchiveEvent() {
        // Unarchiving passes 0 and archiving passes 1 as the third argument; both then leave this
        // screen.
        ArchiveEventTask(activityContext, eventId, 0).execute()
        activityContext.supportFragmentManager.popBackStack()
    }

    private fun archiveEvent() {
        ArchiveEventTask(activityContext, eventId, 1).execute()
        activityContext.supportFragmentManager.popBackStack()
    }

    /**
     * This dashboard is popped before the editor is added, so pressing back from the editor
     * returns to the screen below rather than to this one. Only the id and name are passed,
     * without the color index.
     */
    private fun openEditEvent() {
        activityContext.supportFragmentManager.popBackStack()
        val args = Bundle()
        args.putInt("EVENT_ID", eventId)
        args.putString("EVENT_NAME", eventName)
        val editFragment = EventEditFragment()
        editFragment.arguments = args
        activityContext.supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_new_enter, R.anim.fragment_old_exit, R.animator.fragment_old_reenter, 0)
            .replace(R.id.content_frame, editFragment, "EventEditFragment")
            .addToBackStack(null).commit()
    }

    /**
     * Menu icons are forced to white on every prepare, so they stay visible on the colored
     * toolbar.
     */
    private fun tintMenuIcons(menu: Menu) {
        AppUtils.tintMenuIcon(menu, R.id.action_edit, Color.WHITE)
        AppUtils.tintMenuIcon(menu, R.id.action_archive, Color.WHITE)
        AppUtils.tintMenuIcon(menu, R.id.action_unarchive, Color.WHITE)
        AppUtils.tintMenuIcon(menu, R.id.action_delete, Color.WHITE)
    }

    /**
     * Replaces content_frame with the notes list and puts it on the back stack; the three argument
     * keys are the same ones onCreate reads. The last animation argument is 0, so popping has no
     * exit animation.
     */
    private fun openNotesFragment(eventDetail: EventDetailFragment, view: View?) {
        val args = Bundle()
        args.putInt("EVENT_ID", eventDetail.eventId)
        args.putString("EVENT_NAME", eventDetail.eventName)
        args.putInt("EVENT_COLOR_INDEX", eventDetail.colorIndex)
        val notesFragment = EventNoteListFragment()
        notesFragment.arguments = args
        eventDetail.activityContext.supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_new_enter, R.anim.fragment_old_exit, R.animator.fragment_old_reenter, 0)
            .replace(R.id.content_frame, notesFragment)
            .addToBackStack(null).commit()
    }

    /**
     * Opened both from the calendar premium button and when a non-premium user long-presses an
     * occurrence day.
     */
    private fun showNotesPremiumDialog() {
        val premiumDialog = PremiumDialogFragment.newInstance(R.drawable.arcade_note, R.string.notes_description)
        premiumDialog.show(activityContext.supportFragmentManager, "PremiumFeatureDialog")
    }

    /**
     * Reloads every card after a day was toggled. loadAllData does not reload the calendar year,
     * so the calendar keeps its current selections.
     */
    override fun onHistoryChanged() {
        if (AppUtils.isViewDestroyed(this)) return
        loadAllData()
    }

    /**
     * Same navigation pattern as openNotesFragment, opening the average detail screen.
     */
    private fun openAverageFragment(eventDetail: EventDetailFragment, view: View?) {
        val args = Bundle()
        args.putInt("EVENT_ID", eventDetail.eventId)
        args.putString("EVENT_NAME", eventDetail.eventName)
        args.putInt("EVENT_COLOR_INDEX", eventDetail.colorIndex)
        val averageFragment = AverageDetailFragment()
        averageFragment.arguments = args
        eventDetail.activityContext.supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_new_enter, R.anim.fragment_old_exit, R.animator.fragment_old_reenter, 0)
            .replace(R.id.content_frame, averageFragment)
            .addToBackStack(null).commit()
    }

    /**
     * Same navigation pattern, but with a tag so the list fragment can be found by that name.
     */
    private fun openOccurrenceList(eventDetail: EventDetailFragment, v: View?) {
        val args = Bundle()
        args.putInt("EVENT_ID", eventDetail.eventId)
        args.putString("EVENT_NAME", eventDetail.eventName)
        args.putInt("EVENT_COLOR_INDEX", eventDetail.colorIndex)
        val listFragment = OccurrenceListFragment()
        listFragment.arguments = args
        eventDetail.activityContext.supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_new_enter, R.anim.fragment_old_exit, R.animator.fragment_old_reenter, 0)
            .replace(R.id.content_frame, listFragment, "OccurrenceListFragment").addToBackStack(null).commit()
    }

    private fun showCalendarHelpDialog(eventDetail: EventDetailFragment, v: View?) {
        val helpFragment = CalendarHelpDialog()
        helpFragment.show(eventDetail.activityContext.supportFragmentManager, null)
    }

    private fun showCorrelationsPremiumDialog() {
        val premiumDialog = PremiumDialogFragment.newInstance(R.drawable.arcade_connection, R.string.correlations_feature)
        premiumDialog.show(activityContext.supportFragmentManager, "PremiumFeatureDialog")
    }

    /**
     * Same navigation pattern, opening the streak detail screen.
     */
    private fun openStreaksFragment(eventDetail: EventDetailFragment, view: View?) {
        val args = Bundle()
        args.putInt("EVENT_ID", eventDetail.eventId)
        args.putString("EVENT_NAME", eventDetail.eventName)
        args.putInt("EVENT_COLOR_INDEX", eventDetail.colorIndex)
        val streakFragment = DetailStreaksFragment()
        streakFragment.arguments = args
        eventDetail.activityContext.supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_new_enter, R.anim.fragment_old_exit, R.animator.fragment_old_reenter, 0)
            .replace(R.id.content_frame, streakFragment)
            .addToBackStack(null).commit()
    }

    /**
     * Same navigation pattern, opening the gap detail screen.
     */
    private fun openGapsFragment(eventDetail: EventDetailFragment, view: View?) {
        val args = Bundle()
        args.putInt("EVENT_ID", eventDetail.eventId)
        args.putString("EVENT_NAME", eventDetail.eventName)
        args.putInt("EVENT_COLOR_INDEX", eventDetail.colorIndex)
        val gapsFragment = DetailGapsFragment()
        gapsFragment.arguments = args
        eventDetail.activityContext.supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_new_enter, R.anim.fragment_old_exit, R.animator.fragment_old_reenter, 0)
            .replace(R.id.content_frame, gapsFragment)
            .addToBackStack(null).commit()
    }

    /**
     * Same navigation pattern, opening the occurrence chart detail screen.
     */
    private fun openOccurrenceChartFragment(eventDetail: EventDetailFragment, view: View?) {
        val args = Bundle()
        args.putInt("EVENT_ID", eventDetail.eventId)
        args.putString("EVENT_NAME", eventDetail.eventName)
        args.putInt("EVENT_COLOR_INDEX", eventDetail.colorIndex)
        val occurrenceFragment = DetailOccurrencesFragment()
        occurrenceFragment.arguments = args
        eventDetail.activityContext.supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_new_enter, R.anim.fragment_old_exit, R.animator.fragment_old_reenter, 0)
            .replace(R.id.content_frame, occurrenceFragment)
            .addToBackStack(null).commit()
    }

    private fun showCorrelationsHelp(eventDetail: EventDetailFragment, view: View?) {
        val helpFragment = CorrelationsHelpDialog()
        helpFragment.show(eventDetail.activityContext.supportFragmentManager, null)
    }

    /**
     * Only moves the shown month; if that changes the year, the month-change listener loads it.
     */
    private fun goToToday(eventDetail: EventDetailFragment, view: View?) {
        eventDetail.calendarView.setCurrentDate(CalendarDay.today())
    }

    private fun loadEvent() {
        EventLoadTask(activityContext, eventId, this).execute()
    }

    private fun loadTotals() {
        // Totals, gaps and streaks all pass the same DateRange.forOption(2), so the three cards
        // cover the same range.
        HistoryStatsTask2(activityContext, eventId, DateRange.forOption(2), this).execute()
    }

    private fun loadLatestNote() {
        LatestNoteTask(activityContext, eventId, this).execute()
    }

    private fun loadOccurrenceChart() {
        MonthCountTask(activityContext, eventId, this).execute()
    }

    private fun loadAverageChart() {
        MonthlyStatsTask(activityContext, eventId, this).execute()
    }

    private fun loadGaps() {
        RangeStatsTask(activityContext, eventId, DateRange.forOption(2), this).execute()
    }

    private fun loadStreaks() {
        HistoryStatsTask(activityContext, eventId, DateRange.forOption(2), this).execute()
    }

    private fun loadCalendarYear(year: Int) {
        HistoryYearLoadTask(activityContext, eventId, year, this).execute()
    }

    /**
     * Loads every card except the calendar. Calendar history is loaded per year, through
     * onViewCreated and onMonthChanged instead.
     */
    private fun loadAllData() {
        loadEvent()
        loadTotals()
        loadLatestNote()
        updateCorrelations()
        loadOccurrenceChart()
        loadAverageChart()
        loadGaps()
        loadStreaks()
    }

    /**
     * A day count of -1 shows dashes, hides the list button and shows the spacer in its place; any
     * other count shows the button and hides the spacer, so exactly one of the two is visible.
     * lastDate is only read when a count exists, and then must not be null.
     */
    private fun showLastOccurrence(event: EventItem) {
        val days = AppUtils.daysSinceLastOccurrence(event)
        lastOccurrenceDateView.text = if (days == -1) getString(R.string.dashes) else formatDate(event.lastDate!!)
        lastOccurrenceDaysView.text = if (days == -1) {
            getString(R.string.dashes)
        } else if (days == 0) {
            getString(R.string.today)
        } else {
            resources.getQuantityString(R.plurals.days_ago_plurals, days, days)
        }
        lastOccurrenceButton.visibility = if (days == -1) View.GONE else View.VISIBLE
        lastOccurrenceSpace.visibility = if (days != -1) View.GONE else View.VISIBLE
        lastOccurrenceDateView.startAnimation(animationAlphaLong)
        lastOccurrenceDaysView.startAnimation(animationAlphaLong)
    }

    /**
     * predictionDate must not be null; an empty value clears the calendar marker and shows dashes
     * with no late icon. A value in compact yyyyMMdd form is parsed, marked on the calendar, and
     * then shown as late, today, tomorrow or in N days.
     */
    private fun bindPredictionDate(event: EventItem) {
        if (event.predictionDate!!.length == 0) {
            updatePredictionDecorator(null)
            predictionDateView.setText(R.string.dashes)
            predictionDaysView.setText(R.string.dashes)
            predictionDateView.startAnimation(animationAlphaLong)
            predictionDaysView.startAnimation(animationAlphaLong)
            lateIconView.visibility = View.GONE
            return
        }
        val date = LocalDate.parse(event.predictionDate, DateFormats.compactDate)
        updatePredictionDecorator(date)
        val days = AppUtils.daysBetweenDates(date, null)
        // Being in the past is checked first, so a past date never reaches the today or tomorrow
        // branches whatever days holds; only this branch shows the late icon.
        if (date.isBefore(LocalDate.now())) {
            predictionDateView.text = formatDate(event.predictionDate!!)
            predictionDaysView.text = resources.getQuantityString(R.plurals.days_late_plurals, days, days)
            lateIconView.visibility = View.VISIBLE
            lateIconView.setColorFilter(accentColor)
            predictionDateView.startAnimation(animationAlphaLong)
            predictionDaysView.startAnimation(animationAlphaLong)
            lateIconView.startAnimation(animationAlphaLong)
        } else if (days == 0) {
            predictionDateView.text = formatDate(event.predictionDate!!)
            predictionDaysView.setText(R.string.today)
            predictionDateView.startAnimation(animationAlphaLong)
            predictionDaysView.startAnimation(animationAlphaLong)
            lateIconView.visibility = View.GONE
        } else if (days == 1) {
            predictionDateView.text = formatDate(event.predictionDate!!)
            predictionDaysView.setText(R.string.tomorrow)
            predictionDateView.startAnimation(animationAlphaLong)
            predictionDaysView.startAnimation(animationAlphaLong)
            lateIconView.visibility = View.GONE
        } else {
            predictionDateView.text = formatDate(event.predictionDate!!)
            predictionDaysView.text = resources.getQuantityString(R.plurals.in_days_plurals, days, days)
            predictionDateView.startAnimation(animationAlphaLong)
            predictionDaysView.startAnimation(animationAlphaLong)
            lateIconView.visibility = View.GONE
        }
    }

    /**
     * The LocalDate's 1–12 month value goes straight into CalendarDay, which matches the months
     * used by the other CalendarDay.from calls here. The caller has to redraw the decorators
     * afterwards.
     */
    private fun updatePredictionDecorator(date: LocalDate?) {
        if (date == null) predictionDecorator.setSelectedDay(null) else predictionDecorator.setSelectedDay(CalendarDay.from(date.year, date.monthValue, date.dayOfMonth))
    }

    /**
     * There are three outcomes: without premium a "feature (premium)" label is shown; with premium
     * but no PREF_CORRELATION_LAST value an info text is shown and no task runs; otherwise
     * CorrelationTask computes the text.
     */
    private fun updateCorrelations() {
        if (!premium) {
            correlationsView.text = getString(R.string.correlations_feature) + " (" + getString(R.string.premium_adjective) + ")"
        } else if (sharedPrefs.getString("PREF_CORRELATION_LAST", null) == null) {
            correlationsView.setText(R.string.correlations_info)
        } else {
            CorrelationTask(activityContext, eventId, this).execute()
        }
    }

    /**
     * A long press opens the note editor for that day; a short press is handled by
     * onCalendarDateSelected.
     */
    private fun onCalendarDateLongClicked(calendarView: MaterialCalendarView, calendarDay: CalendarDay) {
        showNoteEditor(calendarDay)
    }

    /**
     * The selected flag is ignored; onCalendarDayClicked decides from the note markers what a tap
     * does.
     */
    private fun onCalendarDateSelected(calendarView: MaterialCalendarView, calendarDay: CalendarDay, selected: Boolean) {
        onCalendarDayClicked(calendarDay)
    }

    /**
     * Notes can only be attached to days already marked as occurrences, and only with premium. The
     * sheet gets the event id, the yyyyMMdd key and the display form of the date.
     */
    private fun showNoteEditor(calendarDay: CalendarDay) {
        if (!calendarView.getSelectedDates().contains(calendarDay)) return
        if (!premium) {
            showNotesPremiumDialog()
            return
        }
        val dateKey = String.format(Locale.ENGLISH, "%1\$04d", calendarDay.year) + String.format(Locale.ENGLISH, "%1\$02d", calendarDay.month) + String.format(Locale.ENGLISH, "%1\$02d", calendarDay.day)
        val noteDialog = NoteEditSheet.newInstance(eventId, dateKey, formatDate(dateKey), true)
        noteDialog.show(activityContext.supportFragmentManager, null)
    }

    /**
     * A day with a note asks for confirmation through the delete-note dialog, whose result comes
     * back to onDeleteNoteResult. A day without a note is toggled straight away.
     */
    private fun onCalendarDayClicked(calendarDay: CalendarDay) {
        val year = calendarDay.year
        val month = calendarDay.month
        val day = calendarDay.day
        if (noteDecorator.contains(calendarDay)) {
            val dialog = DeleteNoteConfirmationDialog.newInstance(year, month, day)
            dialog.show(activityContext.supportFragmentManager, null)
        } else toggleOccurrence(String.format(Locale.ENGLISH, "%1\$04d", year) + String.format(Locale.ENGLISH, "%1\$02d", month) + String.format(Locale.ENGLISH, "%1\$02d", day))
    }

    /**
     * The task flips the stored occurrence for the key; dateStr must be an eight-digit yyyyMMdd
     * string, as built by the callers above.
     */
    private fun toggleOccurrence(dateStr: String) {
        ToggleHistoryTask(activityContext, eventId, dateStr, this).execute()
    }

    /**
     * Adds or removes the marker for a single day, redraws the calendar and reloads the
     * latest-note card, because the newest note may have changed.
     */
    fun updateNoteMarker(dateYmd: String, hasNote: Boolean) {
        if (hasNote) noteDecorator.addDate(dateYmd) else noteDecorator.removeDate(dateYmd)
        calendarView.invalidateDecorators()
        loadLatestNote()
    }

    private fun onCalendarMonthChanged(calendarView: MaterialCalendarView?, calendarDay: CalendarDay) {
        onMonthChanged(calendarDay)
    }

    // Calendar data is loaded per year, so reload only when the shown year changes
    private fun onMonthChanged(calendarDay: CalendarDay) {
        val year = calendarDay.year
        // Paging from December into January changes the year and triggers one load; paging between
        // months of the same year reuses what is loaded. currentYear is updated in both cases.
        if (year != currentYear) loadCalendarYear(year)
        currentYear = year
    }

    // Stops any fling before the chart is reset on the next frame
    private fun refreshOccurrenceChart() {
        occurrenceChart.setDragDecelerationFrictionCoef(0f)
        // post delays the reset until the chart has taken the new data, so fitScreen works on the
        // new bounds.
        occurrenceChart.post { resetOccurrenceChartView(this@EventDetailFragment) }
    }

    /**
     * Same as refreshOccurrenceChart, applied to the line chart.
     */
    private fun refreshAverageChart() {
        averageChart.setDragDecelerationFrictionCoef(0f)
        averageChart.post { resetAverageChartView(this@EventDetailFragment) }
    }

    /**
     * These run inside the posted lambdas: they reset zoom and pan to show all data, then restore
     * the 0.9 friction that the refresh methods had set to 0.
     */
    companion object {
        private fun resetOccurrenceChartView(eventDetail: EventDetailFragment) {
            // fitScreen drops any zoom or pan kept from the previous data set.
            eventDetail.occurrenceChart.fitScreen()
            eventDetail.occurrenceChart.setDragDecelerationFrictionCoef(0.9f)
        }

        private fun resetAverageChartView(eventDetail: EventDetailFragment) {
            eventDetail.averageChart.fitScreen()
            eventDetail.averageChart.setDragDecelerationFrictionCoef(0.9f)
        }
    }
}
