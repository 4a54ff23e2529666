/*
 * Shows a warning dialog built from a custom layout, with a settings button and a cancel button.
 * onCreateDialog fixes the order: the host activity is resolved first because the builder and the
 * layout inflater need it. The view and buttons are then set on the builder before it creates the
 * dialog. Either button turns off the drive check preference, and only the settings button also
 * posts a fragment result so the parent can react.
 */
package app.periodically.events2

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DrivePermissionDialogFragment : AppCompatDialogFragment() {
    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    /**
     * Turn off the drive check preference.
     */
    private fun disableDrivePref() {
        PreferenceManager.getDefaultSharedPreferences(activityContext).edit()
                .putBoolean("PREF_DRIVE_CHECK_ENABLED", false).apply()
    }

    private fun resolveActivity() {
        activityContext = requireActivity()
    }

    private fun onCancelAction() {
        disableDrivePref()
    }

    /**
     * Turn off the drive check preference and report the result to the parent fragment manager.
     */
    private fun onSettingsAction() {
        disableDrivePref()
        // Listeners registered on the parent fragment manager under this key receive an empty
        // Bundle, so the key itself is the only information passed.
        parentFragmentManager.setFragmentResult("DrivePermissionWarningDialog", Bundle())
    }

    private fun setDialogView() {
        val view = activityContext.layoutInflater
                .inflate(R.layout.drive_permission_warning_dialog, null)
        builder.setView(view)
    }

    private fun setDialogButtons() {
        builder.setPositiveButton(R.string.settings) { di: DialogInterface, i: Int -> onSettingsAction() }
        // Dismissing with back or a tap outside does not run this listener, so the preference
        // stays on in that case.
        builder.setNegativeButton(android.R.string.cancel) { di: DialogInterface?, i: Int -> onCancelAction() }
    }

    /**
     * create new dialog
     *
     * @param savedInstanceState unused
     * @return new AlertDialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        resolveActivity()
        initBuilder()
        setDialogView()
        setDialogButtons()
        return createDialog()
    }

    companion object
}
