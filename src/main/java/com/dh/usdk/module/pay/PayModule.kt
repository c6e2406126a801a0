package com.dh.usdk.module.pay

import com.dh.ulibrary.bean.UOrderInfo
import com.dh.ulibrary.common.utils.json2MapSafety
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.utils.UsdkClassLoader
import com.dh.usdk.module.pay.internal.interfaces.module.IPayTemplate

/**
 * Description: 支付模块. Pay_pay hands the order to the pay plugin; every other name reaches the
 * plugin's method of that name with the params as a map. Results come back through PayCallback.
 */
class PayModule : BaseModule() {
    private object Holder {
        val holder = PayModule()
    }

    companion object {
        @JvmStatic
        val instance = Holder.holder
    }

    private var plugin: IPayTemplate? = null

    /** The order being paid, which PayCallback reports with the result. */
    var currentPayInfo: UOrderInfo? = null

    override fun loadPlugin(pluginName: String, pluginId: String) {
        val pluginIns = UsdkClassLoader.invokePlugin(pluginName) as IPayTemplate?
        if (pluginIns != null) {
            pluginIns.setPluginName(pluginName)
            plugin = pluginIns
        }
    }

    override fun callFunc(funcName: String?, params: String?): String {
        return ""
    }

    override fun callFuncWithCallback(funcName: String?, params: String?) {
        val plugin = plugin ?: return
        val map = params.orEmpty().json2MapSafety()
        when (funcName) {
            null -> return
            "pay" -> {
                val orderInfo = UOrderInfo(
                    map["orderId"]?.toString().orEmpty(),
                    map["productId"]?.toString().orEmpty(),
                    map["payType"]?.toString()?.toIntOrNull() ?: 0,
                    map["platformInfo"]?.toString()
                )
                currentPayInfo = orderInfo
                plugin.pay(orderInfo)
            }
            else -> UsdkClassLoader.invokeFuncByObj(plugin, funcName, map)
        }
    }

    override fun callInternalFuncName(funcName: String, params: String): String {
        return ""
    }

    override fun callInternalFuncNameWithCallback(funcName: String, params: String, callback: IInternalCallback?) {
    }
}
