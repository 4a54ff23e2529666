/*
 * Shows a titled single-choice list of three feedback kinds plus a cancel button. Picking one
 * passes a type string to TechnicalDataReporter.generateReport and closes the dialog.
 * onCreateDialog runs its steps in a fixed order: the activity is captured first because the
 * builder needs it, the builder exists before the title, options and cancel button are added to
 * it, and create comes last.
 */
package app.periodically.util

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Dialog offering the user several feedback options (make suggestion, ask question,
 * report problem).
 */

class FeedbackDialog: AppCompatDialogFragment() {
    /**
     * Both lateinit fields are assigned only inside onCreateDialog. Using them before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var activityContext: FragmentActivity

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivityContext()
        initBuilder()
        setFeedbackTitle()
        setFeedbackOptions()
        setCancelButton()
        return buildDialog()
    }

    private fun buildDialog() = builder.create()

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun initActivityContext() {
        activityContext = requireActivity()
    }

    private fun setCancelButton() {
        builder.setNegativeButton(android.R.string.cancel, null)
    }

    /**
     * The report is started with the activity context before the dialog is dismissed.
     */
    private fun sendFeedback(type: String) {
        TechnicalDataReporter(activityContext).generateReport(type)
        dismiss()
    }

    private fun setFeedbackOptions() {
        val suggestion = getString(R.string.make_a_suggestion_infinitive)
        val question = getString(R.string.ask_a_question_infinitive)
        val problem = getString(R.string.report_a_problem_infinitive)
        val options = arrayOf(suggestion, question, problem)

        // The position maps 0, 1 and 2 to type strings in the same order as the options array. Any
        // other index falls back to "Suggestion".
        val optionSelectedListener =
            DialogInterface.OnClickListener { _, option ->
                when (option) {
                    0 -> sendFeedback("Suggestion")
                    1 -> sendFeedback("Question")
                    2 -> sendFeedback("Problem")
                    else -> sendFeedback("Suggestion")
                }
                dismiss()
            }
        // A checkedItem of -1 means nothing is preselected. A tap acts at once, so no confirm
        // button is needed.
        builder.setSingleChoiceItems(options, -1, optionSelectedListener)
    }

    private fun setFeedbackTitle() {
        builder.setTitle(R.string.kind_of_feedback_question)
    }
}
