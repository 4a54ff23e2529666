/*
 * Shows a dialog of fifteen color cards and hands the picked color back to the parent fragment
 * manager. onCreateDialog runs a fixed chain: it reads the current color and three integer arrays
 * from resources, creates a Material dialog builder, inflates and binds the layout, then paints
 * the cards, marks the current one and wires click and scroll listeners. Two index spaces meet
 * here: a card position from 0 to 14, and a stored color index. sortedColorsArray maps a position
 * to a stored index, and the two theme arrays map a stored index to a color int. A tap sends the
 * stored index under the key "ColorPickerDialog" and dismisses the dialog, while a top divider
 * tracks whether the list is scrolled.
 */
package app.periodically.events2

import android.os.Bundle
import android.app.Dialog
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.card.MaterialCardView
import app.periodically.R
import app.periodically.util.AppUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Built through newInstance so the current color travels in the arguments bundle. Every lateinit
 * field below is set during onCreateDialog, so no other method here may run before it, or it
 * throws UninitializedPropertyAccessException.
 */
class ColorPickerDialogFragment : AppCompatDialogFragment() {
    /**
     * A stored color index, not a card position; it is compared against the values of
     * sortedColorsArray, never against its positions.
     */
    private var colorIndex = 0
    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    /**
     * Indexed by stored color index, not by card position; applyCardColors reads this array or the
     * dark one depending on light or dark mode.
     */
    private lateinit var colorsArrayThemeLight: IntArray
    private lateinit var colorsArrayThemeDark: IntArray
    /**
     * Maps card position to stored color index. It needs at least 15 entries, each a valid index
     * into both theme arrays, or applyCardColors throws ArrayIndexOutOfBoundsException.
     */
    private lateinit var sortedColorsArray: IntArray

    // scrollview top divider
    private lateinit var nestedScrollView: NestedScrollView
    /**
     * Visible only while the scroll view is scrolled away from its top; updateDividerVisibility
     * sets it.
     */
    private lateinit var dividerTop: View

    // Views
    private lateinit var color00: MaterialCardView
    private lateinit var color01: MaterialCardView
    private lateinit var color02: MaterialCardView
    private lateinit var color03: MaterialCardView
    private lateinit var color04: MaterialCardView
    private lateinit var color05: MaterialCardView
    private lateinit var color06: MaterialCardView
    private lateinit var color07: MaterialCardView
    private lateinit var color08: MaterialCardView
    private lateinit var color09: MaterialCardView
    private lateinit var color10: MaterialCardView
    private lateinit var color11: MaterialCardView
    private lateinit var color12: MaterialCardView
    private lateinit var color13: MaterialCardView
    private lateinit var color14: MaterialCardView
    /**
     * Selection markers, one per card at the same position; updateSelectionIndicators shows at
     * most one of them.
     */
    private lateinit var selected00: View
    private lateinit var selected01: View
    private lateinit var selected02: View
    private lateinit var selected03: View
    private lateinit var selected04: View
    private lateinit var selected05: View
    private lateinit var selected06: View
    private lateinit var selected07: View
    private lateinit var selected08: View
    private lateinit var selected09: View
    private lateinit var selected10: View
    private lateinit var selected11: View
    private lateinit var selected12: View
    private lateinit var selected13: View
    private lateinit var selected14: View

