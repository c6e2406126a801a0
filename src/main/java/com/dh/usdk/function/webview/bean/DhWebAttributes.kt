package com.dh.usdk.function.webview.bean

import java.io.Serializable

/** How a page is loaded and shown; DhWebActivity gets it in its intent. */
class DhWebAttributes : Serializable {
    var loadUrl = ""

    /** Empty: the WebView's own. */
    var userAgent = ""

    /** "#rrggbb"; empty: the webView_navBar colour. */
    var themeColor = ""
    var showNav = true

    /** Not above 0: the WebView's own. */
    var defaultFontSize = 0f
    var zoomable = false
    var canKeyGoBack = true
    var loadProcess = false

    fun reSet() {
        loadUrl = ""
        userAgent = ""
        themeColor = ""
        showNav = true
        defaultFontSize = 0f
        zoomable = false
        canKeyGoBack = true
        loadProcess = false
    }
}
