package com.dh.ulibrary.model.ulog

import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.IInternalHttpCallback
import com.dh.ulibrary.common.utils.OkhttpPlugin
import com.dh.ulibrary.common.utils.net.ReportInterceptor
import com.dh.ulibrary.internal.log.LogUtils

/**
 * Sends events to the log service at the url config "ulog_addr" (path "ulog/event"); without that
 * address an event is only logged.
 */
object ULogClient {
    const val URL_KEY = "ulog_addr"
    private const val PATH = "ulog/event"
    private val http by lazy { OkhttpPlugin() }

    @JvmStatic
    fun sendHighEvent(name: String, funcMessage: String, data: String) {
        val type = ULogEventType.HIGH
        val address = UsdkInfoManager.instance.getUrlConfigUrl(URL_KEY)
        if (address == null) {
            LogUtils.d("ulog $type $name $funcMessage: $data")
            return
        }
        val url = address + PATH
        // The log service's own requests are not reported again.
        if (name == ReportInterceptor.ReportKey.KEY_HTTP_INFO && data.contains(url)) return
        val body = mapOf(
            "event_type" to type.name,
            "name" to name,
            "func_message" to funcMessage,
            "data" to data,
            "usdk_id" to UsdkInfoManager.instance.usdkId,
            "time" to System.currentTimeMillis()
        )
        http.post(url, null, body, object : IInternalHttpCallback {
            override fun onSuccess(data: String) {}

            override fun onFailed(code: Int, msg: String) {
                LogUtils.w("ulog send $name failed: $code $msg")
            }
        })
    }
}
