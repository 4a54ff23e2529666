/*
 * Shows a dialog with two sliders, one for how many days late a reminder fires (or never, or every
 * day) and one for the hour of day, and reports the choice to the parent fragment manager when OK
 * is pressed. onCreateDialog runs a fixed sequence: read arguments, restore or derive slider
 * positions, build hour labels and color lists, inflate views, tint them, sync texts and sliders,
 * then attach buttons. The slider listeners are created while tinting but attached only in onStart
 * and removed in onStop, so they are not attached when updateAllViews sets the initial slider
 * values. daysValue and timeValue hold slider positions, and daysLate turns the days position back
 * into the encoded value that is sent.
 */
package app.periodically.reminder

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import app.periodically.util.DateFormats
import app.periodically.util.AppUtils
import com.google.android.material.slider.Slider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.LocalTime
import java.time.format.DateTimeFormatter

class LatenessReminderDialog : AppCompatDialogFragment() {

  companion object {
    /**
     * The days argument uses the encoded form (-1 never, -2 every day, otherwise days late), and
     * the time string is parsed with DateFormats.time24 in restoreState.
     */
    fun newInstance(
      initialDays: Int,
      initialTime: String?,
      eventColor: Int,
    ): LatenessReminderDialog {
      return LatenessReminderDialog().apply {
        arguments = bundleOf(
          "initialDays" to initialDays,
          "initialTime" to initialTime,
          "eventColor" to eventColor,
        )
      }
    }
  }

  private lateinit var activityContext: FragmentActivity
  private lateinit var dialogBuilder: MaterialAlertDialogBuilder
  private lateinit var daysTextView: TextView
  private lateinit var timeTextView: TextView
  private lateinit var daysSlider: Slider
  private lateinit var timeSlider: Slider
  /**
   * Assigned in applyDaysSliderColors and applyTimeSliderColors, which run in onCreateDialog, so
   * they exist before onStart adds them.
   */
  private lateinit var daysSliderChangeListener: Slider.OnChangeListener
  private lateinit var timeSliderChangeListener: Slider.OnChangeListener
  /**
   * Holds one label per hour, so timeValue must stay within 0..23 to index it.
   */
  private lateinit var timeStrings: Array<String>
  private lateinit var colorStateListEventColor: ColorStateList
  private lateinit var colorStateListGrayColor: ColorStateList
  private lateinit var colorStateListSecondaryColor: ColorStateList

  /**
   * These are slider positions, not encoded values, and are what onSaveInstanceState stores.
   */
  private var daysValue = 0
  private var timeValue = 0

  private var initialDays = 0
  private var initialTime: String? = null
  private var eventColor = 0

  // Slider position 0 means "never" (-1), 1 means "every day" (-2), higher positions are days late + 1
  private val daysLate: Int
    get() = when (daysValue) {
      // Example: position 4 yields 3 days late, and restoreState applies the inverse mapping.
      0 -> -1
      1 -> -2
      else -> daysValue - 1
    }

  private fun addSliderListeners() {
    daysSlider.addOnChangeListener(daysSliderChangeListener)
    timeSlider.addOnChangeListener(timeSliderChangeListener)
  }

  private fun applyColors() {
    applyDaysTextColor()
    applyDaysSliderColors()
    applyTimeTextColor()
    applyTimeSliderColors()
  }

  private fun applyDaysSliderColors() {
    daysSlider.run {
      thumbTintList = colorStateListEventColor
      trackActiveTintList = colorStateListEventColor
      trackInactiveTintList = colorStateListGrayColor
    }
    // The listener is created here, so the lateinit field is set before add or remove touches it.
    daysSliderChangeListener = Slider.OnChangeListener(::onDaysSliderChangeAction)
  }

  private fun applyDaysTextColor() {
    daysTextView.setTextColor(colorStateListSecondaryColor)
  }

  private fun applyTimeSliderColors() {
    timeSlider.run {
      thumbTintList = colorStateListEventColor
      trackActiveTintList = colorStateListEventColor
      trackInactiveTintList = colorStateListGrayColor
    }
    timeSliderChangeListener = Slider.OnChangeListener(::onTimeSliderChangeAction)
  }

  private fun applyTimeTextColor() {
    timeTextView.setTextColor(colorStateListSecondaryColor)
  }

  private fun buildTimeStrings() {
    // Example: hour 13 becomes "13:00" with the 24-hour setting and "1:00 PM" in an English locale
    // without it.
    val is24Hour = DateFormat.is24HourFormat(activityContext)
    val pattern = if (is24Hour) "H:mm" else "h:mm a"
    val formatter = DateTimeFormatter.ofPattern(
      pattern,
      AppUtils.getPrimaryLocale(activityContext),
    )
    timeStrings = Array(24) { hour ->
      LocalTime.of(hour, 0).format(formatter)
    }
  }

  private fun captureActivity() {
    activityContext = requireActivity()
  }

  private fun createBuilder() {
    dialogBuilder = MaterialAlertDialogBuilder(activityContext)
  }

  private fun createDialog(): AlertDialog {
    return dialogBuilder.create()
  }

