package com.dh.usdk.core.internal.utils

import com.dh.ulibrary.model.ulog.ULogClient

object ULogUtils {
    /** Sends a report event (type "event" and so on, with its point id) to the log service. */
    @JvmStatic
    fun sendReportEvent(type: String, name: String, id: String, json: String) =
        ULogClient.sendHighEvent(name, "$type:$id", json)
}
