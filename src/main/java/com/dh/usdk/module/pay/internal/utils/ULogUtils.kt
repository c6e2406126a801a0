/*
 * Builds one JSON line of order_id, channel_order_id, product_id and msg, and sends it under the
 * event "pay". The line is tagged with the outcome and the action type, e.g.
 * "paySuccess:THIRD_PAY_RESULT".
 */
package com.dh.usdk.module.pay.internal.utils

import com.dh.ulibrary.model.ulog.ULogClient
import org.json.JSONObject

/** Reports the end of a payment to the log service, as the event "pay". */
object ULogUtils {
    @JvmStatic
    fun payFailedReport(type: PayReportActionType, msg: String, orderId: String, channelOrderId: String, productId: String) =
        report("payFailed", type, orderId, channelOrderId, productId, msg)

    /**
     * A success carries an empty msg.
     */
    @JvmStatic
    fun paySuccessReport(type: PayReportActionType, orderId: String, channelOrderId: String, productId: String) =
        report("paySuccess", type, orderId, channelOrderId, productId, "")

    private fun report(result: String, type: PayReportActionType, orderId: String, channelOrderId: String,
                       productId: String, msg: String) {
        val data = JSONObject().put("order_id", orderId).put("channel_order_id", channelOrderId)
            .put("product_id", productId).put("msg", msg)
        ULogClient.sendHighEvent("pay", "$result:${type.name}", data.toString())
    }
}
