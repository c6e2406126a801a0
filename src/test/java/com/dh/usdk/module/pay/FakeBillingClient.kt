package com.dh.usdk.module.pay

import android.app.Activity
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponseCode
import java.lang.reflect.Modifier

/**
 * Google Play for the tests alone, where it pays: it connects, knows the products it is given,
 * owns the purchases in owned, and buys whatever a billing flow asks for. Each call is kept in
 * calls, with the values of the billing flow in flowValues.
 */
class FakeBillingClient(private val buyer: PurchasesUpdatedListener) : BillingClient() {
    /**
     * Labels for queryPurchases and consume also carry the param values or the token, so tests can
     * check exact sequences.
     */
    val calls = mutableListOf<String>()
    /**
     * Keyed by product id; queryProductDetailsAsync matches each param value's toString against
     * these keys.
     */
    val products = mutableMapOf<String, ProductDetails>()
    /**
     * Returned as-is for every query, whatever the product type.
     */
    val owned = mutableListOf<Purchase>()
    /**
     * Replaced at each launchBillingFlow, so it holds only the last flow's values.
     */
    var flowValues = listOf<Any?>()
    private var ready = false
    private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()

    companion object {
        // The String constructor of ProductDetails is not public, so it is reached by reflection.
        // offer must be a complete "key":value JSON fragment, because it is pasted after
        // description's comma.
        fun product(id: String, type: String, offer: String) = ProductDetails::class.java
            .getDeclaredConstructor(String::class.java).apply { isAccessible = true }
            .newInstance("""{"productId":"$id","type":"$type","title":"$id","name":"$id","description":"d",$offer}""")

        fun purchase(id: String, token: String) =
            Purchase("""{"orderId":"GPA.$token","productId":"$id","purchaseToken":"$token","purchaseState":0,"acknowledged":false}""", "")

        /** The values a params object of the library holds, down through its own objects and lists. */
        fun values(o: Any?): List<Any?> = when {
            // Flattens lists, so a params object holding a product list yields the products one by
            // one.
            o is List<*> -> o.flatMap(::values)
            // ProductDetails stays whole so launchBillingFlow can find it. Any value outside the
            // billing library's packages is a leaf, including null, because null?.name != true
            // holds.
            o is ProductDetails || o?.javaClass?.name?.startsWith("com.android.billingclient") != true -> listOf(o)
            else -> o.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.flatMap {
                // The library's fields are private, so each is made accessible before reading.
                it.isAccessible = true
                values(it.get(o))
            }
        }
    }

    override fun isReady() = ready
    override fun getConnectionState() = if (ready) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    override fun startConnection(listener: BillingClientStateListener) {
        calls += "connect"
        ready = true
        // Calls the listener inside startConnection, so connecting finishes before the call
        // returns.
        listener.onBillingSetupFinished(ok)
    }
    override fun endConnection() { ready = false }

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        calls += "queryProductDetails"
        // Values with no matching product are dropped; for example, asking for gem_1 and none
        // returns only gem_1.
        listener.onProductDetailsResponse(ok, values(params).mapNotNull { products[it.toString()] })
    }
    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        calls += "queryPurchases ${values(params)}"
        listener.onQueryPurchasesResponse(ok, owned)
    }
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        calls += "launchBillingFlow"
        flowValues = values(params)
        // first() throws if the params hold no ProductDetails.
        val product = flowValues.filterIsInstance<ProductDetails>().first()
        // The token is "t-" plus the product id, so buying gem_1 gives t-gem_1, which
        // PayModuleTest expects to be consumed.
        buyer.onPurchasesUpdated(ok, mutableListOf(purchase(product.productId, "t-${product.productId}")))
        return ok
    }
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        calls += "consume ${params.purchaseToken}"
        // Echoes the token back, as the success answer of Pay_consumeProduct shows.
        listener.onConsumeResponse(ok, params.purchaseToken)
    }
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        calls += "acknowledge"
        listener.onAcknowledgePurchaseResponse(ok)
    }

    override fun isFeatureSupported(feature: String): BillingResult = TODO()
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener): BillingResult = TODO()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener): BillingResult = TODO()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener): BillingResult = TODO()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = TODO()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = TODO()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = TODO()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = TODO()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = TODO()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = TODO()
    override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = TODO()
    override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = TODO()
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = TODO()
}
