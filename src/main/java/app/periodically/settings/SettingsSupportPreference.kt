/*
 * Renders a settings row with three support cards, install, rate and upgrade, filling their texts
 * from string resources and showing a done icon or an open circle for the rate and upgrade cards.
 * Card clicks go to a SupportListener that the hosting fragment supplies through setFragment, and
 * refresh re-binds the row so the icons pick up a changed rating flag or premium status.
 */
package app.periodically.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceViewHolder
import app.billing.BillingManager
import app.periodically.R

class SettingsSupportPreference : Preference {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    fun setFragment(fragment: Fragment) {
        // The fragment must implement SupportListener; otherwise this cast throws
        // ClassCastException.
        listener = fragment as SupportListener
    }

    fun refresh() {
        // notifyChanged makes the list bind this row again, which rereads PREF_RATE_APP and
        // premium status.
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val header = holder.itemView.findViewById<TextView>(R.id.support_header)
        val installTitle = holder.itemView.findViewById<TextView>(R.id.support_install_title)
        val installMessage = holder.itemView.findViewById<TextView>(R.id.support_install_message)
        val rateTitle = holder.itemView.findViewById<TextView>(R.id.support_rate_title)
        val rateMessage = holder.itemView.findViewById<TextView>(R.id.support_rate_message)
        val upgradeTitle = holder.itemView.findViewById<TextView>(R.id.support_upgrade_title)
        val upgradeMessage = holder.itemView.findViewById<TextView>(R.id.support_upgrade_message)

        // set text
        val quote = context.getString(R.string.left_double_quotation_mark)
        val headerText = context.getString(R.string.support_header)
        // The header reads left quote, space, support_header with the app name filled in, space,
        // right quote.
        header.text = "$quote ${String.format(headerText, context.getString(R.string.app_name))} ${context.getString(R.string.right_double_quotation_mark)}"

        installTitle.text = String.format(context.getString(R.string.install_app_imperative), context.getString(R.string.app_name))
        installMessage.text = context.getString(R.string.install_app_message)

        rateTitle.text = context.getString(R.string.rate_app_imperative)
        rateMessage.text = String.format(context.getString(R.string.rate_app_message), context.getString(R.string.app_name))

        upgradeTitle.text = context.getString(R.string.upgrade_to_premium_infinitive)
        upgradeMessage.text = context.getString(R.string.upgrade_premium_message)

        // Bind "done" icons
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val rateDone = holder.itemView.findViewById<ImageView>(R.id.support_rate_done)
        val upgradeDone = holder.itemView.findViewById<ImageView>(R.id.support_upgrade_done)

        // PREF_RATE_APP defaults to false, so the rate card shows the open circle until the flag
        // is set.
        if (preferences.getBoolean("PREF_RATE_APP", false)) {
            rateDone.setImageResource(R.drawable.arcade_done)
        } else {
            rateDone.setImageResource(R.drawable.arcade_circle)
        }

        // Premium status is read on every bind, so refresh is enough to flip this icon after a
        // purchase.
        if (BillingManager.isPremium(context)) {
            upgradeDone.setImageResource(R.drawable.arcade_done)
        } else {
            upgradeDone.setImageResource(R.drawable.arcade_circle)
        }

        bindCardClicks(holder)
    }

    private fun bindCardClicks(holder: PreferenceViewHolder) {
        val installCard = holder.itemView.findViewById<android.view.View>(R.id.support_install_card)
        val rateCard = holder.itemView.findViewById<android.view.View>(R.id.support_rate_card)
        val upgradeCard = holder.itemView.findViewById<android.view.View>(R.id.support_upgrade_card)

        // A recycled view may already carry a listener, so one is set only when none exists; each
        // lambda reads listener at click time, so a later setFragment still takes effect and a
        // click before it does nothing.
        if (!installCard.hasOnClickListeners()) {
            installCard.setOnClickListener { listener?.onInstallClick() }
        }
        if (!rateCard.hasOnClickListeners()) {
            rateCard.setOnClickListener { listener?.onRateClick() }
        }
        if (!upgradeCard.hasOnClickListeners()) {
            upgradeCard.setOnClickListener { listener?.onUpgradeClick() }
        }
    }

    interface SupportListener {
        fun onInstallClick()
        fun onRateClick()
        fun onUpgradeClick()
    }

    /**
     * Stays null until setFragment runs, and clicks are ignored while it is null.
     */
    private var listener: SupportListener? = null
}
