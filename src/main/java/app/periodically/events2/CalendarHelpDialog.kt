/*
 * Shows a scrollable help dialog with a single acknowledging button, and a bottom divider that is
 * visible only while more content lies below. onCreateDialog must run in order: the builder needs
 * the activity, and inflateContent assigns the scroll view and divider that the listeners later
 * read.
 */
package app.periodically.events2

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class CalendarHelpDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var dividerBottom: View

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun loadActivity() {
        activityContext = requireActivity()
    }

    private fun inflateContent() {
        val layoutInflater = activityContext.layoutInflater
        // No parent exists yet because the dialog attaches the view itself, so the lint warning
        // about a null root is suppressed.
        @SuppressLint("InflateParams")
        val inflatedView = layoutInflater.inflate(R.layout.calendar_help_dialog, null)

        nestedScrollView = inflatedView.findViewById(R.id.calendar_help_dialog_scrollview)
        dividerBottom = inflatedView.findViewById(R.id.calendar_help_dialog_divider_bottom)

        builder.setView(inflatedView)
    }

    private fun updateDividerVisibility() {
        // Direction 1 checks for room to scroll down; INVISIBLE rather than GONE keeps the
        // divider's space so the layout does not jump.
        dividerBottom.visibility = if (nestedScrollView.canScrollVertically(1)) View.VISIBLE else View.INVISIBLE
    }

    private fun setupButton() {
        builder.setPositiveButton(R.string.got_it, null)
    }

    private fun attachScrollListeners() {
        // The layout listener sets the divider once sizes are known, before any scroll has
        // happened.
        nestedScrollView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateDividerVisibility()
        }

        nestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            updateDividerVisibility()
        })
    }

    private fun setupListeners() {
        attachScrollListeners()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        loadActivity()

        createBuilder()

        inflateContent()

        setupListeners()

        setupButton()

        return createDialog()
    }
}
