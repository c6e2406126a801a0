package com.dh.usdk.module.download.internal

import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.core.internal.interfaces.module.IPlugin

object ULogUtils {
    /** Sends a line of the download to the log service, under name with the plugin's versions. */
    @JvmStatic
    fun sendLog(name: String, plugin: IPlugin, msg: String) =
        ULogClient.sendHighEvent(name, "${plugin.getPluginVersion()}:${plugin.getChannelVersion()}", msg)
}
