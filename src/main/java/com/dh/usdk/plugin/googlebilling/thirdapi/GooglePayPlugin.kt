/*
 * Keeps one BillingClient, built by init and ended by onDestroy, which both the purchases here and
 * ExpandPlugin's queries go through. Each use first calls connect, which reuses a ready connection
 * or starts one. A purchase runs as queries, then the billing flow, then onPurchasesUpdated, which
 * consumes or acknowledges the bought item. The pending callback and product type, held from
 * launch until onPurchasesUpdated, tie the two halves together, so only one purchase can be open
 * at a time.
 */
package com.dh.usdk.plugin.googlebilling.thirdapi

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams.ReplacementMode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.model.ulog.ULogClient

/**
 * Buys through Google Play Billing with the game's one billing client, which connects on demand.
 */
class GooglePayPlugin private constructor() : PurchasesUpdatedListener {
    interface GoogleConnectInterf {
        fun success()
        fun failed(msg: String)
    }

    interface GooglePayResultInterf {
        fun success()
        fun failed(msg: String)
    }

    /**
     * Null before init and after onDestroy; connect fails while it is null.
     */
    internal var billingClient: BillingClient? = null

    // the purchase whose billing flow is open
    private var payResult: GooglePayResultInterf? = null
    /**
     * The type of the product in the open flow, which decides whether the purchase is consumed or
     * acknowledged.
     */
    private var payProductType = ProductType.INAPP

    companion object {
        internal val instance = GooglePayPlugin()

        /** Builds the billing client once (again after onDestroy). */
        @JvmStatic
        fun init(activity: Activity): GooglePayPlugin = instance.apply {
            // Later init calls keep the existing client, so the first activity's application
            // context and this listener stay in use.
            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(activity.applicationContext).setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build()
            }
        }
    }

    fun connect(callback: GoogleConnectInterf) {
        val client = billingClient ?: return callback.failed("billing client is not initialized")
        // A ready client answers at once, inside this call.
        if (client.isReady) return callback.success()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                sendLog("billing connect ${result.reason()}")
                if (result.responseCode == BillingResponseCode.OK) callback.success() else callback.failed(result.reason())
            }

            // A disconnect only logs; the next connect finds the client not ready and starts a new
            // connection.
            override fun onBillingServiceDisconnected() {
                sendLog("billing service disconnected")
            }
        })
    }

    /**
     * Queries the product and launches its billing flow; a subscription replaces the one bought of
     * oldProductIds. The bought product is consumed (a subscription acknowledged) before success.
     */
    fun pay(orderId: String, productId: String, oldProductIds: List<String>?, accountId: String?,
            callback: GooglePayResultInterf, productType: String) {
        connect(object : GoogleConnectInterf {
            override fun success() {
                val client = billingClient ?: return callback.failed("billing client is closed")
                val product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                    .setProductType(productType).build()
                val query = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
                client.queryProductDetailsAsync(query) { result, details ->
                    val productDetails = details.firstOrNull()
                    val oldIds = oldProductIds.orEmpty()
                    // An empty details list, as for an unknown product id, fails the purchase.
                    if (result.responseCode != BillingResponseCode.OK || productDetails == null) {
                        callback.failed("query product $productId failed, ${result.reason()}")
                    } else if (productType != ProductType.SUBS || oldIds.isEmpty()) {
                        launch(productDetails, accountId, null, callback)
                    } else {
                        val owned = QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build()
                        // The result code of this query is not checked. With no owned purchase of
                        // an old product, old is null and the subscription is bought with no
                        // replacement.
                        client.queryPurchasesAsync(owned) { _, purchases ->
                            val old = purchases.firstOrNull { it.products.any(oldIds::contains) }
                            launch(productDetails, accountId, old?.purchaseToken, callback)
                        }
                    }
                }
            }

            override fun failed(msg: String) = callback.failed(msg)
        })
    }

    private fun launch(product: ProductDetails, accountId: String?, oldPurchaseToken: String?,
                       callback: GooglePayResultInterf) {
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product)
        // a subscription is bought through its first offer
        product.subscriptionOfferDetails?.firstOrNull()?.let { productParams.setOfferToken(it.offerToken) }
        // A null accountId is sent as an empty string.
        val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build()))
            .setObfuscatedAccountId(accountId.orEmpty())
        oldPurchaseToken?.let {
            flow.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(it).setSubscriptionReplacementMode(ReplacementMode.WITH_TIME_PRORATION).build())
        }
        // Set before launching so that onPurchasesUpdated finds it; a launch that fails clears it
        // again.
        payResult = callback
        payProductType = product.productType
        val result = billingClient?.launchBillingFlow(UsdkInfoManager.instance.activity, flow.build())
        // result is null only when onDestroy has closed the client.
        if (result?.responseCode != BillingResponseCode.OK) {
            payResult = null
            callback.failed(result?.reason() ?: "billing client is closed")
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Updates with no open flow are ignored, and clearing the field first makes each callback
        // answer once.
        val callback = payResult ?: return
        payResult = null
        // Only the first purchase of the update is looked at.
        val purchase = purchases?.firstOrNull()
        val client = billingClient
        when {
            result.responseCode != BillingResponseCode.OK || purchase == null || client == null ->
                callback.failed(result.reason())
            // A pending purchase fails here and is neither consumed nor acknowledged.
            purchase.purchaseState != Purchase.PurchaseState.PURCHASED -> callback.failed("purchase is pending")
            payProductType == ProductType.SUBS && purchase.isAcknowledged -> callback.success()
            // Subscriptions are acknowledged and every other type is consumed; the callback waits
            // for that call's result.
            payProductType == ProductType.SUBS -> client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            ) { finished(it, callback) }
            else -> client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { r, _ ->
                finished(r, callback)
            }
        }
    }

    private fun finished(result: BillingResult, callback: GooglePayResultInterf) =
        if (result.responseCode == BillingResponseCode.OK) callback.success() else callback.failed(result.reason())

    fun onDestroy() {
        billingClient?.endConnection()
        // Clearing the field lets the next init build a new client.
        billingClient = null
    }
}

/**
 * Gives failure text such as "code <responseCode>: <debugMessage>" for logs and callbacks.
 */
internal fun BillingResult.reason() = "code $responseCode: $debugMessage"

/** Sends a line of the billing flow to the log service. */
fun sendLog(msg: String) = ULogClient.sendHighEvent("googlebilling", "sendLog", msg)
