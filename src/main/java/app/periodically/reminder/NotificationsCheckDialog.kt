/*
 * Shows a dialog whose two buttons come from its own layout and reports the choice as a boolean
 * "ALLOW" under the request key "NotificationsCheckDialog" on the parent fragment manager.
 * onCreateDialog captures the activity, creates the builder, inflates the view and wires the
 * buttons in that order. Each button sends its result and then dismisses the dialog, and closing
 * the dialog any other way sends nothing.
 */
package app.periodically.reminder

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class NotificationsCheckDialog : AppCompatDialogFragment() {

  companion object {
  }

  private lateinit var activityContext: FragmentActivity
  private lateinit var dialogBuilder: MaterialAlertDialogBuilder
  private lateinit var allowButton: Button
  private lateinit var dontAllowButton: Button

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
   * inflateView must run before setupButtons, which uses the lateinit buttons it assigns.
   */
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    captureActivity()
    createBuilder()
    inflateView()
    setupButtons()
    return createDialog()
  }

  private fun inflateView() {
    val view = activityContext.layoutInflater.inflate(R.layout.notifications_check_dialog, null)
    view.run {
      allowButton = findViewById(R.id.ncd_allow_button)
      dontAllowButton = findViewById(R.id.ncd_dont_allow_button)
    }
    dialogBuilder.setView(view)
  }

  private fun sendResult(allow: Boolean) {
    Bundle().let {
      it.putBoolean("ALLOW", allow)
      parentFragmentManager.setFragmentResult("NotificationsCheckDialog", it)
    }
  }

  private fun setupButtons() {
    // The result is set before dismiss, so the parent gets it even though the dialog closes right
    // after.
    allowButton.setOnClickListener {
      sendResult(true)
      dismiss()
    }
    dontAllowButton.setOnClickListener {
      sendResult(false)
      dismiss()
    }
  }

}
