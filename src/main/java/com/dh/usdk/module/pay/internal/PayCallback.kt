/*
 * Turns a pay channel's outcome into a single "pay" completion notice for listeners. paySuccess,
 * payFailed and payCancel each upload an event first if an order is given. Each then builds a JSON
 * result and passes it, with code 0, -1 or 1, through payCallbackInternal and funcFinished to
 * ListenerNotifier. Building the result also files a report for the order, so
 * PayModule.instance.currentPayInfo should still describe the order being finished.
 */
package com.dh.usdk.module.pay.internal

import com.dh.ulibrary.bean.UOrderInfo
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.USdkSurface
import com.dh.usdk.core.internal.utils.UsdkClassLoader
import com.dh.usdk.module.pay.PayModule
import com.dh.usdk.module.pay.internal.utils.PayReportActionType
import com.dh.usdk.module.pay.internal.utils.ULogUtils
import com.google.gson.Gson

import org.json.JSONObject

object PayCallback {
    @JvmStatic
    fun funcFinished(funcName: String, code: Int, msg: String) {
        // Listeners receive funcName qualified with the pay module's name, not the bare name.
        ListenerNotifier.getInstance().funcFinished(getFullFuncName(funcName), code, msg)
    }

    @JvmOverloads
    fun paySuccess(msg: String = "", orderInfo: UOrderInfo? = null) {
        // The event is uploaded only when an order is passed, and before listeners are told.
        orderInfo?.let {
            payFinishUpLoad("paySuccess", it.toString())
        }
        payCallbackInternal(
            0,
            createPayResultMsg(
                msg,
                0
            )
        )
    }

    @JvmOverloads
    fun payFailed(msg: String = "", orderInfo: UOrderInfo? = null) {
        orderInfo?.let {
            payFinishUpLoad("payFailed", it.toString())
        }
        payCallbackInternal(
            -1,
            createPayResultMsg(
                msg,
                -1
            )
        )
    }

    @JvmOverloads
    fun payCancel(msg: String = "", orderInfo: UOrderInfo? = null) {
        orderInfo?.let {
            payFinishUpLoad(
                "payCancel",
                it.toString()
            )
        }
        payCallbackInternal(
            1,
            createPayResultMsg(msg, 1)
        )
    }

    /**
     * Starts with orderId and productId from currentPayInfo, which are null if there is none, then
     * copies every key of msg when msg parses as a JSON object; matching keys overwrite those two,
     * so msg {"orderId":"A1"} yields orderId A1. If parsing throws, as for an empty or plain-text
     * msg, the two ids stay and the raw msg goes under "msg".
     */
    private fun createPayResultMsg(msg: String, payStateCode: Int): String {
        val map = HashMap<String?, Any?>()
        try {
            map["orderId"] = PayModule.instance.currentPayInfo?.orderId
            map["productId"] = PayModule.instance.currentPayInfo?.productId
            val json = JSONObject(msg)
            val jsonKeys = json.keys()
            while (jsonKeys.hasNext()) {
                val key = jsonKeys.next()
                map[key] = json.opt(key)
            }
        } catch (e: Exception) {
            map["msg"] = msg
        }
        val msgBuilder = StringBuilder()
        when (payStateCode) {
            -1 -> {
                msgBuilder.append("支付失败：").append(msg)
                ULogUtils.payFailedReport(
                    PayReportActionType.THIRD_PAY_RESULT,
                    msgBuilder.toString(),
                    PayModule.instance.currentPayInfo?.orderId ?: "",
                    "",
                    PayModule.instance.currentPayInfo?.productId ?: ""
                )
            }
            // The channel order id is msg's "orderId", or empty when msg is not JSON or lacks that
            // key.
            0 -> {
                var channelOrderId = ""
                try {
                    channelOrderId = JSONObject(msg).optString("orderId")
                } catch (e: Exception) {
                    // msg is not JSON; no channel order id available
                }
                ULogUtils.paySuccessReport(
                    PayReportActionType.THIRD_PAY_RESULT,
                    PayModule.instance.currentPayInfo?.orderId ?: "",
                    channelOrderId,
                    PayModule.instance.currentPayInfo?.productId ?: ""
                )
            }
            // A cancel goes through the failure report and differs only in its message prefix.
            1 -> {
                msgBuilder.append("支付取消：").append(msg)
                ULogUtils.payFailedReport(
                    PayReportActionType.THIRD_PAY_RESULT,
                    msgBuilder.toString(),
                    PayModule.instance.currentPayInfo?.orderId ?: "",
                    "",
                    PayModule.instance.currentPayInfo?.productId ?: ""
                )
            }
        }
        // Codes other than -1, 0 or 1 file no report but still return the JSON.
        return Gson().toJson(map)
    }

    private fun getFullFuncName(funcName: String): String {
        return UsdkClassLoader.getFullFuncNameByModuleName(funcName, PayModule.instance.moduleName)
    }

    private fun payCallbackInternal(code: Int, msg: String) {
        funcFinished("pay", code, msg)
    }

    /**
     * 支付结束上报
     */
    private fun payFinishUpLoad(payEvent: String, orderInfo: String) {
        // Sends a type 201 payload for the event_toutiao and gdt plugins to the Event module's
        // eventDataUpLoad, with payEvent and orderInfo inserted into the string as given.
        USdkSurface.instance.callInternalFuncName(
            "Event", "eventDataUpLoad",
            "{\"plugins\":[\"event_toutiao\",\"gdt\"]," +
                "\"type\":\"201\", " +
                "\"event_key\":" + payEvent + "," +
                "\"event_value\":" + orderInfo + "}"
        )
    }

}
