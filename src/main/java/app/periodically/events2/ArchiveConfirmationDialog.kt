/*
 * Asks the user to confirm archiving with a Material alert dialog. Confirming posts an empty
 * bundle under REQUEST_KEY to the parent fragment manager, so a listener learns only that the user
 * agreed; cancelling or dismissing posts nothing.
 */
package app.periodically.events2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ArchiveConfirmationDialog : AppCompatDialogFragment() {
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var activityContext: FragmentActivity

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun fetchActivity() {
        activityContext = requireActivity()
    }

    private fun sendArchiveResult() {
        // The bundle carries no data; the result arriving under REQUEST_KEY is itself the
        // confirmation.
        parentFragmentManager.setFragmentResult(REQUEST_KEY, Bundle())
    }

    private fun setMessage() {
        builder.setMessage(R.string.archive_event_question)
    }

    private fun setCancelButton() {
        builder.setNegativeButton(android.R.string.cancel, null)
    }

    private fun setConfirmButton() {
        builder.setPositiveButton(R.string.archive_infinitive) { _, _ ->
            sendArchiveResult()
        }
    }

    /**
     * Order matters: the builder needs the activity, and each setter writes to the lateinit
     * builder, which must already exist.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        fetchActivity()

        createBuilder()

        setMessage()

        setConfirmButton()

        setCancelButton()

        return createDialog()
    }

    companion object {
        const val REQUEST_KEY = "ArchiveInConfirmationDialog"
    }
}
