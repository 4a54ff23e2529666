/*
 * Shows a single-choice dialog of languages, saves the tapped entry's value under PREF_LANGUAGE in
 * the default shared preferences, and closes at once. onCreateDialog must run its steps in order:
 * the activity is needed to load the preferences and create the builder, and the builder must
 * exist before the title and items are set.
 */
package app.periodically.settings2

import android.app.Dialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class LanguagePreferenceDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var languageValues: Array<String>
    private lateinit var languageDescriptions: Array<String>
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
        languageValues = resources.getStringArray(R.array.pref_language_values)
        languageDescriptions = resources.getStringArray(R.array.pref_language)
    }

    private fun showLanguageChoices() {
        // With no stored value, the lookup uses "default"; a value missing from languageValues
        // leaves the first item checked.
        val selectedValue =
            sharedPrefs.getString("PREF_LANGUAGE", "default")
        var selectedIndex = 0
        for (i in languageValues.indices) {
            if (languageValues[i] == selectedValue) {
                selectedIndex = i
                break
            }
        }
        // The tapped index i addresses languageDescriptions but is then used on languageValues, so
        // the two resource arrays must list the same languages in the same order.
        builder.setSingleChoiceItems(languageDescriptions, selectedIndex) { di: DialogInterface, i: Int -> onLanguageSelected(di, i) }
    }

    private fun onLanguageSelected(di: DialogInterface, i: Int) {
        // There is no confirm button, so a single tap is the whole choice; apply writes the value
        // in the background.
        sharedPrefs.edit().putString("PREF_LANGUAGE", languageValues[i]).apply()
        dismiss()
    }

    private fun setupTitle() {
        builder.setTitle(R.string.language)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        loadPreferences()
        initBuilder()
        setupTitle()
        showLanguageChoices()
        return buildDialog()
    }
}
