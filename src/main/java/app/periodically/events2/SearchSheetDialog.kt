/*
 * Bottom sheet holding one search field whose trimmed text is posted to the parent fragment
 * manager under the request key passed to newInstance. onCreateDialog reads the arguments,
 * onViewCreated binds the views, focuses the field and asks for a visible keyboard with resize
 * mode, and onDismiss switches the window back to a hidden keyboard and pan mode. The keyboard
 * search action and the OK button both submit, and blank input just closes the sheet.
 */
package app.periodically.events2

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SearchSheetDialog : BottomSheetDialogFragment() {
    private lateinit var sheetTitleView: TextView
    private lateinit var searchEditText: EditText
    private lateinit var okButton: Button
    private lateinit var activityContext: FragmentActivity

    /**
     * Chosen by the caller, so the listener waits under whatever key it supplied.
     */
    private lateinit var requestKey: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.event_search_sheet, null)
    }

    private fun readArguments() {
        val args = requireArguments()

        // Throws if the dialog was created without newInstance, since the key is then missing.
        requestKey = args.getString(BUNDLE_REQUEST_KEY)!!
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        fetchActivity()

        readArguments()

        return dialog
    }

    private fun fetchActivity() {
        activityContext = requireActivity()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)

        setSheetTitle()

        setupViews()

        focusSearchField()

        // ALWAYS_VISIBLE raises the keyboard for the focused field, and ADJUST_RESIZE shrinks the
        // window so the sheet stays above it.
        setSoftInputResize()
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        // Resets the mode while the dialog window still exists, before super dismisses it.
        setSoftInputPan()

        super.onDismiss(dialogInterface)
    }


    private fun bindViews(view: View) {
        sheetTitleView = view.findViewById(R.id.sheet_title)
        searchEditText = view.findViewById(R.id.search)
        okButton = view.findViewById(R.id.ok_button)
    }

    private fun setSoftInputResize() {
        val window = dialog?.window

        window?.run {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    private fun setSoftInputPan() {
        val window = dialog?.window

        window?.run {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
    }

    private fun submitSearch() {
        // Trimming means whitespace-only input such as "   " becomes empty and posts nothing.
        val search = searchEditText.text.toString().trim()

        if (search == "") {
            dismiss()
            return
        }

        val result = Bundle()
        result.putString(BUNDLE_SEARCH, search)
        // The result is posted first, then the sheet closes.
        parentFragmentManager.setFragmentResult(requestKey, result)

        dismiss()
    }


    private fun focusSearchField() {
        searchEditText.requestFocus()
    }

    private fun setSheetTitle() {
        sheetTitleView.setText(R.string.search_infinitive)
    }

    private fun setupSearchAction() {
        // Makes the keyboard show a search key, whose action the listener below handles.
        searchEditText.imeOptions = EditorInfo.IME_ACTION_SEARCH

        searchEditText.setOnEditorActionListener { _, actionId, _ ->
            when(actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    submitSearch()
                    true
                }
                else -> {
                    // Other actions return false so the system handles them as usual.
                    false
                }
            }
        }
    }

    private fun setupOkButton() {
        okButton.setText(android.R.string.ok)

        okButton.setOnClickListener {
            submitSearch()
        }
    }

    private fun setupViews() {
        setupSearchAction()

        setupOkButton()
    }

    companion object {
        /**
         * Private: only newInstance writes this key.
         */
        private const val BUNDLE_REQUEST_KEY = "requestKey"

        const val BUNDLE_SEARCH = "SEARCH"

        fun newInstance(requestKey: String): SearchSheetDialog {
            val dialog = SearchSheetDialog()

            dialog.arguments =
                androidx.core.os.bundleOf(
                    BUNDLE_REQUEST_KEY to requestKey
                )

            return dialog
        }
    }
}
