package com.dh.usdk.module.event.internal.utils

import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.core.internal.interfaces.module.IPlugin

object ULogUtils {
    /** Sends a plugin's log line, with its versions, to the log service. */
    @JvmStatic
    fun sendLog(pluginName: String, plugin: IPlugin, msg: String) =
        ULogClient.sendHighEvent(pluginName, "${plugin.getPluginVersion()}/${plugin.getChannelVersion()}", msg)
}
