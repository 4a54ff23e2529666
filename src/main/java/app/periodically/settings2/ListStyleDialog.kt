/*
 * Shows a single-choice dialog of list styles, stores the tapped entry's integer value as
 * PREF_LIST_STYLE in the default shared preferences, then closes. The options come from two
 * resource arrays that must line up by index: one of int values and one of labels. onCreateDialog
 * runs setup in a fixed order because activityContext and builder are lateinit and each later step
 * reads them.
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ListStyleDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var listStyleValues: IntArray
    private lateinit var listStyleDescriptions: Array<String>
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

    private fun loadPreferences() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        listStyleValues = resources.getIntArray(R.array.pref_list_style_values)
        listStyleDescriptions = resources.getStringArray(R.array.pref_list_style_descriptions)
    }

    private fun showListStyleChoices() {
        val selectedValue =
            sharedPrefs.getInt("PREF_LIST_STYLE", 0)
        var selectedIndex = 0
        for (i in listStyleValues.indices) {
            if (listStyleValues[i] == selectedValue) {
                selectedIndex = i
                break
            }
        }
        builder.setSingleChoiceItems(listStyleDescriptions, selectedIndex) { di: DialogInterface, i: Int -> onListStyleSelected(di, i) }
    }

    private fun onListStyleSelected(di: DialogInterface, i: Int) {
        // Stores the value rather than the position, so reordering the resource arrays does not
        // change a saved style.
        sharedPrefs.edit().putInt("PREF_LIST_STYLE", listStyleValues[i]).apply()
        dismiss()
    }

    private fun setupTitle() {
        // Inflated without a parent because the builder attaches the view as the dialog's title.
        val title = activityContext.layoutInflater.inflate(R.layout.settings_custom_title, null)
        val titleText = title.findViewById<TextView>(R.id.settings_custom_title_text)
        titleText.setText(R.string.list_style)
        builder.setCustomTitle(title)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        loadPreferences()
        initBuilder()
        setupTitle()
        showListStyleChoices()
        return buildDialog()
    }
}
