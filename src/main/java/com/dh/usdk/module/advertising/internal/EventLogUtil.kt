/*
 * Builds JSON payloads for ad events and sends them through ULogUtils.sendReportEvent under fixed
 * event names and codes. reportEventPoint packs an action type, ad id, ad type and optional button
 * id, then hands the string to reportEventInfo. reportRevenueInfo serialises an AdEventInfo and
 * nests an extra object holding a fresh action id and the platform name.
 */
package com.dh.usdk.module.advertising.internal

import com.dh.usdk.core.internal.utils.ULogUtils
import org.json.JSONObject
import java.util.UUID

object EventLogUtil {

    /**
     * 将广告收益数据上报到日志库中
     */
    fun reportRevenueInfo(eventInfo: AdEventInfo, plat: String) {
        val jsonParam = JSONObject()
        jsonParam.put("valueMicros", eventInfo.valueMicros)
        jsonParam.put("currencyCode", eventInfo.currencyCode)
        jsonParam.put("precision", eventInfo.precision)
        jsonParam.put("adUnitId", eventInfo.adUnitId)
        jsonParam.put("adSourceName", eventInfo.adSourceName)
        jsonParam.put("adSourceId", eventInfo.adSourceId)
        jsonParam.put("adSourceInstanceName", eventInfo.adSourceInstanceName)
        jsonParam.put("adSourceInstanceId", eventInfo.adSourceInstanceId)

        val extra = JSONObject()
        extra.put("action_id", getUUID())
        extra.put("adSdkName",plat)
        jsonParam.put("extra",extra)

        ULogUtils.sendReportEvent("event", "ad_admob", "2100210046", jsonParam.toString())
    }


    @JvmStatic
    fun reportEventInfo(json: String) {
        ULogUtils.sendReportEvent("event", "ad_click", "2100210044", json)
    }

    @JvmStatic
    fun reportEventPoint(
        actionType: Int,
        adId: String,
        adType: String,
        buttonId: String = ""
    ) {
        // 创建上报数据
        val eventJson = JSONObject()
        eventJson.put("button_id", buttonId)
        eventJson.put("ad_type", adType)
        eventJson.put("action_id", adId)
        eventJson.put("action_type", actionType)
        reportEventInfo(eventJson.toString())
    }

    /**
     * Prefixes a random UUID with the current epoch milliseconds, giving a form like 1234-<uuid>,
     * so each revenue report gets a distinct action id.
     */
    fun getUUID(): String {
        return "${System.currentTimeMillis()}-${UUID.randomUUID()}"
    }
}
