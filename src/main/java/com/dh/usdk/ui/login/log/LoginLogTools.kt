package com.dh.usdk.ui.login.log

import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.ui.login.constants.UILoginConst

/** The login's reports to the log service. */
object LoginLogTools {
    @JvmStatic
    fun sendLog(msg: String) = ULogClient.sendHighEvent(UILoginConst.PLUGIN_NAME, "log", msg)

    /** A failure worth a warning, with its kind ("101" a login, "103" a code request ...). */
    @JvmStatic
    fun sendWarningLoginLog(msg: String, type: String) =
        ULogClient.sendHighEvent(UILoginConst.PLUGIN_NAME, "warning:$type", msg)
}
