// A plain stand-in for the earlier version's ad-consent dialog: the ad-consent service is not
// rebuilt, so the row of SettingsMainFragment opens this dialog and its button closes it.
package app.periodically.settings

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialogFragment
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AdsConsentDialog : AppCompatDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireActivity()).setTitle(R.string.ads_consent)
            .setPositiveButton(android.R.string.ok, null).create()
}
