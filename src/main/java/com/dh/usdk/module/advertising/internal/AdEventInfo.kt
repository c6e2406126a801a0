/*
 * Holds revenue details for one ad event in mutable fields with zero or empty defaults;
 * EventLogUtil.reportRevenueInfo copies every field into its payload.
 */
package com.dh.usdk.module.advertising.internal

class AdEventInfo {


    /**
     * 估值
     */
    var valueMicros : Float = 0f

    /**
     * 货币种类
     */
    var currencyCode = ""

    /**
     * 精度类型
     */
    var precision = ""

    /**
     * 广告id
     */
    var adUnitId = ""

    /**
     * 广告渠道平台（Admob）
     */
    var adSourceName = ""

    var adSourceId = ""

    /**
     * 广告来源
     */
    var adSourceInstanceName = ""

    var adSourceInstanceId = ""

}
