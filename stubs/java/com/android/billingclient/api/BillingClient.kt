// Stand-in for the Play Billing client (the served 4.x+ releases dropped Purchase.getSku and the
// other calls the app makes), with only the members that the app calls. It is a store that has
// sold nothing: setup succeeds, no product is offered, a purchase flow is unavailable and the
// purchase list is empty. Only a test's own call to completePurchase hands a purchase in: the
// store's purchases are shared by all its clients, as they belong to the store's account; the
// account stand-in checks a purchase token against them (productSold).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject

class BillingResult(val responseCode: Int)

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) }
fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(billingResult: BillingResult) }
fun interface SkuDetailsResponseListener { fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) }

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

/** A purchase as the store describes it in JSON (productId, purchaseToken, purchaseState, ...). */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val purchaseToken: String = json.optString("purchaseToken")
    val orderId: String = json.optString("orderId")
    val purchaseTime: Long = json.optLong("purchaseTime")
    val purchaseState: Int = json.optInt("purchaseState", PurchaseState.PURCHASED)
    var isAcknowledged: Boolean = json.optBoolean("acknowledged")
        internal set

    object PurchaseState { const val PURCHASED = 1 }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)
}

class SkuDetails(val sku: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

class SkuDetailsParams(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skus = emptyList<String>()
        private var type = ""
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams(val skuDetails: SkuDetails?) {
    class Builder {
        private var details: SkuDetails? = null
        fun setSkuDetails(details: SkuDetails) = apply { this.details = details }
        fun build() = BillingFlowParams(details)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams(val purchaseToken: String?) {
    class Builder {
        private var token: String? = null
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    /**
     * Setup reports OK at once, inside this call, whereas Play Billing answers later through the
     * listener.
     */
    fun startConnection(listener: BillingClientStateListener) {
        connected.add(this)
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() { connected.remove(this) }

    /**
     * This stub always gives an empty list, where Play Billing returns the store's products.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), emptyList())

    /**
     * No purchase screen ever opens: this always returns BILLING_UNAVAILABLE, unlike Play Billing.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) =
        BillingResult(BillingResponseCode.BILLING_UNAVAILABLE)

    fun queryPurchases(skuType: String) =
        Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), ArrayList(purchases))

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = purchases.find { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(BillingResult(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
    }


    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType { const val SUBS = "subs" }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    companion object {
        private val purchases = java.util.concurrent.CopyOnWriteArrayList<Purchase>()
        private val connected = java.util.concurrent.CopyOnWriteArrayList<BillingClient>()

        @JvmStatic fun newBuilder(context: Context) = Builder(context)

        /** For tests only: the store reports this purchase as made to its connected clients, as after a completed flow. */
        fun completePurchase(purchase: Purchase) {
            purchases.add(purchase)
            for (client in connected) client.listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }

        /** The product that the store sold with this purchase token, or null if it sold none with it. */
        fun productSold(token: String): String? = purchases.find { it.purchaseToken == token }?.sku

        /** For tests only: the store forgets its purchases and clients. */
        fun reset() { purchases.clear(); connected.clear() }
    }
}
