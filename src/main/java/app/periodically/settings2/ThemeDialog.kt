/*
 * Shows a single-choice theme dialog whose options depend on the Android version, saves the pick
 * as an integer under PREF_THEME, then closes. From API level Q there are three values, 0, 1 and
 * 2, labelled light, dark and system default; below Q only 0 and 1 exist. loadThemeOptions fills
 * both arrays and sharedPrefs, so it must run before showThemeChoices.
 */
package app.periodically.settings2

import android.content.DialogInterface
import android.content.SharedPreferences
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ThemeDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var themeValues: IntArray
    private lateinit var themeDescriptions: Array<String>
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

    /**
     * When nothing is stored, Q and later default to 2, the system default entry, and older
     * versions default to 0, the light entry.
     */
    private fun readThemePreference(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sharedPrefs.getInt(
                "PREF_THEME", 2
            )
        } else {
            sharedPrefs.getInt("PREF_THEME", 0)
        }
    }

    private fun loadThemeOptions() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            themeValues = intArrayOf(
                0,
                1,
                2,
            )
            themeDescriptions = arrayOf(
                getString(R.string.light_theme_adjective),
                getString(R.string.dark_theme_adjective),
                getString(R.string.system_default),
            )
        } else {
            themeValues = intArrayOf(
                0,
                1,
            )
            themeDescriptions = arrayOf(
                getString(R.string.light_theme_adjective),
                getString(R.string.dark_theme_adjective),
            )
        }
    }

    private fun showThemeChoices() {
        val selectedValue = readThemePreference()
        // Worked case: before Q, a stored 2 matches neither 0 nor 1, so the index stays 0 and
        // light appears checked; from Q on, a stored 1 checks index 1, dark.
        var selectedIndex = 0
        for (i in themeValues.indices) {
            if (themeValues[i] == selectedValue) {
                selectedIndex = i
                break
            }
        }
        builder.setSingleChoiceItems(themeDescriptions, selectedIndex) { di: DialogInterface, i: Int -> onThemeSelected(di, i) }
    }

    private fun onThemeSelected(di: DialogInterface, i: Int) {
        // themeValues and themeDescriptions are built together with matching lengths, so every
        // tapped index has a value.
        sharedPrefs.edit().putInt("PREF_THEME", themeValues[i]).apply()
        dismiss()
    }

    private fun setupTitle() {
        val title = activityContext.layoutInflater.inflate(R.layout.settings_custom_title, null)
        val titleText = title.findViewById<TextView>(R.id.settings_custom_title_text)
        titleText.setText(R.string.interface_theme_noun)
        builder.setCustomTitle(title)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        loadThemeOptions()
        initBuilder()
        setupTitle()
        showThemeChoices()
        return buildDialog()
    }
}
