/*
 * A dialog fragment lets the user choose how many days before an event a reminder fires, or none,
 * and at which hour, then publishes the choice as a fragment result on OK. onCreateDialog runs a
 * fixed sequence: read arguments, restore or derive slider positions, build hour labels and color
 * lists, inflate and tint the views, sync them to the positions, and add buttons. Slider listeners
 * are created during that sequence but only attached in onStart and detached in onStop. The
 * listeners write daysValue and timeValue, which onSaveInstanceState keeps across recreation.
 */
package app.periodically.reminder

import android.os.Bundle
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.app.Dialog
import android.text.format.DateFormat
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import app.periodically.util.DateFormats
import app.periodically.util.AppUtils.getPrimaryLocale
import app.periodically.util.AppUtils.resolveAttributeData
import com.google.android.material.slider.Slider
import androidx.core.os.bundleOf
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.LocalTime
import java.time.format.DateTimeFormatter

class PredictionReminderDialog : AppCompatDialogFragment() {
    private lateinit var daysSliderChangeListener: Slider.OnChangeListener
    private lateinit var timeSliderChangeListener: Slider.OnChangeListener
    private lateinit var timeStrings: Array<String?>
    private lateinit var daysTextView: TextView
    private lateinit var daysSlider: Slider
    private lateinit var timeTextView: TextView
    private lateinit var timeSlider: Slider
    private lateinit var colorStateListEventColor: ColorStateList
    private lateinit var colorStateListGrayColor: ColorStateList
    private lateinit var colorStateListSecondaryColor: ColorStateList
    private lateinit var builder: MaterialAlertDialogBuilder
    /**
     * Days slider position: 0 means never, 1 the same day, n means n - 1 days before.
     */
    private var daysValue = 0
    /**
     * Hour from 0 to 23, used directly as an index into timeStrings.
     */
    private var timeValue = 0
    /**
     * Argument form of the days setting, where -1 means no reminder; restoreState converts it to a
     * slider position.
     */
    private var initialDays = 0
    private var eventColor = 0
    private var initialTime: String? = null
    private lateinit var activityContext: FragmentActivity
    /**
     * Reads the slider's own value rather than the parameter, then refreshes the label and the
     * enabled state of the time controls.
     */
    private fun updateDaysFromSlider(value: Float, fromUser: Boolean) {
        daysValue = daysSlider.value.toInt()
        updateDaysText()
    }

    private fun removeSliderListeners() {
        daysSlider.removeOnChangeListener(daysSliderChangeListener)
        timeSlider.removeOnChangeListener(timeSliderChangeListener)
    }

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun updateTimeFromSlider(value: Float, fromUser: Boolean) {
        timeValue = timeSlider.value.toInt()
        updateTimeText()
    }

    private fun readArguments() {
        val arguments = requireArguments()
        initialDays = arguments.getInt(INITIAL_DAYS)
        initialTime = arguments.getString(INITIAL_TIME)
        eventColor = arguments.getInt(EVENT_COLOR)
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun createColorStateLists() {
        // Entry 0 of each color array applies to enabled views and entry 1 to disabled ones,
        // matching the order of these state sets.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled)
        )
        val colorsEventColor = IntArray(2)
        colorsEventColor[0] = eventColor
        colorsEventColor[1] = resolveAttributeData(
            activityContext,
            R.attr.myTextDisabledColor
        )
        // The gray list uses the disabled text color for both states, so inactive tracks look the
        // same whether enabled or not.
        val colorsGrayColor = IntArray(2)
        colorsGrayColor[0] = resolveAttributeData(
            activityContext,
            R.attr.myTextDisabledColor
        )
        colorsGrayColor[1] = resolveAttributeData(
            activityContext,
            R.attr.myTextDisabledColor
        )
        val colorsSecondaryColor = IntArray(2)
        colorsSecondaryColor[0] = resolveAttributeData(
            activityContext,
            R.attr.colorSecondary
        )
        colorsSecondaryColor[1] = resolveAttributeData(
            activityContext,
            R.attr.myTextDisabledColor
        )
        colorStateListEventColor = ColorStateList(states, colorsEventColor)
        colorStateListGrayColor = ColorStateList(states, colorsGrayColor)
        colorStateListSecondaryColor = ColorStateList(states, colorsSecondaryColor)
    }

