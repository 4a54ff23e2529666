package app.periodically.events2

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.Lifecycle
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout
import app.periodically.R
import app.periodically.reminder.IntervalReminderDialog
import app.periodically.reminder.LatenessReminderDialog
import app.periodically.reminder.PredictionReminderDialog
import app.periodically.util.AppUtils
import app.periodically.util.DateFormats
import app.periodically.util.MessageDialogFragment
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Screen for creating an event or editing an existing one. Reminder and color changes come back as
 * fragment results from dialogs and are held in eventData until saved.
 */
class EventEditFragment : Fragment(), EventLoadTask.GapsListener {

    private lateinit var activityContext: FragmentActivity
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var scrollView: NestedScrollView
    private lateinit var mainContentLayout: View
    private lateinit var eventInputLayout: TextInputLayout
    private lateinit var nameEditText: EditText

    // Card and text views for reminder displays
    private lateinit var colorCard: MaterialCardView
    private lateinit var predictionReminderCard: MaterialCardView
    private lateinit var latenessReminderCard: MaterialCardView
    private lateinit var intervalReminderCard: MaterialCardView

    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var colorTextView: TextView
    private lateinit var predictionReminderLabelView: TextView
    private lateinit var predictionReminderDaysView: TextView
    private lateinit var predictionReminderTimeView: TextView
    private lateinit var latenessReminderLabelView: TextView
    private lateinit var latenessReminderDaysView: TextView
    private lateinit var latenessReminderTimeView: TextView
    private lateinit var intervalReminderLabelView: TextView
    private lateinit var intervalReminderDaysView: TextView
    private lateinit var intervalReminderTimeView: TextView

    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var localeTimeFormatter24h: DateTimeFormatter
    private lateinit var localeTimeFormatterAmPm: DateTimeFormatter
    private lateinit var eventData: EventData
    private lateinit var locale: Locale
    private lateinit var lightThemeColors: IntArray
    private lateinit var darkThemeColors: IntArray

    /**
     * 0 means a new event. It selects the title, the visible menu items, loading, and insert
     * versus update.
     */
    private var eventId: Int = 0

    private var backgroundColor: Int = 0

    private var isArchived: Boolean = false
    private var isNightMode: Boolean = false
    private var eventName: String? = null
    /**
     * Holds PREDICTION_REMINDER, LATENESS_REMINDER or INTERVAL_REMINDER once a card is tapped. -1
     * means no card tapped yet, and then showReminderDialog opens nothing.
     */
    private var reminderCase: Int = -1

    // Confirmation dialog for deleting events uses fragment result
    private val deleteEventDialogResultListener = object : FragmentResultListener {
        // Any result under this key deletes the event. The bundle content is ignored.
        override fun onFragmentResult(requestKey: String, result: Bundle) {
            deleteEvent()
        }
    }

