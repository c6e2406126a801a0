package com.dh.usdk.function.webview.interfaces

/** How a web view looks and behaves, as Unity sets it. */
interface IWebViewAttributes {
    fun setSize(width: Int, height: Int)

    fun setPoint(x: Float, y: Float)

    fun setFullScreen()

    /** True keeps the page in the game's view whatever its orientation. */
    fun supportTurnWindow(value: Boolean)

    fun showBackAndForwardBtn(visible: Boolean)

    fun setGravity(gravity: Int)

    fun setOrientation(orientation: Int)

    fun setUserAgent(userAgent: String?)

    fun getUserAgent(): String

    fun setDefaultFontSize(size: Float)

    fun setZoomable(able: Boolean)

    /** Whether the back key goes back in the page (and closes it at its first page). */
    fun canGoBack(canBack: Boolean)

    /** A progress bar (true) or the loading spinner while a page loads. */
    fun isShowProgress(showProgress: Boolean)

    fun setThemeColor(themeColor: String)
}
