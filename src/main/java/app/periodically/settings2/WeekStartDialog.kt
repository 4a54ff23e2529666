/*
 * Shows a single-choice dialog for the first day of the week, stores the chosen integer under
 * PREF_WEEK_START in the default shared preferences, then closes. The values come from a resource
 * array, and the labels are three weekday names picked from AppUtils.getWeekdayNames. The order in
 * onCreateDialog matters: the option arrays and sharedPrefs are filled before the choices are
 * shown, and the builder is created before it is configured.
 */
package app.periodically.settings2

import android.app.Dialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.periodically.R
import app.periodically.util.AppUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class WeekStartDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var weekStartValues: IntArray
    private lateinit var weekStartDescriptions: Array<String>
    private lateinit var builder: MaterialAlertDialogBuilder

    private fun buildDialog(): AlertDialog {
        return builder.create()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun loadWeekStartOptions() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        weekStartValues =
            resources.getIntArray(R.array.pref_week_start_values)
        val names = AppUtils.getWeekdayNames(activityContext)
        // Exactly three labels are built, from positions 5, 6 and 0 of the names, so the names
        // must hold at least seven entries, and pref_week_start_values must list its values in
        // this same order.
        weekStartDescriptions = arrayOf(
            names[5],
            names[6],
            names[0]
        )
    }

    private fun showWeekStartChoices() {
        val selectedValue =
            sharedPrefs.getInt("PREF_WEEK_START", 0)
        var selectedIndex = 0
        for (i in weekStartValues.indices) {
            if (weekStartValues[i] == selectedValue) {
                selectedIndex = i
                break
            }
        }
        builder.setSingleChoiceItems(weekStartDescriptions, selectedIndex) { di: DialogInterface, i: Int -> onWeekStartSelected(di, i) }
    }

    private fun onWeekStartSelected(di: DialogInterface, i: Int) {
        // The tapped index comes from the three labels and selects the value at the same position.
        sharedPrefs.edit().putInt("PREF_WEEK_START", weekStartValues[i]).apply()
        dismiss()
    }

    private fun setupTitle() {
        val title = activityContext.layoutInflater.inflate(R.layout.settings_custom_title, null)
        val titleText = title.findViewById<TextView>(R.id.settings_custom_title_text)
        titleText.setText(R.string.week_start)
        builder.setCustomTitle(title)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        loadWeekStartOptions()
        initBuilder()
        setupTitle()
        showWeekStartChoices()
        return buildDialog()
    }
}
