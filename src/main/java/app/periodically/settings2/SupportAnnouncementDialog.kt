/*
 * Builds a one-time announcement dialog from an inflated layout. The layout has two message views
 * and its own OK button, which writes two preference flags and then closes the dialog.
 * onCreateDialog runs the helpers in a fixed order. The activity must be fetched first because the
 * builder and preferences use it, and the builder must exist before the view is attached to it.
 */
package app.periodically.settings2

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class SupportAnnouncementDialog : AppCompatDialogFragment()
{
  private lateinit var builder: MaterialAlertDialogBuilder
  private lateinit var activityContext: FragmentActivity
  private lateinit var messageView1: TextView
  private lateinit var messageView2: TextView
  private lateinit var buttonOk: Button

  private fun createDialog() = builder.create()
  private fun createBuilder() { builder = MaterialAlertDialogBuilder(activityContext) }
  private fun fetchActivity() { activityContext = requireActivity() }

  private fun markAnnouncementShown()
  {
    // Both flags are written in one edit and saved asynchronously by apply. They are set only from
    // the OK button, so closing the dialog any other way leaves them as they were.
    val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
    sharedPrefs.edit()
      .putBoolean("PREF_SHOW_SUPPORT_ANNOUNCEMENT", false)
      .putBoolean("PREF_SUPPORT_ANNOUNCEMENT_SHOWN", true)
      .apply()
  }

  private fun inflateViews()
  {
    val inflater = activityContext.layoutInflater
    // Inflating with a null parent ignores the layout root's own layout params, and the builder
    // then hosts the view as the dialog content.
    val supportAnnouncementView = inflater.inflate(R.layout.support_announcement_dialog, null)

    messageView1 = supportAnnouncementView.findViewById<TextView>(R.id.support_announcement_message_1)
    messageView2 = supportAnnouncementView.findViewById<TextView>(R.id.support_announcement_message_2)
    buttonOk = supportAnnouncementView.findViewById<Button>(R.id.support_announcement_button_ok)

    builder.setView(supportAnnouncementView)
  }

  private fun setMessages()
  {
    // The first string resource is a format pattern whose placeholder receives the app name.
    messageView1.text = String.format(getString(R.string.support_announcement_1), getString(R.string.app_name))
    messageView2.text = getString(R.string.support_announcement_2)
  }

  private fun bindButton()
  {
    buttonOk.setOnClickListener {
      markAnnouncementShown()
      dismiss()
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
  {
    fetchActivity()
    createBuilder()
    inflateViews()
    setMessages()
    bindButton()
    return createDialog()
  }
}
