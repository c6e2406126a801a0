package com.dh.usdk.function.webview.viewcontainer

import com.dh.usdk.function.webview.interfaces.IActivityWebViewManager

/** The open DhWebActivity, and the theme colour the helpers set for it. */
class DhWebViewActivityManager {
    private object Holder {
        val holder = DhWebViewActivityManager()
    }

    companion object {
        @JvmStatic
        fun getInstance() = Holder.holder
    }

    var webViewManager: IActivityWebViewManager? = null

    /** An open DhWebActivity takes it at once. */
    var themeColor = ""
        set(value) {
            field = value
            webViewManager?.setThemeColor(value)
        }

    fun onDestroy() {
        webViewManager = null
    }
}
