/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which Maven Central does not serve.
 * It connects at once and answers a SKU query with details for each SKU asked. The store it keeps holds no
 * purchase, so every purchase flow answers unpaid (USER_CANCELED, no purchase); only a test's own call adds
 * one to BillingClient.owned, which the flow then hands out (OK), or, once acknowledged, reports as
 * ITEM_ALREADY_OWNED. Only the members that the game calls are here.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class SkuDetails(val sku: String)

class Purchase(val sku: String, val purchaseState: Int, val purchaseToken: String, var isAcknowledged: Boolean = false) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val purchasesList: List<Purchase>?)
}

class SkuDetailsParams(val skus: List<String>) {
    class Builder {
        private var skus: List<String> = emptyList()
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private lateinit var skuDetails: SkuDetails
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    /**
     * Calls back at once, inside this call; Play Billing connects to the Play service
     * asynchronously and calls back later.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        responseListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), params.skus.map(::SkuDetails).toMutableList())
    }

    /**
     * Answers the listener before returning and returns nothing; in Play Billing this call returns
     * a BillingResult, and the listener hears only after the purchase screen closes.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) {
        val held = owned.filter { it.sku == params.skuDetails.sku }
        when {
            held.isEmpty() -> listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            held.all { it.isAcknowledged } -> listener.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
            else -> listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), held.toMutableList())
        }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        val purchase = owned.find { it.purchaseToken == params.purchaseToken }
        // Changes the held object itself; a Play Billing Purchase keeps the state it was read
        // with.
        purchase?.isAcknowledged = true
        responseListener.onAcknowledgePurchaseResponse(BillingResult(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
    }

    /**
     * skuType is ignored here; Play Billing returns only purchases of that type.
     */
    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(owned.toList())

    class Builder {
        private lateinit var listener: PurchasesUpdatedListener
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    companion object {
        /** What the store holds for this user: nothing, unless a test's own call adds a purchase. */
        val owned = mutableListOf<Purchase>()

        fun newBuilder(context: Context) = Builder()
    }
}