    /**
     * The steps run in this order because each needs fields set by the one before: the builder
     * needs activityContext, and setupContent needs the views bound in attachContent. A new
     * builder and new views are created on every call.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initializeState()
        createBuilder()
        populateDialog()
        return buildDialog()
    }

    private fun initializeState() {
        activityContext = requireActivity()
        // getInt returns 0 when the key is absent, so a fragment created without newInstance
        // treats stored index 0 as the current color.
        colorIndex = requireArguments().getInt("COLOR_INDEX")
        colorsArrayThemeLight = resources.getIntArray(R.array.colors_theme_light)
        colorsArrayThemeDark = resources.getIntArray(R.array.colors_theme_dark)
        sortedColorsArray = resources.getIntArray(R.array.sorted_colors)
    }

    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun populateDialog() {
        attachContent(createDialogContentView())
        setupContent()
    }

    private fun buildDialog(): AlertDialog = builder.create()

    private fun createDialogContentView(): View {
        // With a null root, the layout params of the inflated root element are not applied; the
        // dialog supplies the container through setView.
        return activityContext.layoutInflater.inflate(R.layout.color_picker_dialog, null)
    }

    private fun attachContent(view: View) {
        // Views are bound before the builder takes the view, so setupContent can use the fields
        // straight after.
        bindViews(view)
        builder.setView(view)
    }

    private fun bindViews(view: View) {
        dividerTop = view.findViewById(R.id.divider_top)
        nestedScrollView = view.findViewById(R.id.color_scrollview)

        color00 = view.findViewById(R.id.color_00)
        color01 = view.findViewById(R.id.color_01)
        color02 = view.findViewById(R.id.color_02)
        color03 = view.findViewById(R.id.color_03)
        color04 = view.findViewById(R.id.color_04)
        color05 = view.findViewById(R.id.color_05)
        color06 = view.findViewById(R.id.color_06)
        color07 = view.findViewById(R.id.color_07)
        color08 = view.findViewById(R.id.color_08)
        color09 = view.findViewById(R.id.color_09)
        color10 = view.findViewById(R.id.color_10)
        color11 = view.findViewById(R.id.color_11)
        color12 = view.findViewById(R.id.color_12)
        color13 = view.findViewById(R.id.color_13)
        color14 = view.findViewById(R.id.color_14)
        selected00 = view.findViewById(R.id.selected_00)
        selected01 = view.findViewById(R.id.selected_01)
        selected02 = view.findViewById(R.id.selected_02)
        selected03 = view.findViewById(R.id.selected_03)
        selected04 = view.findViewById(R.id.selected_04)
        selected05 = view.findViewById(R.id.selected_05)
        selected06 = view.findViewById(R.id.selected_06)
        selected07 = view.findViewById(R.id.selected_07)
        selected08 = view.findViewById(R.id.selected_08)
        selected09 = view.findViewById(R.id.selected_09)
        selected10 = view.findViewById(R.id.selected_10)
        selected11 = view.findViewById(R.id.selected_11)
        selected12 = view.findViewById(R.id.selected_12)
        selected13 = view.findViewById(R.id.selected_13)
        selected14 = view.findViewById(R.id.selected_14)
    }

    /**
     * Runs only after bindViews. The scroll listeners are attached before the dialog's first
     * layout, so that first layout pass already sets the divider's starting state.
     */
    private fun setupContent() {
        setScrollListeners()
        applyCardColors()
        updateSelectionIndicators()
        setColorClickListeners()
    }

    private fun setColorClickListeners() {
        color00.setOnClickListener(this::selectColor00)
        color01.setOnClickListener(this::selectColor01)
        color02.setOnClickListener(this::selectColor02)
        color03.setOnClickListener(this::selectColor03)
        color04.setOnClickListener(this::selectColor04)
        color05.setOnClickListener(this::selectColor05)
        color06.setOnClickListener(this::selectColor06)
        color07.setOnClickListener(this::selectColor07)
        color08.setOnClickListener(this::selectColor08)
        color09.setOnClickListener(this::selectColor09)
        color10.setOnClickListener(this::selectColor10)
        color11.setOnClickListener(this::selectColor11)
        color12.setOnClickListener(this::selectColor12)
        color13.setOnClickListener(this::selectColor13)
        color14.setOnClickListener(this::selectColor14)
    }

    // Sends the picked color index as a fragment result, then closes the dialog
    private fun selectColor(position: Int) {
        // Sends the stored index, not the card position. For example, if sorted_colors begins 4,
        // 0, tapping the first card sends 4. This is the same kind of value newInstance takes, so
        // it can be passed straight back in. The listener must be registered on the same
        // FragmentManager under this key.
        parentFragmentManager.setFragmentResult(
            "ColorPickerDialog",
            bundleOf("COLOR_INDEX" to sortedColorsArray[position])
        )
        dismiss()
    }

    /**
     * These match the View.OnClickListener signature so they can be passed as method references;
     * each ignores the view and passes its fixed card position.
     */
    private fun selectColor00(view: View) = selectColor(0)
    private fun selectColor01(view: View) = selectColor(1)
    private fun selectColor02(view: View) = selectColor(2)
    private fun selectColor03(view: View) = selectColor(3)
    private fun selectColor04(view: View) = selectColor(4)
    private fun selectColor05(view: View) = selectColor(5)
    private fun selectColor06(view: View) = selectColor(6)
    private fun selectColor07(view: View) = selectColor(7)
    private fun selectColor08(view: View) = selectColor(8)
    private fun selectColor09(view: View) = selectColor(9)
    private fun selectColor10(view: View) = selectColor(10)
    private fun selectColor11(view: View) = selectColor(11)
    private fun selectColor12(view: View) = selectColor(12)
    private fun selectColor13(view: View) = selectColor(13)
    private fun selectColor14(view: View) = selectColor(14)

