/*
 * Shows a Material alert dialog with an optional title, up to two message lines and an OK button.
 * newInstance stores string resource ids in the fragment arguments. When the dialog is created,
 * those ids are resolved to strings and kept in the title and line fields. They are then fed to a
 * MaterialAlertDialogBuilder, which produces the returned AlertDialog.
 */
package app.periodically.util

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MessageDialogFragment : AppCompatDialogFragment() {
    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private var title: String? = null
    private var line1: String? = null
    private var line2: String? = null
    /**
     * The steps run in this order because initBuilder needs activityContext, and the title and
     * message setters need readArguments to have filled the fields; touching builder earlier would
     * throw on the uninitialised lateinit.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        readArguments()
        initBuilder()
        setDialogTitle()
        setMessageText()
        setPositiveButton()
        return createDialog()
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun readArguments() {
        // requireArguments throws if no Bundle was set. A Bundle without TYPE reads as 0, because
        // getInt defaults to 0, so it takes the resource-id branch.
        val arguments = requireArguments()
        // Type 0 carries string resource ids, anything else carries plain strings
        if (arguments.getInt("TYPE") == 0) {
            val titleResource = arguments.getInt("TITLE_RESOURCE")
            val line1Res = arguments.getInt("LINE1_RESOURCE")
            val line2Res = arguments.getInt("LINE2_RESOURCE")
            // A resource id of 0 marks a part as absent. For example, ids (t, 0, 0) set only the
            // title and leave line1 and line2 null.
            title = if (titleResource == 0) null else getString(titleResource)
            line1 = if (line1Res == 0) null else getString(line1Res)
            line2 = if (line2Res == 0) null else getString(line2Res)
        } else {
            title = arguments.getString("TITLE_STRING")
            line1 = arguments.getString("LINE1_STRING")
            line2 = arguments.getString("LINE2_STRING")
        }
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun setDialogTitle() {
        builder.setTitle(title)
    }

    private fun setMessageText() {
        // Only non-null lines are used. A single line becomes the whole message, two lines are
        // joined by a blank line as "A\n\nB", and with neither line the dialog has no message.
        if (line1 != null && line2 == null) {
            builder.setMessage(line1)
        }
        if (line1 == null && line2 != null) {
            builder.setMessage(line2)
        }
        if (line1 != null && line2 != null) {
            builder.setMessage(line1 + "\n\n" + line2)
        }
    }

    private fun setPositiveButton() {
        // With a null listener, the button does nothing beyond the dialog's default dismiss.
        builder.setPositiveButton(android.R.string.ok, null)
    }

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    companion object {
        fun newInstance(
            title: Int,
            line1: Int,
            line2: Int,
        ): MessageDialogFragment {
            val fragment = MessageDialogFragment()
            val arguments = bundleOf(
                "TYPE" to 0,
                "TITLE_RESOURCE" to title,
                "LINE1_RESOURCE" to line1,
                "LINE2_RESOURCE" to line2
            )
            fragment.arguments = arguments
            return fragment
        }
    }
}
