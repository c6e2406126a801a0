package com.dh.usdk.module.event.internal.interfaces.module

import com.dh.usdk.core.internal.interfaces.module.IPlugin

/** An event plugin of the Event module. */
interface IEventTemplate : IPlugin {
    /** eventType 201 or 204 with a key is an event to log; eventInfo is the event's JSON. */
    fun eventDataUpLoad(eventType: Int, key: String?, eventInfo: String?)
}
