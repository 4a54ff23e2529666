/*
 * Lets the user pick one of six sort orders in a single-choice Material dialog. The current mode
 * is read from PREF_SORT_MODE in the default SharedPreferences. A tap stores the new mode under
 * that key, posts an empty fragment result under "SortByDialog" to the parent FragmentManager, and
 * dismisses the dialog.
 */
package app.periodically.util

import android.app.Dialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class SortByDialogFragment : AppCompatDialogFragment() {
    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var sharedPrefs: SharedPreferences
    /**
     * Holds the stored mode as read from preferences, or 0 when the key is unset.
     */
    private var sortMode = 0
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        loadSortMode()
        initBuilder()
        setDialogTitle()
        showSortOptions()
        return createDialog()
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun loadSortMode() {
        // sharedPrefs is kept in a field because onSortOptionSelected writes through it later.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        sortMode = sharedPrefs.getInt("PREF_SORT_MODE", 0)
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun setDialogTitle() {
        builder.setTitle(R.string.sort_by_infinitive)
    }

    private fun showSortOptions() {
        val options = arrayOf(
            getString(R.string.name_noun),
            getString(R.string.last_occurrence),
            getString(R.string.urgency_noun),
            getString(R.string.color_noun) + " + " + getString(R.string.name_noun),
            getString(R.string.color_noun) + " + " + getString(R.string.last_occurrence),
            getString(R.string.color_noun) + " + " + getString(R.string.urgency_noun)
        )
        // Stored sort modes 1 and 3 are listed in swapped positions
        val selectedIndex = when (sortMode) {
            // For example, stored mode 1 highlights row 3 (Color + Name), and any unknown mode
            // falls back to row 0.
            0 -> 0
            1 -> 3
            2 -> 2
            3 -> 1
            4 -> 4
            5 -> 5
            else -> 0
        }
        builder.setSingleChoiceItems(options, selectedIndex) { di: DialogInterface?, which: Int ->
            onSortOptionSelected(
                di,
                which
            )
        }
    }

    private fun onSortOptionSelected(di: DialogInterface?, which: Int) {
        // This is the inverse of the mapping above: tapping row 1 (Last occurrence) stores mode 3,
        // so reopening the dialog highlights row 1 again.
        val selectedSortMode = when (which) {
            0 -> 0
            1 -> 3
            2 -> 2
            3 -> 1
            4 -> 4
            5 -> 5
            else -> null
        }
        // A which outside 0 to 5 stores nothing, but the result is still posted and the dialog
        // still dismissed.
        selectedSortMode?.let {
            // apply writes to disk asynchronously, while the in-memory preferences update at once.
            sharedPrefs.edit().putInt("PREF_SORT_MODE", it).apply()
        }
        // The result Bundle is empty, so it signals only that a choice was made; the chosen mode
        // itself is kept in preferences.
        parentFragmentManager.setFragmentResult(RESULT, Bundle())
        dismiss()
    }

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    companion object {
        private const val RESULT = "SortByDialog"
    }
}
