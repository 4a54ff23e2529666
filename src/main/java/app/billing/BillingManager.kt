/*
 * Connects to the Play Billing Library when it is built, works out whether the one-time "premium"
 * product is owned, and reports ownership and product prices to the hosting activity through
 * BillingCallbacks. The init block starts the connection. onBillingSetupFinished then restores
 * purchases and loads prices. purchasePremium queries product details and launches the purchase
 * flow, and the result comes back through onPurchasesUpdated. Ownership is kept in
 * premiumPurchased and mirrored to the default SharedPreferences under PREF_PREMIUM_INAPP; the
 * stored value is used whenever the client is not ready or a query fails. Callbacks and toasts are
 * posted to the main looper, and endConnection must be the last call.
 */
package app.billing

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.periodically.R
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.io.IOException

class BillingManager(activityContext: FragmentActivity) : BillingClientStateListener, PurchasesUpdatedListener {
    private val activity: FragmentActivity = activityContext
    /**
     * The activity must implement BillingCallbacks, or this cast throws ClassCastException at
     * construction.
     */
    private val callback: BillingCallbacks = activityContext as BillingCallbacks
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
    /**
     * Every callback to the activity and every error toast goes through this handler, so they run
     * on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Nullable only so that endConnection can drop it. It is set in init and used with !!
     * everywhere else.
     */
    private var billingClient: BillingClient? = null
    /**
     * Ownership found by the latest restore or purchase update. updatePremiumState and
     * onPurchasesUpdated write it to the PREF_PREMIUM_INAPP preference.
     */
    private var premiumPurchased = false
    /**
     * Becomes true after the first successful price query and is never reset, so later
     * refreshPrices calls resend the cached prices instead of querying again.
     */
    private var pricesLoaded = false
    /**
     * Formatted prices, or null until a query returns a one-time offer for that product;
     * notifyPrices skips the null ones.
     */
    private var premiumPrice: String? = null
    private var premiumMaxPrice: String? = null

    companion object {
        private fun readPremiumPref(context: Context) : Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_PREMIUM_INAPP", false)
        }

