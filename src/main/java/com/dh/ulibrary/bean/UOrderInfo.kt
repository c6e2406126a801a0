package com.dh.ulibrary.bean

import com.google.gson.Gson

/**
 * An order the game pays for, as its pay JSON gives it; toString() is the order as JSON.
 */
data class UOrderInfo(
    val orderId: String = "",
    val productId: String = "",
    // 2 is a subscription, any other value a one-time product
    val payType: Int = 0,
    // the channel's own data as a JSON object, e.g. {"oldProductIds":[...]} for a subscription change
    val platformInfo: String? = null
) {
    override fun toString(): String = Gson().toJson(this)
}
