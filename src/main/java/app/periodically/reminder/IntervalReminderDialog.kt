/*
 * Shows a dialog for choosing an interval reminder: never, once after a number of days, or
 * repeating every that many days, plus an hour of day picked on a slider. onCreateDialog builds
 * everything in a fixed order: it reads the arguments, prepares state (the hour, the hour labels
 * and the tint lists), inflates and wires the layout, then applies the initial mode. The chosen
 * hour lives in selectedHour, which the slider listener updates and onSaveInstanceState preserves.
 * On OK the choice is validated and posted as a fragment result keyed by DIALOG_TAG, with days
 * encoded as zero, positive or negative for the three modes.
 */
package app.periodically.reminder

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.periodically.util.AppUtils
import app.periodically.util.DateFormats
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

class IntervalReminderDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    /**
     * Encodes the mode by sign: zero means never, a positive value means once after that many
     * days, and a negative value means every that many days.
     */
    private var initialDays: Int = 0
    private var initialTime: String? = null
    private var eventColor: Int = 0
    /**
     * Hour from 0 to 23, used both as the index into timeStrings and as the slider value; it is
     * the one value this class saves across recreation.
     */
    private var selectedHour: Int = 0
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var dividerTop: View
    private lateinit var dividerBottom: View
    private lateinit var radioNever: RadioButton
    private lateinit var radioOnce: RadioButton
    private lateinit var radioEveryDay: RadioButton
    private lateinit var intervalInputLayout: TextInputLayout
    private lateinit var intervalEditText: EditText
    private lateinit var timeTextView: TextView
    private lateinit var timeSlider: Slider
    /**
     * Created in applyTimeColors, added in onStart and removed in onStop; removal only works
     * because the same instance is passed both times.
     */
    private lateinit var timeSliderChangeListener: Slider.OnChangeListener
    /**
     * Twenty-four labels, one per hour, formatted once so that each slider move is only an array
     * lookup.
     */
    private lateinit var timeStrings: Array<String>
    private lateinit var colorStateListEventColor: ColorStateList
    private lateinit var colorStateListGrayColor: ColorStateList
    private lateinit var colorStateListSecondaryColor: ColorStateList
    private lateinit var inputMethodManager: InputMethodManager

    /**
     * Thin adapter that delegates to onSliderValueChanged.
     */
    private inner class TimeSliderChangeListener : Slider.OnChangeListener {
        override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
            onSliderValueChanged(slider, value, fromUser)
        }
    }

    /**
     * Order matters: readArguments must run before initState, which parses initialTime, and
     * initState must run before the views are set up, because setupViews uses the tint lists and
     * applyInitialState reads timeStrings and selectedHour.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivityContext()
        readArguments()
        initState(savedInstanceState)
        createBuilder()
        inflateDialogView()
        setupViews()
        applyInitialState()
        addOkButton()
        addCancelButton()
        return createDialog()
    }

    private fun initActivityContext() {
        activityContext = requireActivity()
    }

    private fun readArguments() {
        val bundle = requireArguments()
        initialDays = bundle.getInt(ARG_INITIAL_DAYS)
        initialTime = bundle.getString(ARG_INITIAL_TIME)
        eventColor = bundle.getInt(ARG_EVENT_COLOR)
    }

    private fun initState(bundle: Bundle?) {
        // On first creation the hour comes from parsing initialTime, and its minutes are dropped;
        // after recreation the saved hour wins, so a slider choice survives rotation.
        if (bundle == null) {
            // initialTime must be non-null and match DateFormats.time24 here, or LocalTime.parse
            // throws.
            val time = LocalTime.parse(initialTime, DateFormats.time24)
            selectedHour = time.hour
        } else {
            selectedHour = bundle.getInt(STATE_TIME_SLIDER_VALUE)
        }
        initTimeStrings()
        initColorStates()
        // The manager is used by showKeyboard and hideKeyboard.
        val service = activityContext.getSystemService(Context.INPUT_METHOD_SERVICE)
        inputMethodManager = service as InputMethodManager
    }

    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun inflateDialogView() {
        // The null parent is used because the AlertDialog supplies its own container through
        // setView.
        val view = activityContext.layoutInflater.inflate(R.layout.interval_reminder_dialog, null)
        nestedScrollView = view.findViewById(R.id.interval_reminder_dialog_scroll_view)
        dividerTop = view.findViewById(R.id.interval_reminder_dialog_divider_top)
        dividerBottom = view.findViewById(R.id.interval_reminder_dialog_divider_bottom)
        radioNever = view.findViewById(R.id.interval_reminder_dialog_radio_never)
        radioOnce = view.findViewById(R.id.interval_reminder_dialog_radio_once)
        radioEveryDay = view.findViewById(R.id.interval_reminder_dialog_radio_every_day)
        intervalInputLayout = view.findViewById(R.id.interval_reminder_dialog_interval_input_layout)
        intervalEditText = view.findViewById(R.id.interval_reminder_dialog_interval_edit_text)
        timeTextView = view.findViewById(R.id.interval_reminder_dialog_time_text)
        timeSlider = view.findViewById(R.id.interval_reminder_dialog_time_slider)
        builder.setView(view)
    }

    private fun setupViews() {
        setupScrollListeners()
        setupRadioButtons()
        setupIntervalField()
        applyTimeColors()
    }

    private fun applyInitialState() {
        // For example, initialDays 3 checks radioOnce and shows "3", while -5 checks radioEveryDay
        // and shows "5", since the field always holds the magnitude.
        when {
            initialDays == 0 -> {
                radioNever.isChecked = true
                intervalInputLayout.isEnabled = false
                intervalEditText.isEnabled = false
                // Never leaves the field empty and disables the whole input group, including the
                // slider.
                intervalEditText.setText(null)
                timeTextView.isEnabled = false
                timeSlider.isEnabled = false
            }
            initialDays > 0 -> {
                radioOnce.isChecked = true
                intervalInputLayout.isEnabled = true
                intervalEditText.isEnabled = true
                // Locale.ENGLISH keeps ASCII digits, so parseInterval's toInt can read the text
                // back.
                val text = String.format(Locale.ENGLISH, "%d", initialDays)
                intervalEditText.setText(text)
                timeTextView.isEnabled = true
                timeSlider.isEnabled = true
            }
            else -> {
                radioEveryDay.isChecked = true
                intervalInputLayout.isEnabled = true
                intervalEditText.isEnabled = true
                val text = String.format(Locale.ENGLISH, "%d", abs(initialDays))
                intervalEditText.setText(text)
                timeTextView.isEnabled = true
                timeSlider.isEnabled = true
            }
        }
        // The label and the slider both follow selectedHour; the change listener is only added in
        // onStart, so setting the value here does not call onSliderValueChanged.
        updateTimeText()
        updateSliderValue()
    }

    /**
     * The null listener is deliberate; the real handler is attached in setupPositiveButton once
     * the button exists.
     */
    private fun addOkButton() {
        builder.setPositiveButton(android.R.string.ok, null)
    }

    private fun addCancelButton() {
        builder.setNegativeButton(android.R.string.cancel, null)
    }

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    /**
     * The positive button only exists after the dialog is shown, so its handler is attached here.
     * Replacing the button's click listener also stops the dialog from dismissing itself, which
     * lets a failed validation keep it open.
     */
    override fun onResume() {
        super.onResume()
        setupPositiveButton()
    }

    /**
     * Pairs with onStart, so the listener is attached only while the fragment is started.
     */
    override fun onStop() {
        unregisterSliderListener()
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        registerSliderListener()
    }

    /**
     * Only the hour is stored; initState reads it back instead of reparsing initialTime.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_TIME_SLIDER_VALUE, selectedHour)
    }

    /**
     * Each list maps the enabled state to a main color and the disabled state to
     * myTextDisabledColor; ColorStateList uses the first matching state set, so an enabled view
     * gets the first color and a disabled one the second.
     */
    private fun initColorStates() {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled)
        )
        @ColorInt val colorsEventColor = intArrayOf(
            eventColor,
            AppUtils.resolveAttributeData(activityContext, R.attr.myTextDisabledColor)
        )
        @ColorInt val colorGrayColor = AppUtils.resolveAttributeData(activityContext, R.attr.myTextDisabledColor)
        // The gray list holds the disabled color in both states, so the inactive track looks the
        // same whether enabled or not.
        val colorsGrayColor = intArrayOf(
            colorGrayColor,
            AppUtils.resolveAttributeData(activityContext, R.attr.myTextDisabledColor)
        )
        @ColorInt val colorSecondaryColor = AppUtils.resolveAttributeData(activityContext, R.attr.colorSecondary)
        val colorsSecondaryColor = intArrayOf(
            colorSecondaryColor,
            AppUtils.resolveAttributeData(activityContext, R.attr.myTextDisabledColor)
        )
        colorStateListEventColor = ColorStateList(states, colorsEventColor)
        colorStateListGrayColor = ColorStateList(states, colorsGrayColor)
        colorStateListSecondaryColor = ColorStateList(states, colorsSecondaryColor)
    }

    /**
     * The slider thumb and active track take the event color, the inactive track stays gray, and
     * the label uses the secondary color.
     */
    private fun applyTimeColors() {
        timeTextView.setTextColor(colorStateListSecondaryColor)
        timeSlider.thumbTintList = colorStateListEventColor
        timeSlider.trackActiveTintList = colorStateListEventColor
        timeSlider.trackInactiveTintList = colorStateListGrayColor
        timeSliderChangeListener = TimeSliderChangeListener()
    }

    /**
     * Any text that is not an integer, including empty text, becomes 0, which onConfirm treats as
     * missing; for example, " 12 " gives 12 after trim, and "abc" gives 0.
     */
    private fun parseInterval(): Int {
        return try {
            intervalEditText.text.toString().trim().toInt()
        } catch (e: Exception) {
            0
        }
    }

    private fun initTimeStrings() {
        // The pattern follows the system 12/24-hour setting: hour 13 becomes "13:00" with H:mm, or
        // "1:00 PM" with h:mm a in an English locale.
        val pattern = if (DateFormat.is24HourFormat(activityContext)) "H:mm" else "h:mm a"
        val formatter =
            DateTimeFormatter.ofPattern(pattern, AppUtils.getPrimaryLocale(activityContext))
        timeStrings = Array(24) { "" }
        for (hour in 0..23) {
            val time = LocalTime.of(hour, 0)
            timeStrings[hour] = time.format(formatter)
        }
    }

    private fun updateTimeText() {
        // selectedHour must stay within 0 to 23, or this lookup throws.
        timeTextView.text = timeStrings[selectedHour]
    }

    private fun updateSliderValue() {
        timeSlider.value = selectedHour.toFloat()
    }

    private fun registerSliderListener() {
        timeSlider.addOnChangeListener(timeSliderChangeListener)
    }

    private fun unregisterSliderListener() {
        timeSlider.removeOnChangeListener(timeSliderChangeListener)
    }

    /**
     * Reads the slider's current value, truncates it to a whole hour and refreshes the label; for
     * example, 7.0 gives hour 7 and the label for 7:00.
     */
    private fun onSliderValueChanged(slider: Slider, value: Float, fromUser: Boolean) {
        selectedHour = timeSlider.value.toInt()
        updateTimeText()
    }

    private fun setupPositiveButton() {
        // Returns quietly if the dialog or its button does not exist yet.
        val alertDialog = dialog as AlertDialog? ?: return
        val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE) ?: return
        button.setOnClickListener {
            onOkClicked(it)
        }
    }

    private fun setupIntervalField() {
        intervalInputLayout.setBoxStrokeColorStateList(colorStateListSecondaryColor)
        intervalInputLayout.setHintTextColor(colorStateListSecondaryColor)
        intervalInputLayout.setDefaultHintTextColor(colorStateListSecondaryColor)
        intervalInputLayout.hint = getString(R.string.interval) + " (" + getString(R.string.days) + ")"
        // Any edit clears the error set by onConfirm, so the message disappears as soon as the
        // user types.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {
                intervalInputLayout.isErrorEnabled = false
            }
        }
        intervalEditText.addTextChangedListener(watcher)
        intervalEditText.setTextColor(colorStateListSecondaryColor)
    }

    private fun onOkClicked(view: View) {
        onConfirm()
    }

    /**
     * Never needs no validation and sends 0 days with the fixed time "0000". Otherwise the
     * interval must parse to a non-zero value; on failure the error is shown, focus and the
     * keyboard go to the field, and the dialog stays open.
     */
    private fun onConfirm() {
        if (radioNever.isChecked) {
            sendResult(0, "0000")
            return
        }
        val days = parseInterval()
        if (days == 0) {
            intervalInputLayout.error = getString(R.string.error_empty_interval)
            intervalEditText.requestFocus()
            showKeyboard(intervalEditText)
            return
        }
        intervalInputLayout.isErrorEnabled = false
        // Formats selectedHour at minute zero with the same time24 formatter that initState uses
        // for parsing, so the result can be passed back later as initialTime.
        val time = LocalTime.of(selectedHour, 0).format(DateFormats.time24)
        if (radioOnce.isChecked) {
            sendResult(days, time)
            return
        }
        // A negative day count marks the every-day variant
        if (radioEveryDay.isChecked) {
            // For example, 7 typed with every day selected sends -7.
            sendResult(-days, time)
        }
    }

    private fun hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(intervalEditText.windowToken, 0)
    }

    /**
     * Posts the result to the parent fragment manager under DIALOG_TAG, with keys RESULT_NEW_DAYS
     * and RESULT_NEW_TIME; dismiss must be called explicitly because the OK handler replaced the
     * default auto-dismiss.
     */
    private fun sendResult(days: Int, time: String) {
        val result = bundleOf(
            RESULT_NEW_DAYS to days,
            RESULT_NEW_TIME to time,
        )
        parentFragmentManager.setFragmentResult(DIALOG_TAG, result)
        dismiss()
    }

    private fun setupScrollListeners() {
        // Dividers are recomputed after every layout pass and every scroll, so they are also
        // correct when the content first lays out taller than the viewport.
        nestedScrollView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateDividers()
        }
        nestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            updateDividers()
        })
    }

    /**
     * The top divider shows when content is hidden above (the view can scroll up), and the bottom
     * divider shows when content is hidden below.
     */
    private fun updateDividers() {
        dividerTop.visibility =
            if (nestedScrollView.canScrollVertically(-1)) View.VISIBLE else View.INVISIBLE
        dividerBottom.visibility =
            if (nestedScrollView.canScrollVertically(1)) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Radio buttons take the event color when enabled. The click handlers only toggle which
     * controls are enabled; onConfirm reads which button is checked.
     */
    private fun setupRadioButtons() {
        radioNever.buttonTintList = colorStateListEventColor
        radioOnce.buttonTintList = colorStateListEventColor
        radioEveryDay.buttonTintList = colorStateListEventColor
        radioNever.setOnClickListener {
            onNeverSelected(it)
        }
        radioOnce.setOnClickListener {
            onOnceSelected(it)
        }
        radioEveryDay.setOnClickListener {
            onEveryDaySelected(it)
        }
    }

    /**
     * Besides disabling the field, never clears any error, drops focus and hides the keyboard.
     */
    private fun onNeverSelected(view: View) {
        intervalInputLayout.isErrorEnabled = false
        intervalInputLayout.isEnabled = false
        intervalEditText.isEnabled = false
        intervalEditText.clearFocus()
        hideKeyboard()
        timeTextView.isEnabled = false
        timeSlider.isEnabled = false
    }

    /**
     * Once and every day enable the same controls; they differ only in the sign that onConfirm
     * sends.
     */
    private fun onOnceSelected(view: View) {
        intervalInputLayout.isEnabled = true
        intervalEditText.isEnabled = true
        timeTextView.isEnabled = true
        timeSlider.isEnabled = true
    }

    private fun onEveryDaySelected(view: View) {
        intervalInputLayout.isEnabled = true
        intervalEditText.isEnabled = true
        timeTextView.isEnabled = true
        timeSlider.isEnabled = true
    }

    private fun showKeyboard(view: View) {
        inputMethodManager.showSoftInput(view, 0)
    }

    /**
     * Keys for the arguments, the saved state and the result; DIALOG_TAG also serves as the
     * fragment result request key.
     */
    companion object {
        const val DIALOG_TAG = "IntervalReminderDialog"
        private const val ARG_INITIAL_DAYS = "initialDays"
        private const val ARG_INITIAL_TIME = "initialTime"
        private const val ARG_EVENT_COLOR = "eventColor"
        private const val STATE_TIME_SLIDER_VALUE = "timeSliderValue"
        const val RESULT_NEW_DAYS = "DAYS"
        const val RESULT_NEW_TIME = "TIME"

        /**
         * initialTime is nullable in this signature, but it must be a DateFormats.time24 string,
         * because initState parses it on first creation.
         */
        fun newInstance(initialDays: Int, initialTime: String?, eventColor: Int): IntervalReminderDialog {
            val dialog = IntervalReminderDialog()
            val args = bundleOf(
                ARG_INITIAL_DAYS to initialDays,
                ARG_INITIAL_TIME to initialTime,
                ARG_EVENT_COLOR to eventColor,
            )
            dialog.arguments = args
            return dialog
        }
    }
}
