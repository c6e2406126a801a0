package com.dh.usdk.module.pay.internal.interfaces.module

import com.dh.ulibrary.bean.UOrderInfo
import com.dh.usdk.core.internal.interfaces.module.IPlugin

/** A pay plugin; it answers through PayCallback. */
interface IPayTemplate : IPlugin {
    fun pay(orderInfo: UOrderInfo)
}
