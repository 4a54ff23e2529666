/*
 * Shows a single-choice list of backup file names and reports the tapped position to the parent
 * fragment manager. The names arrive as arguments from newInstance and are read back in
 * onCreateDialog before the builder is filled. There is no confirm button: a tap posts the result
 * and closes the dialog at once.
 */
package app.periodically.settings

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import androidx.core.os.bundleOf
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.ArrayList

class RestoreBackupDialog : AppCompatDialogFragment() {
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var activityContext: FragmentActivity
    private lateinit var fileNames: ArrayList<CharSequence>
    
    companion object {
        fun newInstance(fileNames: ArrayList<CharSequence>): RestoreBackupDialog {
            val dialog = RestoreBackupDialog()
            dialog.setArguments(bundleOf("FILE_NAMES" to fileNames))
            return dialog
        }
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivityContext()
        readArguments()
        createBuilder()
        setupTitle()
        setupFileList()
        return createDialog()
    }
    
    private fun initActivityContext() {
        activityContext = requireActivity()
    }
    
    private fun readArguments() {
        val arguments = requireArguments()
        fileNames = arguments.getCharSequenceArrayList("FILE_NAMES")!!
    }
    
    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }
    
    private fun setupTitle() {
        builder.setTitle(R.string.restore_backup_infinitive)
    }
    
    private fun setupFileList() {
        val items = fileNames.toTypedArray()
        // -1 starts the list with no item selected.
        builder.setSingleChoiceItems(items, -1) { dialog, which ->
            onRestoreClick(dialog, which)
        }
    }
    
    private fun onRestoreClick(dialog: DialogInterface, which: Int) {
        // The listener registered under this key on the parent fragment manager gets the index
        // into fileNames, in the order passed to newInstance, not the name itself.
        parentFragmentManager.setFragmentResult("SettingsRestoreAutoBackupDialog", bundleOf("SELECTED_INDEX" to which))
        dismiss()
    }
    
    private fun createDialog(): AlertDialog {
        return builder.create()
    }
}
