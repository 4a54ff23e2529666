/*
 * Shows a dialog for picking a month and a year, switching between a main view with two outlined
 * buttons and either a scrolling month list or a three-column year grid that replaces it.
 * onCreateDialog reads the starting month, year and colour index from the arguments built by
 * newInstance, restores any pending selection, builds the view and returns the AlertDialog. Picks
 * in either list update selectedMonth or selectedYear through the listener callbacks and return to
 * the main view; only OK publishes the choice as a fragment result.
 */
package app.periodically.events2

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.periodically.R
import app.periodically.util.AppUtils
import com.google.android.material.button.MaterialButton
import androidx.core.os.bundleOf
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

class MonthYearPickerDialog : AppCompatDialogFragment(), MonthYearPickerAdapter2.YearSelectedListener, MonthYearPickerAdapter.OnMonthPickedListener {
    
    /**
     * Index into both theme colour arrays; picks the outline colour of the buttons and list items.
     */
    private var eventColorIndex = 0
    private var initialMonth = 0
    private var initialYear = 0
    private var strokeColor = 0
    private var textColor = 0
    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var mainLayout: View
    private lateinit var monthButton: MaterialButton
    private lateinit var monthNamesLong: Array<String>
    private lateinit var monthSelectorLayout: RecyclerView
    /**
     * 1-based month, which updateLabels and the month list scroll turn into a 0-based index by
     * subtracting 1.
     */
    private var selectedMonth = 0
    private var selectedYear = 0
    private lateinit var yearButton: MaterialButton
    private lateinit var yearSelectorLayout: RecyclerView