    companion object {
        // Reminder types
        private const val PREDICTION_REMINDER = 0
        private const val LATENESS_REMINDER = 1
        private const val INTERVAL_REMINDER = 2

        // Reminder configuration constants
        private const val NO_REMINDER_DAYS = -1
        private const val SAME_DAY_REMINDER = 0
        private const val EVERY_DAY_LATE = -2
        private const val NO_INITIAL_REMINDER = 0
        /**
         * Used as the stored time whenever a reminder is off. It must still parse with
         * DateFormats.time24, since the time view formats it as soon as days change.
         */
        private const val DEFAULT_REMINDER_TIME = "0000"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initActivityContext()
        readArguments()
        initState(savedInstanceState)
        registerResultListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.event_edit_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findViews(view)

        // Set window background color
        activityContext.window.decorView.setBackgroundColor(backgroundColor)

        // Setup window insets
        setSystemInsets()

        setupToolbar()

        // Configure status bar for the current theme
        if (isNightMode) {
            AppUtils.disableLightStatusBar(activityContext)
        } else {
            AppUtils.enableLightStatusBar(activityContext)
        }

        setupMenu()

        // Add text change listener to clear error when user starts typing
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Clear error when user starts typing
                eventInputLayout.isErrorEnabled = false
            }
        })

        // Setup click listeners on card views
        colorCard.setOnClickListener { onColorViewClicked(it) }

        predictionReminderCard.setOnClickListener { onPredictionReminderViewClicked(it) }

        latenessReminderCard.setOnClickListener { onLatenessReminderViewClicked(it) }

        intervalReminderCard.setOnClickListener { onIntervalReminderViewClicked(it) }

        loadEvent(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Lets the app bar lift only while the scroll view is scrolled away from the top.
        appBarLayout.setLiftOnScrollTargetViewId(scrollView.id)

        // Time texts are rebuilt on every start, so a 12/24-hour setting changed while away shows
        // on return.
        updatePredictionReminderTime()
        updateLatenessReminderTime()
        updateIntervalReminderTime()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("name", eventData.name)
        outState.putInt("colorIndex", eventData.colorIndex)
        outState.putInt("predictionReminderDays", eventData.predictionReminderDays)
        outState.putString("predictionReminderTime", eventData.predictionReminderTime)
        outState.putInt("latenessReminderDays", eventData.latenessReminderDays)
        outState.putString("latenessReminderTime", eventData.latenessReminderTime)
        outState.putInt("intervalReminderDays", eventData.intervalReminderDays)
        outState.putString("intervalReminderTime", eventData.intervalReminderTime)
        outState.putBoolean("isArchived", isArchived)
        // reminderCase is saved because the permission prompt can outlive this instance.
        // onNotificationPermissionGranted reads it to know which reminder dialog to open.
        outState.putInt("reminderCase", reminderCase)
    }

    /**
     * Look up all views of the layout by ID.
     */
    private fun findViews(rootView: View) {
        mainLayout = rootView.findViewById(R.id.event_edit_main)
        appBarLayout = rootView.findViewById(R.id.event_edit_app_bar_layout)
        toolbar = rootView.findViewById(R.id.event_edit_toolbar)
        scrollView = rootView.findViewById(R.id.event_edit_scroll_view)
        mainContentLayout = rootView.findViewById(R.id.event_edit_secondary)

        // Name input
        eventInputLayout = rootView.findViewById(R.id.edit_event_input_layout)
        nameEditText = rootView.findViewById(R.id.edit_event_name)

        // Color card views
        colorCard = rootView.findViewById(R.id.edit_event_color_card)
        colorTextView = rootView.findViewById(R.id.edit_event_color_text_view)

        // Prediction reminder card views
        predictionReminderCard = rootView.findViewById(R.id.edit_event_prediction_reminder_card)
        predictionReminderLabelView = rootView.findViewById(R.id.edit_event_prediction_reminder_label)
        predictionReminderDaysView = rootView.findViewById(R.id.edit_event_prediction_reminder_days)
        predictionReminderTimeView = rootView.findViewById(R.id.edit_event_prediction_reminder_time)

        // Lateness reminder card views
        latenessReminderCard = rootView.findViewById(R.id.edit_event_lateness_reminder_card)
        latenessReminderLabelView = rootView.findViewById(R.id.edit_event_lateness_reminder_label)
        latenessReminderDaysView = rootView.findViewById(R.id.edit_event_lateness_reminder_days)
        latenessReminderTimeView = rootView.findViewById(R.id.edit_event_lateness_reminder_time)

        // Interval reminder card views
        intervalReminderCard = rootView.findViewById(R.id.edit_event_interval_reminder_card)
        intervalReminderLabelView = rootView.findViewById(R.id.edit_event_interval_reminder_label)
        intervalReminderDaysView = rootView.findViewById(R.id.edit_event_interval_reminder_days)
        intervalReminderTimeView = rootView.findViewById(R.id.edit_event_interval_reminder_time)
    }

    /**
     * Configure toolbar as the action bar with title and cancel icon.
     */
    private fun setupToolbar() {
        toolbar.setBackgroundColor(backgroundColor)

        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        val actionBar = (activityContext as AppCompatActivity).supportActionBar ?: return
        val titleResId = if (eventId == 0) R.string.new_event else R.string.edit_event_infinitive
        actionBar.setTitle(titleResId)
        actionBar.setDisplayHomeAsUpEnabled(true)
        val icon = AppUtils.getThemedIcon(activityContext, R.drawable.action_cancel)
        actionBar.setHomeAsUpIndicator(icon)
        actionBar.setHomeButtonEnabled(true)

        val layoutParams = toolbar.layoutParams as AppBarLayout.LayoutParams
        // Clearing the scroll flags keeps the toolbar pinned while the content scrolls.
        layoutParams.scrollFlags = 0
    }

    /**
     * Adjust margins and paddings of the layout when window insets are applied.
     */
    private fun setSystemInsets() {
        // Top, left and right insets become margins. The bottom inset is added to the content
        // padding instead, so content scrolls behind the navigation bar but its end stays
        // reachable.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.statusBars()
                        or WindowInsetsCompat.Type.navigationBars()
                        or WindowInsetsCompat.Type.displayCutout()
            )

            // Apply system bar margins to main layout
            val layoutParams = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = insets.top
            // Zero, because the bottom inset is handled as padding below.
            layoutParams.bottomMargin = 0
            layoutParams.leftMargin = insets.left
            layoutParams.rightMargin = insets.right
            mainLayout.layoutParams = layoutParams

            // Apply bottom padding with navigation bar inset
            val sidePaddings = AppUtils.getSidePadding(activityContext)
            val basicPadding = activityContext.resources.getDimension(R.dimen.basic_padding_sides).toInt()
            // For example, a 16px basic padding and a 48px navigation bar give 64px of bottom
            // padding.
            val padding = activityContext.resources.getDimension(R.dimen.basic_padding_sides).toInt() + insets.bottom
            mainContentLayout.setPadding(sidePaddings, basicPadding, sidePaddings, padding)

            // Consumed so child views do not apply the same insets again.
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Keep a reference to the hosting activity.
     */
    private fun initActivityContext() {
        activityContext = requireActivity()
    }

    /**
     * Read event ID and original event name from the fragment arguments.
     */
    private fun readArguments() {
        val arguments = requireArguments()
        eventId = arguments.getInt("EVENT_ID")
        eventName = arguments.getString("EVENT_NAME")
    }

    /**
     * Initialize theme values and formatters, and set up event data with defaults or from saved instance state.
     */
    private fun initState(savedInstanceState: Bundle?) {
        isNightMode = AppUtils.isNightModeOn(activityContext)
        backgroundColor = AppUtils.resolveAttributeData(activityContext, R.attr.myBackgroundColor)
        lightThemeColors = activityContext.resources.getIntArray(R.array.colors_theme_light)
        darkThemeColors = activityContext.resources.getIntArray(R.array.colors_theme_dark)
        locale = AppUtils.getPrimaryLocale(activityContext)

        inputMethodManager = activityContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        localeTimeFormatter24h = DateTimeFormatter.ofPattern("H:mm", AppUtils.getPrimaryLocale(activityContext))
        localeTimeFormatterAmPm = DateTimeFormatter.ofPattern("h:mm a", AppUtils.getPrimaryLocale(activityContext))

        // eventId is copied in so the update task receives the row to change.
        eventData = EventData().apply { id = this@EventEditFragment.eventId }

        if (savedInstanceState == null) {
            // Set default initial values
            eventData.name = null
            eventData.colorIndex = activityContext.resources.getInteger(R.integer.default_color_index)
            eventData.predictionReminderDays = NO_REMINDER_DAYS
            eventData.predictionReminderTime = DEFAULT_REMINDER_TIME
            eventData.latenessReminderDays = NO_REMINDER_DAYS
            eventData.latenessReminderTime = DEFAULT_REMINDER_TIME
            eventData.intervalReminderDays = NO_INITIAL_REMINDER
            eventData.intervalReminderTime = DEFAULT_REMINDER_TIME
            isArchived = false
            reminderCase = -1
        } else {
            // Restore from saved state
            eventData.name = savedInstanceState.getString("name")
            // Defaults to 0 when the key is absent.
            eventData.colorIndex = savedInstanceState.getInt("colorIndex")
            eventData.predictionReminderDays = savedInstanceState.getInt("predictionReminderDays", NO_REMINDER_DAYS)
            eventData.predictionReminderTime = savedInstanceState.getString("predictionReminderTime", DEFAULT_REMINDER_TIME)
            eventData.latenessReminderDays = savedInstanceState.getInt("latenessReminderDays", NO_REMINDER_DAYS)
            eventData.latenessReminderTime = savedInstanceState.getString("latenessReminderTime", DEFAULT_REMINDER_TIME)
            eventData.intervalReminderDays = savedInstanceState.getInt("intervalReminderDays", NO_INITIAL_REMINDER)
            eventData.intervalReminderTime = savedInstanceState.getString("intervalReminderTime", DEFAULT_REMINDER_TIME)
            isArchived = savedInstanceState.getBoolean("isArchived")
            // Always present after a save, because onSaveInstanceState writes it unconditionally.
            reminderCase = savedInstanceState.getInt("reminderCase")
        }
    }

    /**
     * Register fragment result listeners to handle dialog callbacks from color picker and reminder dialogs.
     */
    private fun registerResultListeners() {
        // Dialogs are shown on the activity's supportFragmentManager, but these listeners sit on
        // parentFragmentManager. Results arrive only while both are the same manager, which holds
        // when this fragment is added directly to the activity. Request keys must match the keys
        // the dialogs use.
        parentFragmentManager.setFragmentResultListener("ColorPickerDialog", this) { requestKey, result -> restoreColorIndex(result) }
        parentFragmentManager.setFragmentResultListener("PredictionReminderDialog", this) { requestKey, result -> restorePredictionReminder(result) }
        parentFragmentManager.setFragmentResultListener("LatenessReminderDialog", this) { requestKey, result -> restoreLatenessReminder(result) }
        parentFragmentManager.setFragmentResultListener("IntervalReminderDialog", this) { requestKey, result -> restoreIntervalReminder(result) }
        parentFragmentManager.setFragmentResultListener("DeleteEventConfirmationDialog", this, deleteEventDialogResultListener)

        // Registered in onCreate because a result launcher must be registered before the fragment
        // is started.
        notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            onNotificationPermissionGranted(isGranted)
        }
    }

    /**
     * Handle color selection result from ColorPickerDialog and restore the color index.
     */
    private fun restoreColorIndex(result: Bundle) {
        // A result without COLOR_INDEX selects index 0.
        eventData.colorIndex = result.getInt("COLOR_INDEX", 0)
        applyColor()
    }

    /**
     * Handle prediction reminder configuration result from dialog and restore settings.
     */
    private fun restorePredictionReminder(bundle: Bundle) {
        eventData.predictionReminderDays = bundle.getInt("DAYS", NO_REMINDER_DAYS)
        eventData.predictionReminderTime = bundle.getString("TIME")
        // A disabled reminder keeps no time from the dialog, so off always stores
        // DEFAULT_REMINDER_TIME.
        if (eventData.predictionReminderDays == NO_REMINDER_DAYS) {
            eventData.predictionReminderTime = DEFAULT_REMINDER_TIME
        }
        updatePredictionReminderText()
        updatePredictionReminderTime()
    }

    /**
     * Handle lateness reminder configuration result from dialog and restore settings.
     */
    private fun restoreLatenessReminder(bundle: Bundle) {
        eventData.latenessReminderDays = bundle.getInt("DAYS", NO_REMINDER_DAYS)
        eventData.latenessReminderTime = bundle.getString("TIME")
        if (eventData.latenessReminderDays == NO_REMINDER_DAYS) {
            eventData.latenessReminderTime = DEFAULT_REMINDER_TIME
        }
        updateLatenessReminderText()
        updateLatenessReminderTime()
    }

    /**
     * Handle interval reminder configuration result from dialog and restore settings.
     */
    private fun restoreIntervalReminder(bundle: Bundle) {
        // A missing DAYS entry means off (0), and the time is stored as the dialog sent it,
        // without reset.
        eventData.intervalReminderDays = bundle.getInt("DAYS", NO_INITIAL_REMINDER)
        eventData.intervalReminderTime = bundle.getString("TIME")
        updateIntervalReminderText()
        updateIntervalReminderTime()
    }

    /**
     * Load event data from database if editing an existing event, otherwise show current data.
     */
    private fun loadEvent(savedInstanceState: Bundle?) {
        // Loads from the database only on a fresh start of an existing event. After recreation,
        // the values restored in initState are the user's unsaved edits, and loading again would
        // overwrite them.
        if (savedInstanceState == null && eventId != 0) {
            // Load existing event
            EventLoadTask(activityContext, eventId, this).execute()
            return
        }
        // New event or restoring from saved state
        updateViews()
    }

    /**
     * Handle the result of the duplicate name check and show an error message if the name is taken.
     */
    fun onDuplicateNameChecked(unique: Boolean) {
        // The name check finishes asynchronously and may report after this fragment is gone, so
        // views must not be touched then.
        if (AppUtils.isViewDestroyed(this)) return
        if (!unique) {
            eventInputLayout.error = getString(R.string.error_duplicate_event)
            return
        }
        // Name is unique
        eventInputLayout.isErrorEnabled = false
        // Save event to database
        doSaveEvent()
    }

    /**
     * When loaded event data is available, populate the view with data.
     */
    override fun onEventLoaded(event: EventData?, archived: Boolean, hasHistoryToday: Boolean) {
        // A null event or a fragment no longer attached keeps the current defaults on screen.
        if (AppUtils.isViewDestroyed(this) || event == null) {
            return
        }
        // Replaces the whole EventData, including the eventId that insert and update rely on.
        this.eventData = event
        this.isArchived = archived
        updateViews()
    }

    /**
     * Apply selected color to all cards and texts on the screen.
     */
    private fun applyColor() {
        // get the selected color
        val color = getEventColor()

        val cardColorDark = ContextCompat.getColor(activityContext, R.color.card_color_dark_theme)
        val cardColorWhite = Color.WHITE

        // In night mode the event color fills every card, with white text. In day mode cards use
        // the dark card color, and only the labels take the event color.
        if (isNightMode) {
            // color picker card
            colorCard.setCardBackgroundColor(color)
            colorTextView.setTextColor(cardColorWhite)

            // prediction reminder card
            predictionReminderCard.setCardBackgroundColor(color)
            predictionReminderLabelView.setTextColor(cardColorWhite)
            predictionReminderDaysView.setTextColor(cardColorWhite)
            predictionReminderTimeView.setTextColor(cardColorWhite)

            // lateness reminder card
            latenessReminderCard.setCardBackgroundColor(color)
            latenessReminderLabelView.setTextColor(cardColorWhite)
            latenessReminderDaysView.setTextColor(cardColorWhite)
            latenessReminderTimeView.setTextColor(cardColorWhite)

            // interval reminder card
            intervalReminderCard.setCardBackgroundColor(color)
            intervalReminderLabelView.setTextColor(cardColorWhite)
            intervalReminderDaysView.setTextColor(cardColorWhite)
            intervalReminderTimeView.setTextColor(cardColorWhite)
        } else {
            // Card backgrounds in dark card color, labels in event color
            colorCard.setCardBackgroundColor(cardColorDark)
            colorTextView.setTextColor(color)

            predictionReminderCard.setCardBackgroundColor(cardColorDark)
            predictionReminderLabelView.setTextColor(color)
            predictionReminderDaysView.setTextColor(cardColorWhite)
            predictionReminderTimeView.setTextColor(cardColorWhite)

            latenessReminderCard.setCardBackgroundColor(cardColorDark)
            latenessReminderLabelView.setTextColor(color)
            latenessReminderDaysView.setTextColor(cardColorWhite)
            latenessReminderTimeView.setTextColor(cardColorWhite)

            intervalReminderCard.setCardBackgroundColor(cardColorDark)
            intervalReminderLabelView.setTextColor(color)
            intervalReminderDaysView.setTextColor(cardColorWhite)
            intervalReminderTimeView.setTextColor(cardColorWhite)
        }
    }

    /**
     * Refresh all views with current event data.
     */
    private fun updateViews() {
        updateNameField()
        applyColor()

        // Archived events hide all reminder cards, but the reminder values in eventData are left
        // unchanged.
        if (isArchived) {
            predictionReminderCard.visibility = View.GONE
            latenessReminderCard.visibility = View.GONE
            intervalReminderCard.visibility = View.GONE
        } else {
            updatePredictionReminderText()
            updatePredictionReminderTime()
            updateLatenessReminderText()
            updateLatenessReminderTime()
            updateIntervalReminderText()
            updateIntervalReminderTime()
        }
    }

    /**
     * Update the displayed event name in the edit field.
     */
    private fun updateNameField() {
        // A null name leaves the field's current text in place.
        if (eventData.name == null) {
            return
        }
        nameEditText.setText(eventData.name)
    }

    /**
     * Update the prediction reminder day count display with appropriate text.
     */
    private fun updatePredictionReminderText() {
        // -1 shows never and 0 shows same day. Any other value n uses the days-before plural with
        // n, e.g. 2 gives the two-days-before text.
        when (eventData.predictionReminderDays) {
            NO_REMINDER_DAYS -> predictionReminderDaysView.setText(R.string.never)
            SAME_DAY_REMINDER -> predictionReminderDaysView.setText(R.string.same_day)
            else -> {
                val dayCount = eventData.predictionReminderDays
                val reminderText = resources.getQuantityString(
                    R.plurals.days_before_plurals,
                    dayCount,
                    dayCount
                )
                predictionReminderDaysView.text = reminderText
            }
        }
    }

    /**
     * Update the lateness reminder day count display with appropriate text.
     */
    private fun updateLatenessReminderText() {
        // -2 shows every day and -1 shows never. Any other value n uses the days-late plural with
        // n.
        when (eventData.latenessReminderDays) {
            EVERY_DAY_LATE -> latenessReminderDaysView.setText(R.string.every_day)
            NO_REMINDER_DAYS -> latenessReminderDaysView.setText(R.string.never)
            else -> {
                val dayCount = eventData.latenessReminderDays
                val reminderText = resources.getQuantityString(
                    R.plurals.days_late_plurals,
                    dayCount,
                    dayCount
                )
                latenessReminderDaysView.text = reminderText
            }
        }
    }

    /**
     * Update the interval reminder day count display with appropriate text.
     * Positive days mean a single reminder, negative days a daily reminder.
     */
    private fun updateIntervalReminderText() {
        // The sign selects the mode. 3 shows the once-after-3-days text, -3 the
        // every-day-after-3-days text, and 0 shows never.
        val days = eventData.intervalReminderDays
        if (days == 0) {
            intervalReminderDaysView.setText(R.string.never)
        }
        if (days > 0) {
            val reminderText = resources.getQuantityString(
                R.plurals.once_after_days_plurals,
                days,
                days
            )
            intervalReminderDaysView.text = reminderText
        }
        if (days < 0) {
            // The plural quantity and the shown count must be positive, so the magnitude of the
            // negative value is passed.
            val reminderText = resources.getQuantityString(
                R.plurals.every_day_after_days_plurals,
                abs(days),
                abs(days)
            )
            intervalReminderDaysView.text = reminderText
        }
    }

    /**
     * Update the prediction reminder time display or hide it if no reminder is set.
     */
    private fun updatePredictionReminderTime() {
        if (eventData.predictionReminderDays == NO_REMINDER_DAYS) {
            predictionReminderTimeView.visibility = View.GONE
            return
        }
        predictionReminderTimeView.visibility = View.VISIBLE
        predictionReminderTimeView.text = formatTime(eventData.predictionReminderTime!!)
    }

    /**
     * Update the lateness reminder time display or hide it if no reminder is set.
     */
    private fun updateLatenessReminderTime() {
        if (eventData.latenessReminderDays == NO_REMINDER_DAYS) {
            latenessReminderTimeView.visibility = View.GONE
            return
        }
        latenessReminderTimeView.visibility = View.VISIBLE
        latenessReminderTimeView.text = formatTime(eventData.latenessReminderTime!!)
    }

    /**
     * Update the interval reminder time display or hide it if no reminder is set.
     */
    private fun updateIntervalReminderTime() {
        if (eventData.intervalReminderDays == NO_INITIAL_REMINDER) {
            intervalReminderTimeView.visibility = View.GONE
            return
        }
        intervalReminderTimeView.visibility = View.VISIBLE
        intervalReminderTimeView.text = formatTime(eventData.intervalReminderTime!!)
    }

    /**
     * Open the prediction reminder settings after the permission check.
     */
    private fun onPredictionReminderViewClicked(v: View) {
        reminderCase = PREDICTION_REMINDER
        checkNotificationPermission()
    }

    /**
     * Open the lateness reminder settings after the permission check.
     */
    private fun onLatenessReminderViewClicked(v: View) {
        reminderCase = LATENESS_REMINDER
        checkNotificationPermission()
    }

    /**
     * Open the interval reminder settings after the permission check.
     */
    private fun onIntervalReminderViewClicked(v: View) {
        reminderCase = INTERVAL_REMINDER
        checkNotificationPermission()
    }

    /**
     * Show color picker dialog to select event color.
     */
    private fun onColorViewClicked(v: View) {
        // clear focus from the name field, so it doesn't get redrawn when coming back
        nameEditText.clearFocus()
        hideKeyboard()

        val colorDialog = ColorPickerDialogFragment.newInstance(eventData.colorIndex)
        colorDialog.show(activityContext.supportFragmentManager, null)
    }

    /**
     * Check if notification permission is granted, and if not, request it from the user.
     */
    private fun checkNotificationPermission() {
        // Opens the reminder dialog directly when notifications are allowed. Otherwise the dialog
        // waits for the permission result.
        if (AppUtils.canPostNotifications(activityContext)) {
            // Permission already granted, show dialog
            showReminderDialog()
            return
        }
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Handle notification permission result and show appropriate dialog based on user response.
     */
    private fun onNotificationPermissionGranted(isGranted: Boolean) {
        // A denial shows an explanation instead of the reminder dialog, and the reminder stays
        // unchanged.
        if (isGranted) {
            showReminderDialog()
            return
        }
        showPermissionDeniedDialog()
    }

    /**
     * Clear focus from event name field and show the dialog of the selected reminder type.
     */
    private fun showReminderDialog() {
        nameEditText.clearFocus()
        hideKeyboard()
        if (reminderCase == PREDICTION_REMINDER) {
            val dialog = PredictionReminderDialog.newInstance(
                eventData.predictionReminderDays,
                eventData.predictionReminderTime,
                getEventColor()
            )
            dialog.show(activityContext.supportFragmentManager, null)
        }
        if (reminderCase == LATENESS_REMINDER) {
            val dialog = LatenessReminderDialog.newInstance(
                eventData.latenessReminderDays,
                eventData.latenessReminderTime,
                getEventColor()
            )
            dialog.show(activityContext.supportFragmentManager, null)
        }
        if (reminderCase == INTERVAL_REMINDER) {
            val dialog = IntervalReminderDialog.newInstance(
                eventData.intervalReminderDays,
                eventData.intervalReminderTime,
                getEventColor()
            )
            dialog.show(activityContext.supportFragmentManager, null)
        }
    }

    /**
     * Show permission denied dialog when user denies notification permission.
     */
    private fun showPermissionDeniedDialog() {
        val dialog = MessageDialogFragment.newInstance(
            android.R.string.dialog_alert_title,
            R.string.error_notification_permission_denied,
            R.string.error_enable_permission_settings
        )
        dialog.show(activityContext.supportFragmentManager, null)
    }

    /**
     * Validate event name input and mark field with error if empty.
     */
    private fun validateInput(): Boolean {
        // Whitespace-only input counts as empty, and the stored name is trimmed.
        if (nameEditText.text.toString().trim() == "") {
            eventInputLayout.error = getString(R.string.error_empty_name)
            showKeyboard()
            return false
        }
        eventData.name = nameEditText.text.toString().trim()
        eventInputLayout.isErrorEnabled = false
        return true
    }

    /**
     * Setup the options menu with actions for creating or editing an event.
     */
    private fun setupMenu() {
        // Tied to the view lifecycle, so the menu is removed when the view is destroyed and is not
        // added twice after recreation. Items show only while resumed.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.event_edit_menu, menu)
            }

            override fun onPrepareMenu(menu: Menu) {
                val helpItem = menu.findItem(R.id.action_help)
                // Help shows only for a new event and delete only for an existing one.
                helpItem?.isVisible = eventId == 0

                val deleteItem = menu.findItem(R.id.action_delete)
                deleteItem?.isVisible = eventId != 0

                tintMenuIcons(menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return handleMenuItem(menuItem)
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * Apply themed colors to all menu item icons.
     */
    private fun tintMenuIcons(menu: Menu) {
        val color = AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary)
        AppUtils.tintMenuIcon(menu, R.id.action_help, color)
        AppUtils.tintMenuIcon(menu, R.id.action_delete, color)
        AppUtils.tintMenuIcon(menu, R.id.action_save, color)
    }

    /**
     * Handle menu item click and route to appropriate action (back, help, delete, save).
     */
    private fun handleMenuItem(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            android.R.id.home -> {
                navigateUp()
                true
            }
            R.id.action_help -> {
                showHelpDialog()
                true
            }
            R.id.action_delete -> {
                showDeleteDialog()
                true
            }
            R.id.action_save -> {
                // On invalid input the screen stays open with the error shown. The item counts as
                // handled either way.
                if (validateInput()) {
                    saveEvent()
                }
                true
            }
            else -> false
        }
    }

    /**
     * Hide keyboard and close the event edit fragment.
     */
    private fun navigateUp() {
        hideKeyboard()
        // Unsaved edits are discarded.
        activityContext.supportFragmentManager.popBackStack()
    }

    /**
     * Show help dialog.
     */
    private fun showHelpDialog() {
        nameEditText.clearFocus()
        hideKeyboard()
        val dialog = CalendarHelpDialogFragment()
        dialog.show(activityContext.supportFragmentManager, null)
    }

    /**
     * Show confirmation dialog before deleting event.
     */
    private fun showDeleteDialog() {
        hideKeyboard()
        val dialog = DeleteEventDialog()
        dialog.show(activityContext.supportFragmentManager, null)
    }

    /**
     * Delete event from database and close the edit fragment.
     */
    private fun deleteEvent() {
        DeleteEventTask(activityContext, eventId).execute()
        // Pops right after starting the delete, without waiting for it to complete.
        activityContext.supportFragmentManager.popBackStack()
    }

    /**
     * Start saving event to database, checking for duplicate names first.
     */
    private fun saveEvent() {
        // Skips the duplicate check when the trimmed name equals the EVENT_NAME argument, ignoring
        // case, so an event can be saved under its own name or a case variant of it. With no
        // EVENT_NAME argument, the check always runs. eventData.name is non-null here only because
        // handleMenuItem calls this after validateInput succeeds.
        if (eventName != null && eventData.name!!.equals(eventName!!, ignoreCase = true)) {
            // Same name as original, no need to check for duplicate
            doSaveEvent()
            return
        }
        // The save does not continue here. doSaveEvent runs only from onDuplicateNameChecked with
        // unique set to true.
        EventNameCheckTask(activityContext, eventData.name!!).execute()
    }

    /**
     * Insert new event or update existing event in database.
     */
    private fun doSaveEvent() {
        if (eventId == 0) {
            InsertEventTask(activityContext, eventData).execute()
        } else {
            UpdateEventTask(activityContext, eventData).execute()
        }
        hideKeyboard()
        // Leaves right after starting the task, without waiting for the write to finish.
        activityContext.supportFragmentManager.popBackStack()
    }

    /**
     * Get the event color for the current theme from the selected color index.
     */
    private fun getEventColor(): Int {
        // Night mode picks from colors_theme_light and day mode from colors_theme_dark. colorIndex
        // must be a valid index into both arrays, or this throws ArrayIndexOutOfBoundsException.
        return if (isNightMode)
            lightThemeColors[eventData.colorIndex]
        else
            darkThemeColors[eventData.colorIndex]
    }

    /**
     * Format a time string for display using the appropriate 12/24-hour format for the current locale.
     */
    private fun formatTime(timeString: String): String {
        // The stored string is parsed with DateFormats.time24. A string it cannot parse throws
        // DateTimeParseException.
        val time = LocalTime.parse(timeString, DateFormats.time24)
        val formatter =
            if (DateFormat.is24HourFormat(activityContext)) localeTimeFormatter24h else localeTimeFormatterAmPm
        return time.format(formatter)
    }

    /**
     * Show software keyboard for name input.
     */
    private fun showKeyboard() {
        nameEditText.requestFocus()
        inputMethodManager.showSoftInput(nameEditText, 0)
    }

    /**
     * Hide software keyboard.
     */
    private fun hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(nameEditText.windowToken, 0)
    }

}