  /**
   * Order matters: readArguments feeds restoreState, restoreState builds the color lists that
   * applyColors uses, and inflateView sets the views that applyColors and updateAllViews touch.
   */
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    captureActivity()
    readArguments()
    restoreState(savedInstanceState)
    createBuilder()
    inflateView()
    applyColors()
    updateAllViews()
    setPositiveButton()
    setNegativeButton()
    return createDialog()
  }

  private fun handleDaysChanged(slider: Slider, value: Float, fromUser: Boolean) {
    // Reads the position as an Int; updateDaysText then also enables or disables the time
    // controls.
    daysValue = daysSlider.value.toInt()
    updateDaysText()
  }

  private fun handleTimeChanged(slider: Slider, value: Float, fromUser: Boolean) {
    timeValue = timeSlider.value.toInt()
    updateTimeText()
  }

  private fun initColors() {
    // Enabled comes first and not-enabled second, so a disabled slider or text switches to the
    // theme's disabled color.
    val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled))
    colorStateListEventColor = ColorStateList(
      states,
      intArrayOf(eventColor, AppUtils.getThemeColor(activityContext, R.attr.myTextDisabledColor)),
    )
    // The same color is used for both states, so the inactive track looks the same whether or not
    // the slider is enabled.
    colorStateListGrayColor = ColorStateList(
      states,
      intArrayOf(
        AppUtils.getThemeColor(activityContext, R.attr.myTextDisabledColor),
        AppUtils.getThemeColor(activityContext, R.attr.myTextDisabledColor),
      ),
    )
    colorStateListSecondaryColor = ColorStateList(
      states,
      intArrayOf(
        AppUtils.getThemeColor(activityContext, R.attr.colorSecondary),
        AppUtils.getThemeColor(activityContext, R.attr.myTextDisabledColor),
      ),
    )
  }

  private fun inflateView() {
    // Inflated without a parent because setView hands the view to the dialog.
    val view = activityContext.layoutInflater.inflate(R.layout.lateness_reminder_dialog, null)
    view.run {
      daysTextView = findViewById(R.id.lateness_reminder_dialog_days_text)
      daysSlider = findViewById(R.id.lateness_reminder_dialog_days_slider)
      timeTextView = findViewById(R.id.lateness_reminder_dialog_time_text)
      timeSlider = findViewById(R.id.lateness_reminder_dialog_time_slider)
    }
    dialogBuilder.setView(view)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Positions are stored as they are, so restoreState reads them back without the -1/-2
    // conversion.
    outState.putInt("daysSliderValue", daysValue)
    outState.putInt("timeSliderValue", timeValue)
  }

  private fun onDaysSliderChangeAction(slider: Slider, value: Float, fromUser: Boolean) {
    handleDaysChanged(slider, value, fromUser)
  }

  private fun onTimeSliderChangeAction(slider: Slider, value: Float, fromUser: Boolean) {
    handleTimeChanged(slider, value, fromUser)
  }

  override fun onStart() {
    super.onStart()
    addSliderListeners()
  }

  override fun onStop() {
    removeSliderListeners()
    super.onStop()
  }

  private fun readArguments() {
    requireArguments().run {
      initialDays = getInt("initialDays")
      initialTime = getString("initialTime")
      eventColor = getInt("eventColor")
    }
  }

  private fun removeSliderListeners() {
    daysSlider.removeOnChangeListener(daysSliderChangeListener)
    timeSlider.removeOnChangeListener(timeSliderChangeListener)
  }

  private fun restoreState(bundle: Bundle?) {
    if (bundle == null) {
      // Inverse of daysLate: -1 gives 0, -2 gives 1, and 2 days late gives 3.
      daysValue = when (initialDays) {
        -1 -> 0
        -2 -> 1
        else -> initialDays + 1
      }
      // Only the hour is kept, so any minutes in initialTime are dropped.
      timeValue = LocalTime.parse(initialTime, DateFormats.time24).hour
    } else {
      daysValue = bundle.getInt("daysSliderValue")
      timeValue = bundle.getInt("timeSliderValue")
    }
    // Runs on both paths, because timeStrings and the color lists are not saved.
    buildTimeStrings()
    initColors()
  }

  private fun sendResult() {
    // The minute is always zero, since the slider picks whole hours.
    val time = LocalTime.of(timeValue, 0)
    Bundle().run {
      putInt("DAYS", daysLate)
      putString("TIME", time.format(DateFormats.time24))
      // A listener on the parent fragment manager must use the request key
      // "LatenessReminderDialog" and read "DAYS" and "TIME".
      parentFragmentManager.setFragmentResult("LatenessReminderDialog", this)
    }
  }

  private fun setNegativeButton() {
    // With no listener, Cancel just closes the dialog and no result is sent.
    dialogBuilder.setNegativeButton(android.R.string.cancel, null)
  }

  private fun setPositiveButton() {
    dialogBuilder.setPositiveButton(android.R.string.ok) { _, _ ->
      sendResult()
    }
  }

  private fun syncDaysSlider() {
    daysSlider.value = daysValue.toFloat()
  }

  private fun syncTimeSlider() {
    timeSlider.value = timeValue.toFloat()
  }

  private fun updateAllViews() {
    updateDaysText()
    syncDaysSlider()
    updateTimeText()
    syncTimeSlider()
  }

  private fun updateDaysText() {
    // The "never" position disables the time text and slider, and any other position enables them
    // again.
    when (daysValue) {
      0 -> {
        daysTextView.setText(R.string.never)
        timeTextView.isEnabled = false
        timeSlider.isEnabled = false
      }

      1 -> {
        daysTextView.setText(R.string.every_day)
        timeTextView.isEnabled = true
        timeSlider.isEnabled = true
      }

      else -> {
        // Example: position 3 passes quantity 2 to the plural resource.
        daysTextView.text = resources.getQuantityString(
          R.plurals.days_late_plurals,
          daysValue - 1,
          daysValue - 1,
        )
        timeTextView.isEnabled = true
        timeSlider.isEnabled = true
      }
    }
  }

  private fun updateTimeText() {
    timeTextView.text = timeStrings[timeValue]
  }

}
