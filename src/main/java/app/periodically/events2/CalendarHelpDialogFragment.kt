/*
 * Builds a help dialog whose body is a scrolling layout with a bottom divider that shows only
 * while more content lies below. onCreateDialog runs the private steps in a fixed order: it
 * resolves the activity, makes a Material builder from it, inflates the layout and looks up its
 * views, attaches scroll listeners to those views, adds the button and creates the dialog.
 */
package app.periodically.events2

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class CalendarHelpDialogFragment : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var dividerBottom: View

    private fun resolveActivity() {
        activityContext = requireActivity()
    }

    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun inflateContent() {
        val view = activityContext.layoutInflater.inflate(
            R.layout.event_edit_help_dialog,
            null
        )

        nestedScrollView = view.findViewById(R.id.calendar_help_dialog_scrollview)
        // Both views must be found here before setupScrollListeners runs, because reading a
        // lateinit field that was never set throws.
        dividerBottom = view.findViewById(R.id.calendar_help_dialog_divider_bottom)

        builder.setView(view)
    }

    private fun setPositiveButton() {
        // With a null listener, the button only dismisses the dialog.
        builder.setPositiveButton(
            R.string.got_it,
            null
        )
    }

    private fun updateDividerVisibility() {
        // Direction 1 asks whether the view can still scroll toward the bottom; at the end of the
        // content, or when everything fits, the divider turns invisible but keeps its space.
        val canScrollDown = nestedScrollView.canScrollVertically(1)
        dividerBottom.visibility = if (canScrollDown) View.VISIBLE else View.INVISIBLE
    }

    private fun setupScrollListeners() {
        // The layout listener sets the divider for the first measured size and for any resize;
        // with only the scroll listener, the divider would stay unset until the user scrolls.
        nestedScrollView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateDividerVisibility()
        }

        nestedScrollView.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
                updateDividerVisibility()
            }
        )
    }

    private fun initListeners() {
        setupScrollListeners()
    }

    private fun buildDialog(): AlertDialog {
        return builder.create()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        resolveActivity()
        createBuilder()
        inflateContent()
        initListeners()
        setPositiveButton()
        return buildDialog()
    }
}
