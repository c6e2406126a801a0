/*
 * Describes one order-polling request: the channel and order to check, a mutable poll count,
 * optional extras, a result callback and loading behaviour.
 */
package com.dh.usdk.module.pay.internal.utils

import com.dh.usdk.module.pay.internal.data.CheckData

data class CheckMessage(
        val channelName: String,
        val orderId: String,
        var time: Int,     //轮询次数
        val ext: Map<String, Any>? = null,
        val callback: ((CheckData) -> Unit)?,
        val autoCallback: Boolean = false,//轮询结束后是否自动回调
        val isHideLoading: Boolean = false  //是否需要在轮训过程中隐藏loading
)
