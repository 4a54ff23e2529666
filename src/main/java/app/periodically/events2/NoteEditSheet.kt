/*
 * Provides a bottom sheet for editing the note stored for one event on one date. onCreateDialog
 * reads the arguments set by newInstance and restores the previously loaded note after recreation.
 * DialogFragment calls it before onViewCreated, which binds the views, shows the date title and
 * wires OK and the keyboard Done action to saveNote. On first creation, NoteForDateTask loads the
 * stored note into onNoteLoaded, which fills the field, focuses it and shows the keyboard with
 * resizing. Saving writes through UpdateHistoryNoteTask only when the trimmed text differs from
 * the loaded note. Dismissal puts the soft input mode back to pan and hidden.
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
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import app.periodically.util.AppUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class NoteEditSheet : BottomSheetDialogFragment(), NoteForDateTask.NoteForDateCallback {

    private var eventId: Int = 0
    private lateinit var dateYmd: String
    private lateinit var dateString: String
    private var calledFromDashboard: Boolean = false
    private lateinit var activityContext: FragmentActivity
    private lateinit var titleView: TextView
    private lateinit var okButton: Button
    private lateinit var noteEditText: EditText
    /**
     * Holds the note as last loaded, saved across recreation. saveNote compares against it to
     * decide whether anything needs writing.
     */
    private var originalNote: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        showTitle()
        setupListeners()
        // This relies on onCreateDialog having already set activityContext, eventId and dateYmd.
        loadNote(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        captureActivity()
        readArguments()
        restoreOriginalNote(savedInstanceState)
        return dialog
    }

    override fun onNoteLoaded(note: String?) {
        // The load can finish after the view is gone, so nothing is touched in that case.
        if (AppUtils.isViewDestroyed(this)) return
        originalNote = note
        showNote()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.note_edit_sheet, null)
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        resetSoftInputMode()
        super.onDismiss(dialogInterface)
    }

    private fun readArguments() {
        val args = requireArguments()

        eventId = args.getInt("EVENT_ID")
        // The !! operators throw if the arguments were not supplied; newInstance always puts all
        // four keys.
        dateYmd = args.getString("DATE_YMD")!!
        dateString = args.getString("DATE_STRING")!!
        calledFromDashboard = args.getBoolean("CALLED_FROM_DASHBOARD")
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun loadNote(savedInstanceState: Bundle?) {
        // Skipping the reload on recreation keeps onNoteLoaded from overwriting whatever is in the
        // field with the stored note.
        if (savedInstanceState != null) return

        val task = NoteForDateTask(activityContext, eventId, dateYmd, this)
        task.execute()
    }

    private fun restoreOriginalNote(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) return

        originalNote = savedInstanceState.getString("originalNote")
    }

    private fun bindViews(view: View) {
        titleView = view.findViewById(R.id.sheet_title)
        okButton = view.findViewById(R.id.sheet_button)
        noteEditText = view.findViewById(R.id.note_edit_text)
    }

    private fun setupListeners() {
        setupEditorActions()
        setupOkButton()
    }

    private fun setupEditorActions() {
        noteEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        // Done saves the note and consumes the action. Any other action returns false and gets the
        // default handling.
        noteEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveNote()
                true
            } else {
                false
            }
        }
    }

    private fun setupOkButton() {
        okButton.setText(android.R.string.ok)
        okButton.setOnClickListener { saveNote() }
    }

    private fun showTitle() {
        titleView.text = dateString
    }

    private fun showNote() {
        noteEditText.setText(originalNote)
        focusNoteField()
        setResizeSoftInputMode()
    }

    private fun focusNoteField() {
        noteEditText.requestFocus()
    }

    private fun setResizeSoftInputMode() {
        // The window resizes so the sheet stays above the keyboard, and the keyboard is shown.
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )
    }

    private fun saveNote() {
        val trimmed = trimmedNote()

        if (shouldDismissWithoutSaving(trimmed)) {
            dismiss()
            return
        }

        updateNote(trimmed)
        dismiss()
    }

    /**
     * If nothing was loaded and the field is blank, or the trimmed text equals the loaded note,
     * the sheet closes without writing. For example, a loaded "walk" with " walk " typed closes
     * without writing, while clearing "walk" writes an empty string.
     */
    private fun shouldDismissWithoutSaving(trimmed: String): Boolean {
        if (originalNote == null && trimmed.isEmpty()) return true
        return trimmed == originalNote
    }

    private fun trimmedNote(): String {
        return noteEditText.text.toString().trim()
    }

    private fun updateNote(trimmed: String) {
        val task = UpdateHistoryNoteTask(activityContext, eventId, dateYmd, trimmed, calledFromDashboard)
        task.execute()
    }

    private fun resetSoftInputMode() {
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
    }

    /**
     * The key here must match the one read in restoreOriginalNote.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("originalNote", originalNote)
    }

    companion object {
        fun newInstance(eventId: Int, dateYmd: String, dateString: String, calledFromDashboard: Boolean): NoteEditSheet {
            val noteEditSheet = NoteEditSheet()
            noteEditSheet.arguments = bundleOf(
                "EVENT_ID" to eventId,
                "DATE_YMD" to dateYmd,
                "DATE_STRING" to dateString,
                "CALLED_FROM_DASHBOARD" to calledFromDashboard
            )
            return noteEditSheet
        }
    }
}
