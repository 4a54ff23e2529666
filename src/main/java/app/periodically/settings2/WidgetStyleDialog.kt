/*
 * Lets the user pick a widget style from a single-choice list built from two parallel resource
 * arrays, one holding stored int values and one holding descriptions. The chosen value is saved
 * under PREF_WIDGET_STYLE. onCreateDialog fetches the activity first because preferences, the
 * builder and the inflater all use it. The builder must exist before the title and the choices are
 * attached.
 */
package app.periodically.settings2

import android.app.Dialog
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class WidgetStyleDialog : AppCompatDialogFragment()
{
  private lateinit var builder: MaterialAlertDialogBuilder
  private lateinit var activityContext: FragmentActivity
  private lateinit var sharedPrefs: SharedPreferences
  private lateinit var widgetStyleValues: IntArray
  private lateinit var widgetStyleDescriptions: Array<String>

  private fun createDialog() = builder.create()
  private fun createBuilder() { builder = MaterialAlertDialogBuilder(activityContext) }
  private fun fetchActivity() { activityContext = requireActivity() }

  private fun loadPreferences()
  {
    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
    widgetStyleValues = resources.getIntArray(R.array.pref_list_style_values)
    widgetStyleDescriptions = resources.getStringArray(R.array.pref_list_style_descriptions)
  }

  private fun showStyleChoices()
  {
    // An unset preference reads as 0. A stored value missing from the value array gives index -1,
    // which falls back to the first row; for example, values [0, 1, 2] with 5 stored preselect
    // index 0.
    val currentStyle = sharedPrefs.getInt("PREF_WIDGET_STYLE", 0)
    val currentIndexTemp = widgetStyleValues.indexOfFirst { it == currentStyle }
    val currentIndex = if (currentIndexTemp < 0) 0 else currentIndexTemp

    builder.setSingleChoiceItems(widgetStyleDescriptions, currentIndex)
    { _, which ->
        sharedPrefs.edit().putInt("PREF_WIDGET_STYLE", widgetStyleValues[which]).apply()
        dismiss()
    }
  }

  private fun addTitleView()
  {
    val inflater = activityContext.layoutInflater
    val customTitleView = inflater.inflate(R.layout.settings_custom_title, null)

    val titleTextView = customTitleView.findViewById<TextView>(R.id.settings_custom_title_text)
    titleTextView.setText(R.string.widget_style)

    builder.setCustomTitle(customTitleView)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
  {
    fetchActivity()
    loadPreferences()
    createBuilder()
    addTitleView()
    showStyleChoices()
    return createDialog()
  }
}
