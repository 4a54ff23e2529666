/*
 * Builds a confirm-or-cancel dialog asking whether to unarchive an event. A confirming tap posts
 * an empty Bundle under the key ArchiveOutConfirmationDialog to the parent fragment manager, which
 * is how the answer reaches whoever listens there; cancel only dismisses the dialog.
 */
package app.periodically.events2

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class UnarchiveConfirmationDialog : AppCompatDialogFragment() {
    companion object

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder

    private fun createDialog(): androidx.appcompat.app.AlertDialog {
        return builder.create()
    }

    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun onUnarchiveConfirmed() {
        parentFragmentManager.setFragmentResult("ArchiveOutConfirmationDialog", Bundle())
    }

    private fun setMessage() {
        builder.setMessage(R.string.unarchive_event_question)
    }

    private fun setCancelButton() {
        builder.setNegativeButton(android.R.string.cancel, null)
    }

    private fun setPositiveButton() {
        builder.setPositiveButton(R.string.unarchive_infinitive, DialogInterface.OnClickListener { _, _ -> onUnarchiveConfirmed() })
    }

    /**
     * These steps must run in this order: the builder needs the activity from captureActivity, and
     * the message and buttons need the builder before create is called.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        captureActivity()
        createBuilder()
        setMessage()
        setPositiveButton()
        setCancelButton()

        return createDialog()
    }
}
