/*
 * Implemented by the hosting activity; PurchaseFragment casts its activity to this type to fetch
 * prices and to start the premium purchase.
 */
package app.billing

/**
 * What BillingManager reports to its activity, and what the screens ask of the activity's billing.
 */
interface BillingCallbacks {
    fun refreshPrices()
    fun disconnectBilling()
    fun onPurchaseUpdated(productId: String, price: String)
    fun restartActivity()
    fun refreshMenu()
    fun refreshOptionsMenu()
    fun purchasePremium()
}
