/*
 * Asks whether to delete the note of a given day and reports the answer to the parent fragment
 * manager. The buttons only set deleteNote; onDismiss then posts year, month, day and that flag
 * under REQUEST_KEY, so the listener gets a result whichever way the dialog closes, with false
 * unless delete was pressed.
 */
package app.periodically.events2

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import androidx.core.os.bundleOf
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DeleteNoteConfirmationDialog : AppCompatDialogFragment() {

    private lateinit var builder: MaterialAlertDialogBuilder

    private lateinit var activityContext: FragmentActivity

    /**
     * Zero until readArguments copies them from the arguments; they are sent back so the listener
     * knows which day's note is meant.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0

    /**
     * Stays false when the dialog closes by back press or outside touch, which count as keeping
     * the note.
     */
    private var deleteNote: Boolean = false


    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun readArguments() {
        val args = requireArguments()

        // A missing key reads as 0 rather than failing.
        year = args.getInt(BUNDLE_ARGS_YEAR)
        month = args.getInt(BUNDLE_ARGS_MONTH)
        day = args.getInt(BUNDLE_ARGS_DAY)
    }

    private fun fetchActivity() {
        activityContext = requireActivity()
    }


    private fun sendDeleteResult(deleteNote: Boolean) {
        val result = Bundle()
        result.putInt(BUNDLE_ARGS_YEAR, year)
        result.putInt(BUNDLE_ARGS_MONTH, month)
        result.putInt(BUNDLE_ARGS_DAY, day)
        result.putBoolean(BUNDLE_DELETE_NOTE, deleteNote)

        parentFragmentManager.setFragmentResult(REQUEST_KEY, result)
    }

    private fun setMessage() {
        // The two strings are joined with a blank line between them.
        builder.setMessage("${getString(R.string.note_warning)}\n\n${getString(R.string.delete_anyway)}")
    }

    private fun setCancelButton() {
        builder.setNegativeButton(android.R.string.cancel) { _, _ ->
            deleteNote = false
        }
    }

    private fun setDeleteButton() {
        builder.setPositiveButton(
            R.string.delete_infinitive
        ) { _, _ ->
            deleteNote = true
        }
    }

    /**
     * AlertDialog runs a button's listener before it dismisses, so the flag is already set when
     * this sends it.
     */
    override fun onDismiss(dialogInterface: DialogInterface) {
        sendDeleteResult(deleteNote)

        super.onDismiss(dialogInterface)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        fetchActivity()

        readArguments()

        createBuilder()

        setMessage()

        setDeleteButton()

        setCancelButton()

        return createDialog()
    }

    companion object {
        const val REQUEST_KEY = "DeleteNoteConfirmationDialog"

        const val BUNDLE_DELETE_NOTE = "DELETE_NOTE"

        const val BUNDLE_ARGS_YEAR = "YEAR"
        const val BUNDLE_ARGS_MONTH = "MONTH"
        const val BUNDLE_ARGS_DAY = "DAY"

        /**
         * Passes the date through arguments, which the fragment manager restores if the dialog is
         * recreated.
         */
        fun newInstance(
            year: Int,
            month: Int,
            day: Int
        ): DeleteNoteConfirmationDialog {
            val dialog = DeleteNoteConfirmationDialog()
            dialog.arguments =
                bundleOf(
                    BUNDLE_ARGS_YEAR to year,
                    BUNDLE_ARGS_MONTH to month,
                    BUNDLE_ARGS_DAY to day
                )
            return dialog
        }
    }
}
