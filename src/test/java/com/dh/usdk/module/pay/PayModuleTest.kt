/*
 * Drives the Pay_ calls through the Unity activity and checks what they produce. It checks the
 * answers in UnityPlayer.messages, the calls FakeBillingClient saw, the log events posted to a
 * StubServer, and the Event module calls captured by EventRecorder. setUp swaps EventRecorder in
 * as the Event module and creates a role with accountId acc1. tearDown puts back the previous
 * module, removes the values this class added to the shared singletons, and stops the log server.
 * Tests that need a paying store call paidBilling before paying. Otherwise init sets up a client
 * that, as the init test shows, is not ready.
 */
package com.dh.usdk.module.pay

import com.dh.stubs.StubServer
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.awaitMain
import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.USdkSurface
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.interactive.unity.UnityPlayerDhUActivity
import com.dh.usdk.module.pay.FakeBillingClient.Companion.product
import com.dh.usdk.module.pay.FakeBillingClient.Companion.purchase
import com.dh.usdk.plugin.googlebilling.GooglebillingPluginImpl
import com.dh.usdk.plugin.googlebilling.thirdapi.GooglePayPlugin
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayModuleTest {
    private lateinit var activity: UnityPlayerDhUActivity
    /**
     * A new log server for each test, stopped in tearDown.
     */
    private val logService = StubServer()
    /**
     * The module EventRecorder displaced, or null if there was none, so tearDown can either
     * restore it or remove the key.
     */
    private var previousEvent: BaseModule? = null
    @Suppress("UNCHECKED_CAST")
    private val modules get() = USdkSurface.instance.getModules() as MutableMap<String, BaseModule>
    /**
     * 990000 micros is 0.99 USD, which the details test reads back as "$0.99 USD".
     */
    private val gem = product("gem_1", "inapp",
        """"oneTimePurchaseOfferDetails":{"priceAmountMicros":990000,"priceCurrencyCode":"USD","formattedPrice":"$0.99"}""")
    /**
     * payType 1 is used for one-time products here; the subscription orders use 2.
     */
    private val order = """{"orderId":"o1","productId":"gem_1","payType":1}"""

    /** Takes the Event module's calls in place of the Event module. */
    private object EventRecorder : BaseModule() {
        val calls = mutableListOf<String>()
        override fun loadPlugin(pluginName: String, pluginId: String) {}
        override fun callFunc(funcName: String?, params: String?) = ""
        override fun callFuncWithCallback(funcName: String?, params: String?) {}
        /**
         * Records the function name and params and returns an empty string.
         */
        override fun callInternalFuncName(funcName: String, params: String) = "".also { calls += "$funcName $params" }
        override fun callInternalFuncNameWithCallback(funcName: String, params: String, callback: IInternalCallback?) {}
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(UnityPlayerDhUActivity::class.java).setup().get()
        // Points only the log URL at logService, so awaitLog can read the SDK's log events.
        activity.setConfigUrl(JSONObject().put(ULogClient.URL_KEY, logService.url()).toString())
        previousEvent = modules.put("Event", EventRecorder)
        EventRecorder.calls.clear()
        // The accountId acc1 is passed on into the billing flow, which payEnds… checks through
        // flowValues.
        activity.createRole("""{"roleId":"r1","accountId":"acc1"}""")
    }

    @After
    fun tearDown() {
        previousEvent?.let { modules["Event"] = it } ?: modules.remove("Event")
        // Removes only the keys this class sets, leaving the rest of the shared singletons as they
        // were.
        UsdkInfoManager.instance.roleInfo.remove("accountId")
        UsdkInfoManager.instance.urlConfigs.remove(ULogClient.URL_KEY)
        // Cleared so the next test's init makes its own client.
        GooglePayPlugin.instance.billingClient = null
        logService.stop()
    }

    /** Puts Google Play that pays in place of the billing library's client; SDK init connects to it. */
    private fun paidBilling() = FakeBillingClient(GooglePayPlugin.instance).also {
        GooglePayPlugin.instance.billingClient = it
        // Registered before init, so a query for gem_1 already finds it.
        it.products["gem_1"] = gem
        activity.init("{}", "GameRoot", "OnInit")
    }

    /** Calls as the game does and gives the answer's statusCode and data. */
    private fun call(func: String, params: String): Pair<Int, String> {
        // Cleared so that the last message awaited below can only be the answer to this call.
        UnityPlayer.messages.clear()
        activity.callFuncWithCallback(func, params, "Shop", "OnPay")
        // Index 2 of a message is its JSON payload, whose argsJson holds statusCode and data.
        val args = JSONObject(awaitMain { UnityPlayer.messages.lastOrNull() }[2]).getJSONObject("argsJson")
        return args.getInt("statusCode") to args.getString("data")
    }

    /**
     * Waits until a posted log event contains the text.
     */
    private fun awaitLog(text: String) = awaitMain { logService.logEvents().firstOrNull { it.contains(text) } }

    @Test
    fun payEndsUnpaidOnTheBillingLibraryAndPaidOnAPayingPlay() {
        activity.init("{}", "GameRoot", "OnInit")
        val (unpaid, reason) = call("Pay_pay", order)
        assertEquals(-1, unpaid)
        // Without a paying client the failure msg starts with "code ", and a payFailed event is
        // logged.
        assertTrue(reason, JSONObject(reason).getString("msg").startsWith("code "))
        awaitLog("payFailed")

        val billing = paidBilling()
        val (paid, result) = call("Pay_pay", order)
        assertEquals(0, paid)
        assertEquals("o1 gem_1", JSONObject(result).run { "${get("orderId")} ${get("productId")}" })
        // An inapp product ends with consume of the token the fake made, t-gem_1, and there is no
        // acknowledge.
        assertEquals(listOf("connect", "queryProductDetails", "launchBillingFlow", "consume t-gem_1"), billing.calls)
        assertTrue("acc1" in billing.flowValues)
        awaitLog("paySuccess")
        // The successful payment sends exactly one event upload, and it carries the order id.
        assertTrue(EventRecorder.calls.single().startsWith("eventDataUpLoad "))
        assertTrue(EventRecorder.calls.single().contains("\"orderId\":\"o1\""))
    }

    @Test
    fun payWithoutAccountIdFailsBeforeBilling() {
        UsdkInfoManager.instance.roleInfo.remove("accountId")
        val billing = paidBilling()
        val (code, data) = call("Pay_pay", order)
        assertEquals(-1, code)
        assertEquals("account id is null", JSONObject(data).getString("msg"))
        // Only the connect from init happens; the missing accountId stops payment before any
        // product query.
        assertEquals(listOf("connect"), billing.calls)
    }

    @Test
    fun subscriptionReplacesTheOneBoughtOfOldProductIds() {
        val billing = paidBilling()
        // A subs product with one offer whose token, offer-y, must appear among the flow values.
        billing.products["vip_year"] = product("vip_year", "subs", """"subscriptionOfferDetails":[{"basePlanId":"y",
            "offerIdToken":"offer-y","offerTags":[],"pricingPhases":[]}]""")
        billing.owned += purchase("vip_month", "t-old")
        val (code, _) = call("Pay_pay", """{"orderId":"o3","productId":"vip_year","payType":2,
            "platformInfo":{"oldProductIds":["vip_month"]}}""")
        assertEquals(0, code)
        // The oldProductIds from platformInfo are kept on the plugin.
        assertEquals(listOf("vip_month"), GooglebillingPluginImpl.instance.groupsProductIds)
        // A subscription looks up owned subs purchases and ends with acknowledge instead of
        // consume. The old token t-old reaches the flow.
        assertEquals(listOf("connect", "queryProductDetails", "queryPurchases [subs]", "launchBillingFlow", "acknowledge"),
            billing.calls)
        assertTrue(billing.flowValues.containsAll(listOf("t-old", "offer-y", "acc1")))

        // The next subscription names no old products, so it replaces none.
        billing.calls.clear()
        assertEquals(0, call("Pay_pay", """{"orderId":"o4","productId":"vip_year","payType":2}""").first)
        // No new connect happens, since the client is still ready from the first payment.
        assertEquals(listOf("queryProductDetails", "launchBillingFlow", "acknowledge"), billing.calls)
    }

    @Test
    fun productDetailsUnfinishedPurchasesAndConsumeAnswerTheGame() {
        val billing = paidBilling()
        val (found, details) = call("Pay_queryProductDetails", """{"products":["gem_1","none"]}""")
        assertEquals(0, found)
        assertEquals("gem_1 $0.99 USD", JSONArray(details).getJSONObject(0).run { "${get("productId")} ${get("price")} ${get("currency")}" })
        // The unknown id "none" is dropped, leaving one entry.
        assertEquals(1, JSONArray(details).length())
        // With no product list the call fails before reaching billing.
        assertEquals(-1 to "query product failed,product list is null", call("Pay_queryProductDetails", "{}"))

        billing.owned += purchase("gem_1", "t1")
        val (open, purchases) = call("Pay_queryUncompleteTransaction", "{}")
        // Unfinished purchases come from owned, which now holds one purchase with token t1.
        assertEquals(0 to "t1", open to JSONArray(purchases).getJSONObject(0).getString("purchaseToken"))
        assertEquals(0 to """{"purchaseToken":"t1"}""", call("Pay_consumeProduct", """{"purchaseToken":"t1"}"""))
    }

    @Test
    fun initConnectsToBillingAndFinishesWhetherItConnectsOrNot() {
        activity.init("{}", "GameRoot", "OnInit")
        // init answers GameRoot with statusCode 0 even though billing is not ready.
        assertEquals("GameRoot", UnityPlayer.messages.last()[0])
        assertTrue(UnityPlayer.messages.last()[2].contains("\"statusCode\":0"))
        // The connect result code is logged, and the client init made is then checked as not
        // ready.
        awaitLog("billing connect code ")
        assertFalse(GooglePayPlugin.instance.billingClient!!.isReady)

        UnityPlayer.messages.clear()
        val billing = paidBilling()
        assertEquals(listOf("connect"), billing.calls)
        // A second init with the fake connects once and answers statusCode 0 again.
        assertTrue(UnityPlayer.messages.last()[2].contains("\"statusCode\":0"))
    }
}