    // Slider position 0 means no reminder (-1); position n means n - 1 days before.
    private fun getDaysBeforeValue(): Int {
        return if (daysValue == 0) {
            -1
        } else {
            // For example, position 3 yields 2 days before.
            daysValue - 1
        }
    }

    private fun buildTimeStrings() {
        val format =
            if (DateFormat.is24HourFormat(activityContext)) "H:mm" else "h:mm a"
        val formatter = DateTimeFormatter.ofPattern(format, getPrimaryLocale(activityContext))
        // One label per whole hour; hour 13 reads like 13:00 in 24-hour mode or 1:00 PM in 12-hour
        // mode, in the primary locale.
        timeStrings = arrayOfNulls(24)
        for (i in 0..23) {
            val time = LocalTime.of(i, 0)
            timeStrings[i] = time.format(formatter)
        }
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // Fresh start: initialDays -1 maps to position 0, 0 to position 1, and 3 to position
            // 4. Only the hour of initialTime is kept, so minutes are dropped.
            daysValue = if (initialDays == -1) 0 else initialDays + 1
            val time = LocalTime.parse(initialTime, DateFormats.time24)
            timeValue = time.hour
        } else {
            daysValue = savedInstanceState.getInt(DAYS_VALUE)
            timeValue = savedInstanceState.getInt(TIME_VALUE)
        }
        // Must run before updateViews and applyColors, which read timeStrings and the color lists.
        buildTimeStrings()
        createColorStateLists()
    }

    private fun addSliderListeners() {
        daysSlider.addOnChangeListener(daysSliderChangeListener)
        timeSlider.addOnChangeListener(timeSliderChangeListener)
    }

    private fun sendResult() {
        // Minutes are always zero because the slider only picks whole hours.
        val time = LocalTime.of(timeValue, 0)
        val result = Bundle()
        result.putInt(DAYS, getDaysBeforeValue())
        result.putString(TIME, time.format(DateFormats.time24))
        // A listener registered on the parent fragment manager under REQUEST_KEY receives DAYS (-1
        // or days before) and TIME.
        parentFragmentManager.setFragmentResult(REQUEST_KEY, result)
    }

    private fun inflateView() {
        val view =
            activityContext.getLayoutInflater().inflate(R.layout.prediction_reminder_dialog, null)
        daysTextView = view.findViewById(R.id.prediction_reminder_dialog_days_text)
        daysSlider = view.findViewById(R.id.prediction_reminder_dialog_days_slider)
        timeTextView = view.findViewById(R.id.prediction_reminder_dialog_time_text)
        timeSlider = view.findViewById(R.id.prediction_reminder_dialog_time_slider)
        builder.setView(view)
    }

    private fun updateViews() {
        // Text is updated before the sliders are set, and updateDaysText also sets whether the
        // time controls are enabled.
        updateDaysText()
        updateDaysSlider()
        updateTimeText()
        updateTimeSlider()
    }

    private fun updateDaysSlider() {
        daysSlider.value = daysValue.toFloat()
    }

    private fun updateDaysText() {
        // Position 0 disables the time controls because no reminder hour applies; their color
        // state lists then switch to the disabled color.
        if (daysValue == 0) {
            daysTextView.setText(R.string.never)
            timeTextView.setEnabled(false)
            timeSlider.setEnabled(false)
        } else if (daysValue == 1) {
            daysTextView.setText(R.string.same_day)
            timeTextView.setEnabled(true)
            timeSlider.setEnabled(true)
        } else {
            // Position 4 gives quantity 3, which picks the plural form and is also passed as its
            // format argument.
            val days = daysValue - 1
            daysTextView.text =
                resources.getQuantityString(R.plurals.days_before_plurals, days, days)
            timeTextView.setEnabled(true)
            timeSlider.setEnabled(true)
        }
    }

    private fun setNegativeButton() {
        // With a null listener, Cancel only dismisses, so no result is sent.
        builder.setNegativeButton(android.R.string.cancel, null)
    }

    private fun setPositiveButton() {
        builder.setPositiveButton(
            android.R.string.ok,
            DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                sendResult()
            })
    }

    private fun updateTimeSlider() {
        timeSlider.value = timeValue.toFloat()
    }

    private fun updateTimeText() {
        timeTextView.text = timeStrings[timeValue]
    }

    private fun applyDaysSliderColors() {
        daysSlider.thumbTintList = colorStateListEventColor
        daysSlider.trackActiveTintList = colorStateListEventColor
        daysSlider.trackInactiveTintList = colorStateListGrayColor
        // Only created here; onStart attaches it, so onCreateDialog must run before onStart.
        daysSliderChangeListener = Slider.OnChangeListener { slider: Slider, value: Float, fromUser: Boolean ->
            updateDaysFromSlider(
                value,
                fromUser
            )
        }
    }

    private fun applyDaysTextColor() {
        // Secondary color while enabled, disabled color otherwise.
        daysTextView.setTextColor(colorStateListSecondaryColor)
    }

    private fun applyTimeSliderColors() {
        timeSlider.thumbTintList = colorStateListEventColor
        timeSlider.trackActiveTintList = colorStateListEventColor
        timeSlider.trackInactiveTintList = colorStateListGrayColor
        timeSliderChangeListener = Slider.OnChangeListener { slider: Slider, value: Float, fromUser: Boolean ->
            updateTimeFromSlider(
                value,
                fromUser
            )
        }
    }

    private fun applyTimeTextColor() {
        timeTextView.setTextColor(colorStateListSecondaryColor)
    }

    private fun applyColors() {
        applyDaysTextColor()
        applyDaysSliderColors()
        applyTimeTextColor()
        applyTimeSliderColors()
    }

    override fun onStop() {
        super.onStop()
        // Paired with onStart so each restart adds the listeners exactly once.
        removeSliderListeners()
    }

    override fun onStart() {
        // Attached before super.onStart shows the dialog, so user changes are tracked from the
        // start.
        addSliderListeners()
        super.onStart()
    }

    /**
     * Order matters: arguments before restoring state, the builder before inflating, the views
     * before coloring and syncing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        captureActivity()
        readArguments()
        restoreState(savedInstanceState)
        createBuilder()
        inflateView()
        applyColors()
        updateViews()
        setPositiveButton()
        setNegativeButton()
        return createDialog()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the current slider positions so recreation restores the user's unsubmitted choice
        // instead of the initial arguments.
        outState.putInt(DAYS_VALUE, daysValue)
        outState.putInt(TIME_VALUE, timeValue)
    }

    companion object {
        /**
         * Public keys callers use to listen for and read the result.
         */
        const val REQUEST_KEY = "PredictionReminderDialog"
        const val DAYS = "DAYS"
        const val TIME = "TIME"
        private const val INITIAL_DAYS = "initialDays"
        private const val INITIAL_TIME = "initialTime"
        private const val DAYS_VALUE = "daysSliderValue"
        private const val TIME_VALUE = "timeSliderValue"
        private const val EVENT_COLOR = "eventColor"
        /**
         * initialDays is -1 for none or a count of days before; initialTime is parsed with
         * DateFormats.time24; eventColor tints enabled sliders.
         */
        fun newInstance(
            initialDays: Int,
            initialTime: String?,
            eventColor: Int
        ): PredictionReminderDialog {
            val args: Bundle = bundleOf(
                INITIAL_DAYS to initialDays,
                INITIAL_TIME to initialTime,
                EVENT_COLOR to eventColor
            )
            val fragment = PredictionReminderDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
