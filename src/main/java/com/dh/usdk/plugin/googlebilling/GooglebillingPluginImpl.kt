/*
 * Adapts a Google Play billing plugin to the pay-module template through one shared instance that
 * is registered for lifecycle callbacks. init builds and connects payPlugin, and pay launches
 * purchases through it, so init must run first. Payment results go to PayCallback. Product
 * queries, pending-transaction queries and consume requests are passed on to ExpandPlugin, each
 * with its own function code. isCanConnect and groupsProductIds are shared state that init and pay
 * rewrite on each call.
 */
package com.dh.usdk.plugin.googlebilling

import android.app.Activity
import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.bean.UOrderInfo
import com.dh.ulibrary.common.exception.InitException
import com.dh.ulibrary.common.utils.map2JsonSafety
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.manager.LifecycleObserver
import com.dh.usdk.module.pay.internal.PayCallback
import com.dh.usdk.module.pay.internal.interfaces.module.IPayTemplate
import com.dh.usdk.plugin.googlebilling.thirdapi.ExpandPlugin
import com.dh.usdk.plugin.googlebilling.thirdapi.GooglePayPlugin
import com.dh.usdk.plugin.googlebilling.thirdapi.sendLog
import org.json.JSONException
import org.json.JSONObject

class GooglebillingPluginImpl : LifecycleObserver(), IPayTemplate {

    /**
     * Lateinit: getPluginName throws UninitializedPropertyAccessException until setPluginName has
     * stored a value.
     */
    private lateinit var pluginName: String
    var payPlugin: GooglePayPlugin? = null

    // 订阅升降级时的旧商品 id 列表
    var groupsProductIds: MutableList<String>? = null
    /**
     * False while a connect call is outstanding; both connection callbacks set it back to true, so
     * a later init can connect again.
     */
    var isCanConnect = true
    var expandPlugin: ExpandPlugin? = ExpandPlugin.getInstance()

    init {
        LifecycleManager.getInstance().registerObserver(this)
    }

    companion object {
        /**
         * Constructing the instance runs the init block, so each extra instance would register
         * another lifecycle observer; callers share this one.
         */
        @JvmStatic
        val instance: GooglebillingPluginImpl = Holder.holder
    }

    object Holder {
        val holder: GooglebillingPluginImpl = GooglebillingPluginImpl()
    }

    fun getPluginName(): String {
        return pluginName;
    }

    override fun getPluginVersion(): String {
        return "1.1.8"
    }

    override fun getChannelVersion(): String {
        return "5.0.0"
    }

    override fun setPluginName(pluginName: String) {
        this.pluginName = pluginName
    }

    override fun init(success: () -> Unit, failed: (InitException) -> Unit) {
        LogUtils.d("SdkAdapter init");
        // payPlugin is replaced on every init call, even when the connect step is skipped because
        // a connection is still pending.
        payPlugin = GooglePayPlugin.init(activity).also {
            // 连接进行中时不重复连接
            if (isCanConnect) {
                isCanConnect = false
                it?.connect(object : GooglePayPlugin.GoogleConnectInterf {
                    override fun success() {
                        isCanConnect = true
                        success.invoke()
                    }

                    override fun failed(msg: String) {
                        isCanConnect = true
                        success.invoke()
                    }

                })
            }
        }
    }

    /**
     * Read on each access; the non-null assertion throws if the game activity reference is unset
     * or already cleared.
     */
    private val activity: Activity
        get() = UsdkInfoManager.getInstance().gameActivity?.get()!!

    fun queryProductDetails(params: HashMap<String, Any?>) {
        try {
            LogUtils.d("queryProductDetails$params")
            // A missing or null products entry reports the failure through ExpandPlugin and the
            // log, and the forwarded call is skipped.
            val json = params["products"]?.toString()
            if (json == null) {
                expandPlugin?.queryOrderDetailsFailed("query product failed,product list is null");
                sendLog("query product failed,product list is null");
                return;
            }
            expandPlugin?.callFunctionWithCallback(101, json);
        } catch (e: JSONException) {
            LogUtils.e("json error", e);
        }
    }

    fun queryUncompleteTransaction(params: HashMap<String, Any?>) {
        expandPlugin?.callFunctionWithCallback(102, "");
    }

    fun consumeProduct(params: HashMap<String, Any?>) {
        // The whole params map is serialized to a JSON string as the consume payload.
        val paramInfo = params.map2JsonSafety();
        expandPlugin?.callFunctionWithCallback(103, paramInfo);
    }

    /**
     * 支付
     *
     * @param orderInfo 订单请求信息
     */
    override fun pay(orderInfo: UOrderInfo) {
        LogUtils.d("PayAdapter pay ")
        // Orders default to one-time products; payType 2 switches to subscriptions and reads the
        // replaced products from platformInfo.
        var productType = BillingClient.ProductType.INAPP
        // Old product ids belong to this order alone.
        groupsProductIds = null
        // google付费类型 区分
        if (orderInfo.payType == 2) {
            productType = BillingClient.ProductType.SUBS
            try {
                if (orderInfo.platformInfo != null && orderInfo.platformInfo.length > 0) {
                    val extendJson = JSONObject(orderInfo.platformInfo)
                    //判断订阅的组关系
                    if (extendJson.has("oldProductIds")) {
                        // For platformInfo {"oldProductIds":["a","b"]} this yields ["a", "b"];
                        // without the key the list stays null.
                        val oldIds = extendJson.getJSONArray("oldProductIds")
                        groupsProductIds = mutableListOf()
                        for (i in 0 until oldIds.length()) {
                            val id = oldIds[i].toString()
                            groupsProductIds?.add(id)
                        }
                    }
                }
            } catch (e: JSONException) {
            }
        }

        sendLog("start pay , orderId is  orderInfo ");
        val orderId = orderInfo.orderId;
        val productId = orderInfo.productId;
        // A null or empty accountId ends the payment with a failure callback before billing is
        // reached.
        val accountId = UsdkInfoManager.getInstance().roleInfo["accountId"]?.toString()
        if (TextUtils.isEmpty(accountId)) {
            LogUtils.e("account id is null");
            PayCallback.payFailed("account id is null");
            return;
        }

        // Success reports the original orderId and orderInfo to PayCallback; failure passes the
        // plugin's message through.
        payPlugin?.pay(orderId, productId, groupsProductIds, accountId,
            object : GooglePayPlugin.GooglePayResultInterf {
                override fun success() {
                    PayCallback.paySuccess(orderId, orderInfo)
                }

                override fun failed(msg: String) {
                    PayCallback.payFailed(msg)
                }
            }, productType);
    }

    override fun onDestroy() {
        // Base observer teardown runs first, then the billing plugin is released.
        super.onDestroy()
        payPlugin?.onDestroy()
    }

    override fun getGameLifecyclePriority(): Int {
        return 1000
    }
}
