package app.periodically.events2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import f6.b_2

class ArchiveConfirmationDialog : AppCompatDialogFragment() {
    private lateinit var builder: b_2
    private lateinit var activityContext: FragmentActivity

    private fun createDialog(): AlertDialog {
        return builder.a()
    }

    private fun createBuilder() {
        builder = b_2(activityContext)
    }

    private fun fetchActivity() {
        activityContext = requireActivity()
    }

    /**
     * The result carries no data, so receiving REQUEST_KEY alone means archiving was confirmed.
     * Cancel and other dismissals send nothing.
     */
    private fun sendArchiveResult() {
        parentFragmentManager.setFragmentResult(REQUEST_KEY, Bundle())
    }

    private fun setMessage() {
        builder.z(R.string.archive_event_question)
    }

    private fun setCancelButton() {
        builder.C(android.R.string.cancel, null)
    }

    private fun setConfirmButton() {
        builder.G(R.string.archive_infinitive) { _, _ ->
            sendArchiveResult()
        }
    }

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
