/*
 * Runs the billing queries outside a purchase on the shared GooglePayPlugin client. The input is
 * parsed first, then the client is connected, and the billing result becomes a PayCallback answer:
 * 0 with JSON data, or -1 with the billing reason. The client must have been built by
 * GooglePayPlugin.init, else every call fails at connect.
 */
package com.dh.usdk.plugin.googlebilling.thirdapi

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.dh.usdk.module.pay.internal.PayCallback
import org.json.JSONArray
import org.json.JSONObject

/**
 * The billing calls besides paying: 101 the details of products (a JSON array of product ids),
 * 102 the purchases not consumed yet, 103 consuming one ({"purchaseToken":...}). Each answers the
 * game as Pay_queryProductDetails, Pay_queryUncompleteTransaction or Pay_consumeProduct.
 */
class ExpandPlugin private constructor() {
    private object Holder {
        val holder = ExpandPlugin()
    }

    companion object {
        private val funcNames = mapOf(101 to "queryProductDetails", 102 to "queryUncompleteTransaction", 103 to "consumeProduct")

        @JvmStatic
        fun getInstance() = Holder.holder
    }

    /** Throws JSONException when json is not what the function takes. */
    fun callFunctionWithCallback(code: Int, json: String) {
        // An unknown code only logs, and the game gets no answer.
        val funcName = funcNames[code] ?: return sendLog("unknown function $code")
        val productIds = if (code == 101) JSONArray(json) else null
        // Only code 101 has a product list; an empty one fails at once, before any connection.
        if (productIds?.length() == 0) return queryOrderDetailsFailed("query product failed,product list is empty")
        // A missing purchaseToken becomes an empty string, which goes to the consume call as it
        // is.
        val purchaseToken = if (code == 103) JSONObject(json).optString("purchaseToken") else ""
        val plugin = GooglePayPlugin.instance
        plugin.connect(object : GooglePayPlugin.GoogleConnectInterf {
            override fun success() {
                // onDestroy may have closed the client between connect and this callback.
                val client = plugin.billingClient ?: return failed("billing client is closed")
                when (code) {
                    // productIds is set whenever the code is 101, so the assertion holds.
                    101 -> queryProducts(client, funcName, productIds!!)
                    // Only one-time products are listed, each as the JSON that Google Play gives
                    // for the purchase.
                    102 -> client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()) { r, purchases ->
                        answer(funcName, r, JSONArray(purchases.map { JSONObject(it.originalJson) }).toString())
                    }
                    else -> client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()) { r, token ->
                        answer(funcName, r, JSONObject().put("purchaseToken", token).toString())
                    }
                }
            }

            override fun failed(msg: String) = PayCallback.funcFinished(funcName, -1, msg)
        })
    }

    private fun queryProducts(client: BillingClient, funcName: String, productIds: JSONArray) {
        val products = (0 until productIds.length()).map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(productIds.getString(it))
                .setProductType(ProductType.INAPP).build()
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { r, details ->
            answer(funcName, r, JSONArray(details.map {
                // A product with no one-time offer has null price fields, which JSONObject.put
                // leaves out of the object.
                val offer = it.oneTimePurchaseOfferDetails
                JSONObject().put("productId", it.productId).put("title", it.title).put("description", it.description)
                    .put("price", offer?.formattedPrice).put("priceAmountMicros", offer?.priceAmountMicros)
                    .put("currency", offer?.priceCurrencyCode)
            }).toString())
        }
    }

    /**
     * Answers as Pay_queryProductDetails with -1.
     */
    fun queryOrderDetailsFailed(msg: String) = PayCallback.funcFinished(funcNames.getValue(101), -1, msg)

    /**
     * A failure's message has the form of reason(), "code <responseCode>: <debugMessage>".
     */
    private fun answer(funcName: String, result: BillingResult, data: String) =
        if (result.responseCode == BillingResponseCode.OK) PayCallback.funcFinished(funcName, 0, data)
        else PayCallback.funcFinished(funcName, -1, result.reason())
}
