/*
 * Shows the correlations help dialog, whose text and button depend on premium status.
 * onCreateDialog runs its steps in a fixed order: the activity first, since the formatter, builder
 * and inflater all use it, then the builder before the view is set on it, and content only after
 * the views are bound. Premium users see the info text with the time of the last calculation, read
 * from the same preference key the calculator writes, plus a button that posts a fragment result.
 * Others see a premium notice and a plain dismiss button. A bottom divider shows whether more text
 * lies below.
 */
package app.periodically.correlations

import android.app.Dialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import app.periodically.R

import app.billing.BillingManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import app.periodically.util.AppUtils.formatDateTime
import app.periodically.util.AppUtils.getPrimaryLocale
import app.periodically.util.AppUtils.parseDateTime

import java.time.format.DateTimeFormatter
import java.util.Locale

class CorrelationsHelpDialog : AppCompatDialogFragment() {
    private lateinit var correlationsView: TextView
    private lateinit var activityContext: FragmentActivity
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var dividerBottom: View
    private lateinit var formatterDisplay: DateTimeFormatter
    private lateinit var builder: MaterialAlertDialogBuilder

    override fun onCreateDialog(
        savedInstanceState: Bundle?
    ): Dialog {
        obtainActivity()
        initFormatter()
        createBuilder()
        inflateHelpView()
        setupContent()
        setupButtons()
        return createDialog()
    }

    private fun obtainActivity() {
        activityContext = requireActivity()
    }

    private fun initFormatter() {
        val locale: Locale = getPrimaryLocale(activityContext)

        // getBestDateTimePattern reorders the skeleton's fields into the locale's usual layout,
        // while the branch picks the hour style from the device 12/24-hour setting.
        formatterDisplay = if (DateFormat.is24HourFormat(activityContext)) {
            val pattern = "MMM d, yyyy, H:mm"
            val bestPatternDisplay = DateFormat.getBestDateTimePattern(locale, pattern)
            DateTimeFormatter.ofPattern(bestPatternDisplay, locale)
        } else {
            val pattern = "MMM d, yyyy, h:mm a"
            val bestPatternDisplay = DateFormat.getBestDateTimePattern(locale, pattern)
            DateTimeFormatter.ofPattern(bestPatternDisplay, locale)
        }
    }

    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun inflateHelpView() {
        // Inflated with no parent because the dialog that will hold it is only built later from
        // the builder.
        val helpView = activityContext.layoutInflater.inflate(R.layout.correlations_help_dialog, null)
        nestedScrollView = helpView.findViewById(R.id.correlations_help_dialog_scrollview)
        correlationsView = helpView.findViewById(R.id.correlations_help_dialog_text)
        dividerBottom = helpView.findViewById(R.id.correlations_help_dialog_divider_bottom)
        builder.setView(helpView)
    }

    private fun setupContent() {
        attachScrollListeners()
        updateResultText()
    }

    private fun attachScrollListeners() {
        // Layout changes also re-run the check, so the divider is correct on first display before
        // any scrolling happens.
        nestedScrollView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateDividerVisibility()
        }

        nestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            updateDividerVisibility()
        })
    }

    private fun updateResultText() {
        correlationsView.text = if (BillingManager.isPremium(activityContext)) {
            buildResultText()
        } else {
            buildPremiumInfoText()
        }
    }

    private fun updateDividerVisibility() {
        // canScrollVertically(1) is true while content remains below the visible area; INVISIBLE
        // keeps the divider's space so the layout does not shift.
        val canScroll = nestedScrollView.canScrollVertically(1)
        dividerBottom.visibility = if (canScroll) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    private fun buildResultText(): String {
        val result = StringBuilder()

        result.append(getString(R.string.correlations_info))
        result.append("\n\n")
        result.append(getString(R.string.last_calculation))
        result.append(": ")

        // A missing preference, an unparseable value and a failed format all end the same way: the
        // dashes string after the "last calculation" prefix.
        val rawDate = PreferenceManager.getDefaultSharedPreferences(activityContext).getString(
            "PREF_CORRELATION_LAST",
            null
        )
        if (rawDate == null) {
            return result.append(getString(R.string.dashes)).toString()
        }

        val parsedDate = parseDateTime(rawDate)
        if (parsedDate == null) {
            return result.append(getString(R.string.dashes)).toString()
        }

        val formattedDate = formatDateTime(parsedDate, formatterDisplay)
        if (formattedDate == null) {
            return result.append(getString(R.string.dashes)).toString()
        }

        return result.append(formattedDate).toString()
    }

    private fun buildPremiumInfoText(): String {
        return getString(R.string.correlations_info) + "\n\n(" +
                getString(R.string.premium_version) + ")"
    }

    private fun setupButtons() {
        if (!BillingManager.isPremium(activityContext)) {
            // A null listener still dismisses the dialog on click, as AlertDialog buttons do by
            // default.
            builder.setPositiveButton(R.string.got_it, null)
            return
        }

        builder.setPositiveButton(R.string.recalculate_now_infinitive) { _, _ ->
            requestRecalculation()
        }
    }

    private fun requestRecalculation() {
        // The bundle is empty and only the key carries the request; what happens depends on the
        // listener registered for that key on the parent fragment manager.
        val fragmentManager = parentFragmentManager
        val bundle = Bundle()
        fragmentManager.setFragmentResult("CorrelationHelpDialog", bundle)
    }

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    companion object
}
