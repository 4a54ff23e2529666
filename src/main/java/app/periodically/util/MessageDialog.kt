/*
 * Shows a dialog with a title, a message and one positive button, all taken from fragment
 * arguments. newInstance stores the three strings in a Bundle, and onCreateDialog reads them back,
 * so the text survives fragment recreation. readArguments must run before the builder setters, and
 * requireArguments throws if the fragment was created without arguments.
 */
package app.periodically.util

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A dialog that displays a message
 */

class MessageDialog : AppCompatDialogFragment() {
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var activityContext: FragmentActivity
    /**
     * Filled by readArguments. Each is null when its key is absent or was stored as null.
     */
    private var title: String? = null
    private var message: String? = null
    private var positiveButton: String? = null

    private fun buildDialog() = builder.create()

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun readArguments() {
        val bundle = requireArguments()
        title = bundle.getString("TITLE")
        message = bundle.getString("MESSAGE")
        positiveButton = bundle.getString("POSITIVE_BUTTON")
    }

    private fun initActivityContext() {
        activityContext = requireActivity()
    }

    private fun setMessage() {
        builder.setMessage(message)
    }

    private fun setPositiveButton() {
        // A null listener means the button only dismisses the dialog.
        builder.setPositiveButton(positiveButton, null)
    }

    private fun setTitle() {
        builder.setTitle(title)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivityContext()
        readArguments()
        initBuilder()
        setTitle()
        setMessage()
        setPositiveButton()
        return buildDialog()
    }

    companion object {
        /**
         * Any of the three strings may be null; bundleOf stores the null under its key.
         */
        fun newInstance(title: String?, message: String?, positiveButton: String?): MessageDialog {
            return MessageDialog().apply {
                arguments = bundleOf(
                    "TITLE" to title,
                    "MESSAGE" to message,
                    "POSITIVE_BUTTON" to positiveButton,
                )
            }
        }
    }
}
