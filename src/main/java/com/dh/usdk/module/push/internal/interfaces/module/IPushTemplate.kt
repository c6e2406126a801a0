package com.dh.usdk.module.push.internal.interfaces.module

import com.dh.usdk.core.internal.interfaces.module.IPlugin

/**
 * A push plugin, as the channel config names it for the Push module. Its other functions are
 * reached by name with the params map (PushModule.callFunc).
 */
interface IPushTemplate : IPlugin {
    /** The push registration (e.g. the device token), or null while there is none. */
    fun getRegistration(): String?
}