    private fun updateDividerVisibility() {
        // canScrollVertically(-1) is true once the content is scrolled down from its top.
        // INVISIBLE, unlike GONE, keeps the divider's space, so showing or hiding it does not
        // shift the list.
        dividerTop.visibility =
            if (nestedScrollView.canScrollVertically(-1)) View.VISIBLE else View.INVISIBLE
    }

    private fun updateSelectionIndicators() {
        // Turns the stored index back into a card position. With sorted_colors beginning 4, 0 and
        // colorIndex 4, this gives 0. A duplicate value matches its first position, and an absent
        // one gives -1, which hides every marker.
        val selectedIndex = sortedColorsArray.indexOf(colorIndex)

        selected00.visibility = if (selectedIndex == 0) View.VISIBLE else View.GONE
        selected01.visibility = if (selectedIndex == 1) View.VISIBLE else View.GONE
        selected02.visibility = if (selectedIndex == 2) View.VISIBLE else View.GONE
        selected03.visibility = if (selectedIndex == 3) View.VISIBLE else View.GONE
        selected04.visibility = if (selectedIndex == 4) View.VISIBLE else View.GONE
        selected05.visibility = if (selectedIndex == 5) View.VISIBLE else View.GONE
        selected06.visibility = if (selectedIndex == 6) View.VISIBLE else View.GONE
        selected07.visibility = if (selectedIndex == 7) View.VISIBLE else View.GONE
        selected08.visibility = if (selectedIndex == 8) View.VISIBLE else View.GONE
        selected09.visibility = if (selectedIndex == 9) View.VISIBLE else View.GONE
        selected10.visibility = if (selectedIndex == 10) View.VISIBLE else View.GONE
        selected11.visibility = if (selectedIndex == 11) View.VISIBLE else View.GONE
        selected12.visibility = if (selectedIndex == 12) View.VISIBLE else View.GONE
        selected13.visibility = if (selectedIndex == 13) View.VISIBLE else View.GONE
        selected14.visibility = if (selectedIndex == 14) View.VISIBLE else View.GONE
    }

    private fun applyCardColors() {
        // Each card gets the color for its stored index from the array that matches the current
        // mode, and the two branches differ only in which array they read. For example, a card at
        // position 0 whose sorted value is 4 gets colorsArrayThemeLight[4] in light mode.
        if (AppUtils.isLightMode(activityContext)) {
            color00.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[0]])
            color01.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[1]])
            color02.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[2]])
            color03.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[3]])
            color04.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[4]])
            color05.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[5]])
            color06.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[6]])
            color07.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[7]])
            color08.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[8]])
            color09.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[9]])
            color10.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[10]])
            color11.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[11]])
            color12.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[12]])
            color13.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[13]])
            color14.setCardBackgroundColor(colorsArrayThemeLight[sortedColorsArray[14]])

        } else {
            color00.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[0]])
            color01.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[1]])
            color02.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[2]])
            color03.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[3]])
            color04.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[4]])
            color05.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[5]])
            color06.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[6]])
            color07.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[7]])
            color08.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[8]])
            color09.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[9]])
            color10.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[10]])
            color11.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[11]])
            color12.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[12]])
            color13.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[13]])
            color14.setCardBackgroundColor(colorsArrayThemeDark[sortedColorsArray[14]])
        }
    }

    /**
     * Two triggers refresh the divider. Layout changes catch size or content changes that happen
     * without scrolling, including the first layout, and scroll changes catch the user moving the
     * list.
     */
    private fun setScrollListeners() {
        // Set listener for content size change
        nestedScrollView.addOnLayoutChangeListener { v, left, top, right, bottom,
                                                     oldLeft, oldTop, oldRight, oldBottom ->
            onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }

        // Set listener for when the user scrolls
        nestedScrollView.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY)
            }
        )
    }

    /**
     * Only the fact that the layout changed is used; none of the bounds are read.
     */
    private fun onLayoutChanged(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        updateDividerVisibility()
    }

    /**
     * The offsets are not read; the divider state is taken from the view itself.
     */
    private fun onScrollChanged(
        v: NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        updateDividerVisibility()
    }

    companion object {
        /**
         * Keeps the stored color index in the arguments bundle, which the framework restores when
         * it recreates the fragment, so onCreateDialog can read it again.
         */
        fun newInstance(colorIndex: Int): ColorPickerDialogFragment {
            return ColorPickerDialogFragment().apply {
                arguments = bundleOf("COLOR_INDEX" to colorIndex)
            }
        }
    }
}