    companion object Factory {
        fun newInstance(month: Int, year: Int, eventColorIndex: Int): MonthYearPickerDialog {
            val monthYearPickerDialog = MonthYearPickerDialog()
            // The same MONTH and YEAR keys are used for the fragment result, so a caller can pass
            // a result straight back into a new instance.
            monthYearPickerDialog.arguments = bundleOf("MONTH" to month, "YEAR" to year, "EVENT_COLOR_INDEX" to eventColorIndex)
            return monthYearPickerDialog
        }
    }

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun readArguments() {
        val args = requireArguments()
        initialMonth = args.getInt("MONTH")
        initialYear = args.getInt("YEAR")
        eventColorIndex = args.getInt("EVENT_COLOR_INDEX")
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    /**
     * Looks up the positive button on the created dialog; does nothing if there is no dialog or
     * button.
     */
    private fun hideOkButton() {
        (dialog as AlertDialog?)?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.GONE
    }

    private fun setupState(savedInstanceState: Bundle?) {
        monthNamesLong = AppUtils.getMonthNames(activityContext)
        textColor = AppUtils.resolveAttributeData(activityContext, R.attr.colorOnBackground)
        if (AppUtils.isLightMode(activityContext)) {
            // Light mode takes its stroke colour from the light palette, and dark mode from the
            // dark one. eventColorIndex must be a valid index in both arrays.
            strokeColor = activityContext.resources.getIntArray(R.array.colors_theme_light)[eventColorIndex]
        } else {
            strokeColor = activityContext.resources.getIntArray(R.array.colors_theme_dark)[eventColorIndex]
        }
        // Arguments seed the selection only on first creation; after re-creation the pending
        // choice comes from onSaveInstanceState, though the dialog always reopens on the main
        // layout.
        if (savedInstanceState == null) {
            selectedMonth = initialMonth
            selectedYear = initialYear
            return
        }
        selectedMonth = savedInstanceState.getInt("selectedMonth")
        selectedYear = savedInstanceState.getInt("selectedYear")
    }

    private fun confirmSelection() {
        val returnedData = Bundle()
        returnedData.putInt("MONTH", selectedMonth)
        returnedData.putInt("YEAR", selectedYear)
        // Delivered to the listener registered on the parent fragment manager under the request
        // key "MonthYearPickerDialog".
        parentFragmentManager.setFragmentResult("MonthYearPickerDialog", returnedData)
    }

    private fun inflateView() {
        // Inflated with a null parent because setView hands the layout to the AlertDialog, which
        // supplies the container.
        val root = activityContext.layoutInflater.inflate(R.layout.month_year_picker_dialog, null)

        mainLayout = root.findViewById(R.id.year_month_picker_main_layout)
        monthButton = root.findViewById(R.id.year_month_picker_month_button)
        yearButton = root.findViewById(R.id.year_month_picker_year_button)
        monthSelectorLayout = root.findViewById(R.id.year_month_picker_month_selector)
        yearSelectorLayout = root.findViewById(R.id.year_month_picker_year_selector)
        builder.setView(root)
    }

    private fun updateLabels() {
        monthButton.text = monthNamesLong[selectedMonth - 1]
        yearButton.text = String.format(Locale.ENGLISH, "%d", selectedYear)
    }

    private fun setupOkButton() {
        // AlertDialog dismisses itself after this click, so the result is sent just before the
        // dialog closes.
        builder.setPositiveButton(android.R.string.ok) { _, _ -> confirmSelection() }
    }

    private fun setupButtons() {
        monthButton.strokeColor = ColorStateList.valueOf(strokeColor)
        yearButton.strokeColor = ColorStateList.valueOf(strokeColor)

        // OK is hidden while a list is open so the choice can only be confirmed from the main
        // view; picking an item shows it again.
        monthButton.setOnClickListener {
            hideOkButton()
            showMonthSelector()
            monthSelectorLayout.scrollToPosition(selectedMonth - 1)
        }

        // year list starts at 1900
        yearButton.setOnClickListener {
            hideOkButton()
            showYearSelector()
            // So year 1900 is position 0 and each later year one position further.
            yearSelectorLayout.scrollToPosition(selectedYear - 1900)
        }
    }

    private fun setupMonthSelector() {
        monthSelectorLayout.setHasFixedSize(true)
        // The adapters receive the current selection and stroke colour when created, so setupState
        // must have run first.
        monthSelectorLayout.setAdapter(MonthYearPickerAdapter(activityContext, selectedMonth, strokeColor, this))
        monthSelectorLayout.setLayoutManager(LinearLayoutManager(activityContext))
    }

    private fun setupViews() {
        setupButtons()
        setupMonthSelector()
        setupYearSelector()

        updateLabels()
        showMainLayout()
    }

    private fun setupYearSelector() {
        yearSelectorLayout.setHasFixedSize(true)
        yearSelectorLayout.setAdapter(MonthYearPickerAdapter2(activityContext, selectedYear, strokeColor, this))
        yearSelectorLayout.setLayoutManager(GridLayoutManager(activityContext, 3))
    }

    private fun showMainLayout() {
        mainLayout.visibility = View.VISIBLE
        monthSelectorLayout.visibility = View.GONE
        yearSelectorLayout.visibility = View.GONE
    }

    private fun showMonthSelector() {
        mainLayout.visibility = View.GONE
        monthSelectorLayout.visibility = View.VISIBLE
        yearSelectorLayout.visibility = View.GONE
    }

    private fun showOkButton() {
        (dialog as AlertDialog?)?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.VISIBLE
    }

    private fun showYearSelector() {
        mainLayout.visibility = View.GONE
        monthSelectorLayout.visibility = View.GONE
        yearSelectorLayout.visibility = View.VISIBLE
    }

    /**
     * Called by the year grid when a year is tapped; the label updates at once, but nothing is
     * published until OK.
     */
    override fun onYearSelected(year: Int) {
        selectedYear = year
        updateLabels()
        showOkButton()
        showMainLayout()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Order matters: setupState and createBuilder need activityContext, the builder must exist
        // before inflateView sets its view and setupOkButton adds the button, and the state must
        // be set before setupViews builds the adapters and labels.
        initActivity()
        readArguments()
        setupState(savedInstanceState)
        createBuilder()
        inflateView()
        setupViews()
        setupOkButton()

        return createDialog()
    }

    override fun onMonthPicked(month: Int) {
        selectedMonth = month
        updateLabels()
        showOkButton()
        showMainLayout()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("selectedMonth", selectedMonth)
        outState.putInt("selectedYear", selectedYear)
    }
}
