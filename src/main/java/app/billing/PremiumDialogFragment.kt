/*
 * Shows a Material alert dialog that promotes the premium version, with an icon and message given
 * as resource ids and an upgrade button that opens PurchaseFragment. newInstance puts both ids in
 * the fragment arguments, so they are still there when the system recreates the fragment.
 * onCreateDialog runs the private steps in a fixed order: it captures the activity, reads the
 * arguments, creates the builder, inflates the layout into it, fills the views, wires the button
 * and builds the dialog.
 */
package app.billing

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.periodically.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class PremiumDialogFragment : AppCompatDialogFragment() {
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var activityContext: FragmentActivity
    private lateinit var titleView: TextView
    private lateinit var iconView: ImageView
    private lateinit var messageView: TextView
    private lateinit var buttonView: Button
    private var iconResource = 0
    private var messageResource = 0

    companion object {
        /**
         * The keys used here must match the ones readArguments reads.
         */
        fun newInstance(iconResource: Int, messageResource: Int): PremiumDialogFragment {
            val dialog = PremiumDialogFragment()
            val args = androidx.core.os.bundleOf(
                "ICON_RESOURCE" to iconResource,
                "MESSAGE_RESOURCE" to messageResource
            )
            dialog.arguments = args
            return dialog
        }
    }

    /**
     * The order matters. createBuilder needs activityContext, inflateView calls setView on the
     * builder, and bindContent and bindButton use the views and ids that the earlier steps set.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        captureActivity()
        readArguments()
        createBuilder()
        inflateView()
        bindContent()
        bindButton()
        return createDialog()
    }

    private fun createDialog(): AlertDialog = builder.create()

    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun readArguments() {
        // requireArguments throws if the fragment was not created through newInstance or otherwise
        // given arguments.
        val args = requireArguments()
        iconResource = args.getInt("ICON_RESOURCE")
        messageResource = args.getInt("MESSAGE_RESOURCE")
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun inflateView() {
        // The layout is inflated with no parent because the dialog becomes its container through
        // setView.
        val root = activityContext.layoutInflater.inflate(R.layout.feature_premium_dialog, null)
        titleView = root.findViewById(R.id.feature_premium_title)
        iconView = root.findViewById(R.id.feature_premium_icon)
        messageView = root.findViewById(R.id.feature_premium_message)
        buttonView = root.findViewById(R.id.feature_premium_button)
        builder.setView(root)
    }

    private fun bindContent() {
        titleView.setText(R.string.premium_version)
        iconView.setImageResource(iconResource)
        messageView.setText(messageResource)
    }

    private fun bindButton() {
        buttonView.setText(R.string.upgrade_to_premium_infinitive)
        buttonView.setOnClickListener(
            View.OnClickListener {
                // The purchase screen opens first and then dismiss() runs. The transaction is added to
                // the back stack, so back returns to the previous screen.
                openPurchaseFragment()
                dismiss()
            }
        )
    }

    private fun openPurchaseFragment() {
        val fragment = PurchaseFragment.newInstance(false)
        // The purchase screen replaces whatever is in content_frame and is tagged
        // "PurchaseFragment" so it can be found later by that tag.
        activityContext.supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_new_enter, R.anim.fragment_old_exit, R.animator.fragment_old_reenter, 0)
            .replace(R.id.content_frame, fragment, "PurchaseFragment")
            .addToBackStack(null)
            .commit()
    }
}
