/*
 * Shows a dialog listing event names with checkboxes and starts a CSV export of the checked
 * events. onCreateDialog runs a fixed sequence of setup steps that all write into the shared
 * builder, so the builder must exist before the title, list and buttons are added. The Select all
 * and Export buttons can only be reached once the dialog is shown, so onStart attaches the Select
 * all listener and sets Export's enabled state. Every checkbox change runs that state check again.
 * On Export, the checked list positions are mapped to event ids and handed to ExportCsvTask.
 */
package app.periodically.settings

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import androidx.core.os.bundleOf
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.periodically.events2.ExportCsvTask
import java.util.ArrayList

class EventExportDialog : AppCompatDialogFragment() {
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var activityContext: FragmentActivity
    /**
     * Parallel to eventNames: the event at list position i has id eventIds[i], so both lists must
     * share order and length.
     */
    private lateinit var eventIds: ArrayList<Int>
    private lateinit var eventNames: ArrayList<String>
    
    companion object {
        // The only place the argument keys are written; readArguments reads the same keys and
        // throws if either list is missing.
        fun newInstance(eventIds: ArrayList<Int>, eventNames: ArrayList<String>): EventExportDialog {
            val dialog = EventExportDialog()
            dialog.setArguments(
                bundleOf(
                    "EVENT_IDS" to eventIds,
                    "EVENT_NAMES" to eventNames
                )
            )
            return dialog
        }
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivityContext()
        readArguments()
        createBuilder()
        setupCustomTitle()
        setupEventList()
        setupSelectAllButton()
        setupExportButton()
        return createDialog()
    }

    /**
     * Buttons exist only after the dialog is shown, so they are wired here rather than in
     * onCreateDialog; the first state check disables Export because no item starts checked.
     */
    override fun onStart() {
        super.onStart()
        bindSelectAllButton()
        updatePositiveButtonState()
    }
    
    private fun initActivityContext() {
        activityContext = requireActivity()
    }
    
    private fun readArguments() {
        val arguments = requireArguments()
        eventIds = arguments.getIntegerArrayList("EVENT_IDS")!!
        eventNames = arguments.getStringArrayList("EVENT_NAMES")!!
    }
    
    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }
    
    private fun setupCustomTitle() {
        val inflater: LayoutInflater = activityContext.layoutInflater
        val view: View = inflater.inflate(R.layout.settings_custom_title, null)
        val titleTextView = view.findViewById<TextView>(R.id.settings_custom_title_text)
        titleTextView.setText(R.string.select_events_export_imperative)
        builder.setCustomTitle(view)
    }
    
    private fun setupEventList() {
        val items = eventNames.toTypedArray()
        // A null checked array starts every item unchecked.
        builder.setMultiChoiceItems(items, null) { dialog, which, isChecked ->
            onEventItemClick(dialog, which, isChecked)
        }
    }
    
    private fun onEventItemClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        updatePositiveButtonState()
    }
    
    private fun setupSelectAllButton() {
        // The listener is null here because a builder listener closes the dialog after the click;
        // bindSelectAllButton attaches one directly to the button instead, which keeps the dialog
        // open.
        builder.setNeutralButton(R.string.select_all_infinitive, null)
    }
    
    private fun setupExportButton() {
        builder.setPositiveButton(R.string.export_infinitive) { dialog, which ->
            onExportClick(dialog, which)
        }
    }
    
    private fun onExportClick(dialog: DialogInterface, which: Int) {
        exportSelectedEvents()
    }
    
    private fun exportSelectedEvents() {
        // Returns quietly if the dialog or its list is gone, and does nothing when no item is
        // checked.
        val dialog = this.dialog as AlertDialog? ?: return
        
        val listView = dialog.listView ?: return
        val checkedCount = countCheckedItems(listView)
        if (checkedCount == 0) return
        
        // All events selected: null means export everything
        val selectedIds = if (checkedCount == listView.adapter.count) {
            null
        } else {
            // For example, with 3 events and positions 0 and 2 checked, the task gets
            // [eventIds[0], eventIds[2]]; with all 3 checked it gets null instead.
            getSelectedEventIds(listView)
        }
        
        ExportCsvTask(activityContext, selectedIds).execute()
    }
    
    private fun countCheckedItems(listView: ListView): Int {
        var count = 0
        for (i in 0 until listView.adapter.count) {
            if (listView.isItemChecked(i)) count++
        }
        return count
    }
    
    /**
     * Walks every list position and keeps the id at the same index in eventIds, so the result
     * follows list order.
     */
    private fun getSelectedEventIds(listView: ListView): ArrayList<Int> {
        val selectedIds = ArrayList<Int>()
        for (i in 0 until listView.adapter.count) {
            if (listView.isItemChecked(i)) {
                selectedIds.add(eventIds[i])
            }
        }
        return selectedIds
    }
    
    private fun createDialog(): AlertDialog {
        return builder.create()
    }
    
    private fun bindSelectAllButton() {
        val dialog = this.dialog as AlertDialog? ?: return
        
        val selectAllButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL) ?: return
        val listView = dialog.listView ?: return
        // The count is read once; the item array is fixed when the dialog is built, so it still
        // holds for later clicks.
        val listItemCount = listView.adapter.count
        
        selectAllButton.setOnClickListener { selectAllItems(listItemCount, listView, this, it) }
    }
    
    private fun selectAllItems(listItemCount: Int, listView: ListView, exportDialog: EventExportDialog, view: android.view.View) {
        // Items checked through setItemChecked do not go through the item click path, so the
        // Export state is refreshed explicitly afterwards.
        for (i in 0 until listItemCount) {
            listView.setItemChecked(i, true)
        }
        exportDialog.updatePositiveButtonState()
    }
    
    /**
     * Enables Export only while at least one item is checked. Before the dialog is shown,
     * getButton yields null and the method returns without change.
     */
    private fun updatePositiveButtonState() {
        val dialog = this.dialog as AlertDialog? ?: return
        
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE) ?: return
        val listView = dialog.listView ?: return
        
        val checkedCount = countCheckedItems(listView)
        positiveButton.isEnabled = checkedCount != 0
    }
}
