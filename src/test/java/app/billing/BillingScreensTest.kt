/*
 * Drives MainActivity under Robolectric through the Screens helpers. It checks the purchase
 * screen's texts and prices, the route from a premium feature to that screen, and that a purchase
 * which fails verification does not unlock premium. Each test resets the shared state first.
 */
package app.billing

import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.periodically.R
import app.periodically.main.MainActivity
import app.periodically.main.Screens
import app.periodically.main.Screens.click
import app.periodically.main.Screens.idle
import app.periodically.main.Screens.launch
import app.periodically.main.Screens.menu
import app.periodically.main.Screens.shown
import app.periodically.main.Screens.waitFor
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingScreensTest {
    /**
     * The toolbar whose menu holds the upgrade and archive actions.
     */
    private val toolbar = R.id.event_list_toolbar

    /**
     * Throws if the purchase screen is not the fragment shown.
     */
    private fun MainActivity.purchaseTexts() = Screens.texts(shown<PurchaseFragment>()!!.requireView())

    @Test
    fun thePurchaseScreenShowsItsProductsAndCannotBuyWithoutTheService() {
        Screens.reset()
        val activity = launch()
        activity.menu(toolbar, R.id.action_upgrade)
        // Each price line shows a dash until a price arrives.
        assertEquals(listOf("Premium version", "Premium", "\u2014", "Premium Max", "\u2014", "Buy Premium"), activity.purchaseTexts())
        // BillingManager hands each price it gets to the activity, which shows it on the screen.
        activity.onPurchaseUpdated("premium_max", "9,99 \u20ac")
        // Index 4 is the Premium Max price line.
        assertEquals("9,99 \u20ac", activity.purchaseTexts()[4])
        activity.click(R.id.purchase_buy)
        // Polls until a toast has been shown.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // With no billing service under Robolectric, the purchase fails with an error toast and
        // premium stays off.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "))
        assertFalse(BillingManager.isPremium(activity))
    }

    @Test
    fun aPremiumFeatureOnAnUnpaidAppOffersThePurchaseScreen() {
        Screens.reset()
        val activity = launch()
        // The archive is a premium feature here, so the menu action opens PremiumFeatureDialog
        // instead.
        activity.menu(toolbar, R.id.action_see_archive)
        val dialog = activity.supportFragmentManager.findFragmentByTag("PremiumFeatureDialog") as DialogFragment
        dialog.dialog!!.findViewById<TextView>(R.id.feature_premium_button).performClick()
        idle()
        assertNotNull(activity.shown<PurchaseFragment>())
        // The dialog is gone once the purchase screen is open.
        assertNull(activity.supportFragmentManager.findFragmentByTag("PremiumFeatureDialog"))
    }

    @Test
    fun aPurchaseWhoseSignatureDoesNotVerifyLeavesTheAppUnpaid() {
        Screens.reset()
        val activity = launch()
        // The billing library hands purchases to the activity's BillingManager.
        val field = MainActivity::class.java.getDeclaredField("billingHelper").apply { isAccessible = true }
        // A well-formed purchase of premium, whose signature below is not made with the app's key.
        val json = """{"orderId":"GPA.1","packageName":"app.periodically","productId":"premium","purchaseTime":1,"purchaseState":0,"purchaseToken":"token"}"""
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        (field.get(activity) as BillingManager).onPurchasesUpdated(ok, listOf(Purchase(json, "c2lnbmF0dXJl")))
        idle()
        assertFalse(BillingManager.isPremium(activity))
        // No activity was started in response to the purchase.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
