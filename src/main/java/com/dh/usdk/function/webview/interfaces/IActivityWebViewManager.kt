package com.dh.usdk.function.webview.interfaces

/** The shown DhWebActivity, as DhWebViewActivityManager reaches it. */
interface IActivityWebViewManager {
    fun setThemeColor(color: String)
}
