/*
 * Shows a dialog whose scrollable body receives text computed by CorrelationsTask. onCreateDialog
 * runs a fixed sequence: take the activity, create the builder, inflate and attach the layout,
 * hook the divider listeners, add the OK button, start the task, then create the dialog. The
 * builder must exist before inflateContent calls setView. The views must be bound before the task
 * can call onCorrelationsFound. A bottom divider is visible only while the scroll view still has
 * content below the visible area, and it is rechecked whenever the layout or the scroll position
 * changes.
 */
package app.periodically.events2

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class CorrelationsDialog : AppCompatDialogFragment(), CorrelationsTask.CorrelationsListener {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var messageView: TextView
    private lateinit var dividerBottom: View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        captureActivity()
        createBuilder()
        inflateContent()
        attachScrollListeners()
        addOkButton()
        // The task starts before the dialog is created, which is fine because messageView is
        // already bound when the callback arrives.
        startLoadMessage()
        return buildDialog()
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun inflateContent() {
        val inflater = activityContext.layoutInflater
        val view = inflater.inflate(R.layout.correlations_dialog, null)
        nestedScrollView = view.findViewById(R.id.correlations_dialog_scrollview)
        messageView = view.findViewById(R.id.correlations_dialog_message)
        dividerBottom = view.findViewById(R.id.correlations_dialog_divider_bottom)
        builder.setView(view)
    }

    private fun attachScrollListeners() {
        setupScrollListeners()
    }

    private fun setupScrollListeners() {
        // Setting the message changes the content height and triggers a layout pass, so this
        // listener re-evaluates the divider once the text arrives.
        nestedScrollView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateDividerVisibility()
        }
        // This covers scrolling by the user, for example hiding the divider once the last line
        // comes into view.
        nestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            updateDividerVisibility()
        })
    }

    private fun updateDividerVisibility() {
        // A positive direction checks whether the content can still scroll down
        val canScrollDown = nestedScrollView.canScrollVertically(1)
        dividerBottom.visibility = if (canScrollDown) View.VISIBLE else View.INVISIBLE
    }

    private fun addOkButton() {
        // With a null listener, the button only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null)
    }

    private fun startLoadMessage() {
        val task = CorrelationsTask(activityContext, this)
        task.execute()
    }

    override fun onCorrelationsFound(message: String) {
        messageView.text = message
    }

    private fun buildDialog(): AlertDialog {
        return builder.create()
    }
}