        /**
         * Reads the stored flag without a connection or an instance, so it reflects only the last
         * value this class wrote, or false if it never wrote one.
         */
        fun isPremium(context: Context) : Boolean {
            return readPremiumPref(context)
        }
    }

    init {
        // Pending one-time purchases are enabled, so purchases can arrive in states other than
        // PURCHASED; the purchase loops below skip those.
        billingClient = BillingClient.newBuilder(activityContext)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build()
        // The outcome arrives asynchronously in onBillingSetupFinished; until then isReady is
        // false and the public methods fall back or do nothing.
        billingClient!!.startConnection(this)
    }

    /**
     * The flag is cleared first, so a successful query that finds no verified premium purchase
     * ends with false, and updatePremiumState stores that.
     */
    fun restorePurchases() {
        premiumPurchased = false
        if (!billingClient!!.isReady) {
            loadPremiumFromPrefs()
            updatePremiumState()
            return
        }
        queryPurchases()
    }

    fun purchasePremium() {
        startPurchase("premium")
    }

    fun refreshPrices() {
        // When isReady is false, nothing is queried or notified.
        if (!billingClient!!.isReady) return
        // Cached prices are posted again without a new query; a failed earlier query leaves this
        // false, so the next call retries.
        if (pricesLoaded) {
            notifyPrices()
            return
        }
        queryPremiumProducts()
    }

    fun endConnection() {
        // After this, billingClient is null and every other method that uses billingClient!!
        // throws, so none may be called afterwards. When isReady is false, the client is kept.
        if (billingClient != null && billingClient!!.isReady) {
            billingClient!!.endConnection()
            billingClient = null
        }
    }

    /**
     * Only an OK setup queries the store. Any other code keeps the stored flag and refreshes the
     * menus from it.
     */
    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            restorePurchases()
            refreshPrices()
            return
        }
        loadPremiumFromPrefs()
        updatePremiumState()
    }

    /**
     * Left empty: ownership and cached prices stay as they were after a disconnect.
     */
    override fun onBillingServiceDisconnected() {
    }

    /**
     * Only purchases that are PURCHASED, pass signature verification and include "premium" set the
     * flag. For example, a single PENDING premium purchase leaves it false, stores false and does
     * not restart the activity. USER_CANCELED is silent, and any other code shows error 7 with
     * that code.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (purchases == null) {
                    // An OK result with no purchase list is shown as error "8,0".
                    showError(8, 0)
                    return
                }
                premiumPurchased = false
                purchases.forEach { purchase ->
                    if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return@forEach
                    val signedData = purchase.originalJson
                    val signature = purchase.signature
                    if (!verifyPurchase(signedData, signature)) return@forEach
                    if (purchase.products.contains("premium")) {
                        premiumPurchased = true
                        acknowledgePurchase(purchase)
                    }
                }
                prefs.edit().putBoolean("PREF_PREMIUM_INAPP", premiumPurchased).apply()
                // The activity restarts only when premium was just found, so the UI is rebuilt
                // with premium enabled.
                if (premiumPurchased) callback.restartActivity()
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {}
            else -> showError(7, result.responseCode)
        }
    }

    private fun startPurchase(sku: String) {
        // Without a ready client nothing is queried, and error 10 is shown.
        if (!billingClient!!.isReady) {
            showError(10, 0)
            return
        }
        queryProductDetails(sku)
    }

    private fun queryProductDetails(sku: String) {
        val products = ArrayList<QueryProductDetailsParams.Product>(1)
        // Only "premium" is added, so any other sku queries an empty list, which fails with error
        // 2 or 3.
        if (sku == "premium") {
            products.add(buildProduct("premium"))
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()
        // Error 2 carries the response code. Error 3 means an empty list, and error 4 means no
        // entry matches the sku; otherwise the first match goes to launchBillingFlow.
        billingClient!!.queryProductDetailsAsync(params) { result, detailsResult ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                showError(2, result.responseCode)
                return@queryProductDetailsAsync
            }
            if (detailsResult.productDetailsList.isEmpty()) {
                showError(3, 0)
                return@queryProductDetailsAsync
            }
            detailsResult.productDetailsList.firstOrNull { it.productId == sku }?.let { launchBillingFlow(it) }
                ?: showError(4, 0)
        }
    }

    private fun launchBillingFlow(details: ProductDetails) {
        // Any exception while building or launching the flow becomes error 6. The purchase outcome
        // arrives later in onPurchasesUpdated.
        try {
            val productDetailsParamsList = ArrayList<BillingFlowParams.ProductDetailsParams>(1)
            if (details.productId == "premium") {
                productDetailsParamsList.add(buildProductDetailsParams(details))
            }
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
            billingClient!!.launchBillingFlow(activity!!, billingFlowParams)
        } catch (e: Exception) {
            showError(6, 0)
        }
    }

    private fun loadPremiumFromPrefs() {
        premiumPurchased = prefs.getBoolean("PREF_PREMIUM_INAPP", false)
    }

    /**
     * The preference is written only when it differs from the in-memory flag. One of the two menu
     * callbacks is always posted, even when nothing changed.
     */
    private fun updatePremiumState() {
        if (prefs.getBoolean("PREF_PREMIUM_INAPP", false) != premiumPurchased)
            prefs.edit().putBoolean("PREF_PREMIUM_INAPP", premiumPurchased).apply()
        if (premiumPurchased) handler.post { callback.refreshMenu() }
        else handler.post { callback.refreshOptionsMenu() }
    }

    private fun showError(code: Int, reason: Int) {
        // The toast text is the localized error string, then ": ", then the code and reason. For
        // example, showError(7, 6) ends in ": 7,6".
        val content = activity!!.getString(R.string.error) + ": " + code + "," + reason
        handler.post { Toast.makeText(activity, content, Toast.LENGTH_LONG).show() }
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        // Already acknowledged purchases are skipped; the acknowledgement result is ignored.
        if (purchase.isAcknowledged) return
        val acknowledge = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken).build()
        billingClient!!.acknowledgePurchase(acknowledge) {}
    }

    private fun buildProductDetailsParams(details: ProductDetails): BillingFlowParams.ProductDetailsParams {
        return BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .build()
    }

    /**
     * Both queries ask for one-time (INAPP) products, which must match how the products are
     * defined in the store.
     */
    private fun buildProduct(productId: String): QueryProductDetailsParams.Product {
        return QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
    }

    private fun queryPurchases() {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        // A failed query falls back to the stored flag. On success the loop stops at the first
        // verified premium purchase, and updatePremiumState runs whether or not one was found.
        billingClient!!.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                loadPremiumFromPrefs()
                updatePremiumState()
                return@queryPurchasesAsync
            }
            for (purchase in purchases) {
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
                val signedData = purchase.originalJson
                val signature = purchase.signature
                if (!verifyPurchase(signedData, signature)) continue
                if (purchase.products.contains("premium")) {
                    premiumPurchased = true
                    acknowledgePurchase(purchase)
                    break
                }
            }
            updatePremiumState()
        }
    }

    /**
     * Both products are asked for in one query. A failed response is dropped silently, so no
     * prices are sent and pricesLoaded stays false.
     */
    private fun queryPremiumProducts() {
        val products = ArrayList<QueryProductDetailsParams.Product>(1)
        products.add(buildProduct("premium"))
        products.add(buildProduct("premium_max"))
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()
        billingClient!!.queryProductDetailsAsync(params) { result, detailsResult ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
            detailsResult.productDetailsList.forEach { details ->
                when (details.productId) {
                    "premium" -> storePremiumPrice(details)
                    "premium_max" -> storePremiumMaxPrice(details)
                }
            }
            pricesLoaded = true
            notifyPrices()
        }
    }

    private fun storePremiumPrice(details: ProductDetails) {
        // When there is no one-time offer, the previous price is kept.
        val offer = details.oneTimePurchaseOfferDetails ?: return
        premiumPrice = offer.formattedPrice
    }

    private fun storePremiumMaxPrice(details: ProductDetails) {
        val offer = details.oneTimePurchaseOfferDetails ?: return
        premiumMaxPrice = offer.formattedPrice
    }

    private fun notifyPrices() {
        // Only non-null prices are sent, each tagged with its product id. With neither loaded, the
        // posted block calls nothing.
        handler.post {
            premiumPrice?.let { callback.onPurchaseUpdated("premium", it) }
            premiumMaxPrice?.let { callback.onPurchaseUpdated("premium_max", it) }
        }
    }

    private fun verifyPurchase(signedData: String, signature: String): Boolean {
        // Only IOException counts as a failed check; any other exception from the verifier reaches
        // the caller.
        return try {
            SignatureVerifier.verify(SignatureVerifier.publicKey(), signedData, signature)
        } catch (e: IOException) {
            false
        }
    }
}
