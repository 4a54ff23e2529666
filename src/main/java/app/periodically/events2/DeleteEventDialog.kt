/*
 * Asks the user to confirm deleting an event and reports a confirmed choice back through the
 * fragment manager, without deleting anything itself. onCreateDialog runs the steps in order:
 * capture the hosting activity, build a Material builder on it, add the message and both buttons,
 * then create the dialog.
 */
package app.periodically.events2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DeleteEventDialog : AppCompatDialogFragment() {
    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder

    private fun createDialog(): AlertDialog =
        builder.create()

    /**
     * Needs activityContext, so captureActivity must run first; reading the lateinit field before
     * then throws.
     */
    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    // The caller listens for this result key to perform the deletion
    private fun notifyDeleteConfirmed() {
        // The Bundle is empty; delivery of the key is the whole signal.
        parentFragmentManager.setFragmentResult("DeleteEventConfirmationDialog", Bundle())
    }

    private fun setMessage() {
        builder.setMessage(R.string.delete_event_question)
    }

    private fun setCancelButton() {
        // A null listener still lets the button dismiss the dialog, and no result is sent.
        builder.setNegativeButton(
            android.R.string.cancel,
            null
        )
    }

    private fun setDeleteButton() {
        builder.setPositiveButton(R.string.delete_infinitive) { _, _ ->
            notifyDeleteConfirmed()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        captureActivity()
        initBuilder()
        setMessage()
        setDeleteButton()
        setCancelButton()
        return createDialog()
    }

    companion object
}
