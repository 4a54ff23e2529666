/*
 * Shows two price lines and a buy button, and reaches billing only through its activity. Once the
 * view exists it asks for prices, the activity later pushes each price into onPurchaseUpdated, and
 * the buy button calls purchasePremium. The fromOnboarding flag travels in the arguments and
 * decides where closing leads.
 */
package app.billing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.onboarding.OnboardingListener
import app.periodically.R
import com.google.android.material.appbar.MaterialToolbar

/**
 * The purchase screen: the products "premium" and "premium_max" with the prices that the
 * activity's BillingManager reports through onPurchaseUpdated, and a button that starts the
 * purchase of "premium". Opened at the end of onboarding, leaving it completes onboarding.
 */
class PurchaseFragment : Fragment() {
    /**
     * Set in onViewCreated, as are the two price views; none of them exists before then.
     */
    private lateinit var activityContext: AppCompatActivity
    private lateinit var premiumPriceView: TextView
    private lateinit var premiumMaxPriceView: TextView

    companion object {
        fun newInstance(fromOnboarding: Boolean): PurchaseFragment {
            val fragment = PurchaseFragment()
            // Kept in the arguments bundle, which the fragment manager restores when it recreates
            // the fragment.
            fragment.arguments = bundleOf("FROM_ONBOARDING" to fromOnboarding)
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.purchase_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity must be an AppCompatActivity that implements BillingCallbacks, and
        // OnboardingListener too when the screen is opened from onboarding; otherwise the casts
        // below throw ClassCastException.
        activityContext = requireActivity() as AppCompatActivity
        val toolbar: MaterialToolbar = view.findViewById(R.id.purchase_toolbar)
        // Replaces the activity's action bar with this screen's toolbar, so the title and the up
        // arrow apply to this screen.
        activityContext.setSupportActionBar(toolbar)
        activityContext.supportActionBar?.setTitle(R.string.premium_version)
        activityContext.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { close() }
        premiumPriceView = view.findViewById(R.id.purchase_premium_price)
        premiumMaxPriceView = view.findViewById(R.id.purchase_premium_max_price)
        view.findViewById<View>(R.id.purchase_buy).setOnClickListener {
            (activityContext as BillingCallbacks).purchasePremium()
        }
        // The prices come back through the activity's onPurchaseUpdated.
        (activityContext as BillingCallbacks).refreshPrices()
    }

    /**
     * Product ids other than the two shown are ignored. A call before onViewCreated throws,
     * because the lateinit views are not set yet.
     */
    fun onPurchaseUpdated(productId: String, price: String) {
        when (productId) {
            "premium" -> premiumPriceView.text = price
            "premium_max" -> premiumMaxPriceView.text = price
        }
    }

    private fun close() {
        // requireArguments throws if the fragment was built without newInstance.
        if (requireArguments().getBoolean("FROM_ONBOARDING")) {
            (activityContext as OnboardingListener).onOnboardingCompleted()
        } else {
            activityContext.supportFragmentManager.popBackStack()
        }
    }
}
