/*
 * Prepares a WebView in two steps: initWebView once turns on JavaScript and DOM storage, installs
 * the clients that report to the modules and exposes the bridge. Then loadWebView, for each page,
 * applies a DhWebAttributes and loads its url. localShareStart stands apart.
 */
package com.dh.usdk.function.webview.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.dh.usdk.function.webview.DhWebChromeClient
import com.dh.usdk.function.webview.DhWebViewClient
import com.dh.usdk.function.webview.bean.DhWebAttributes
import com.dh.usdk.function.webview.bridge.DhWebViewBridge
import com.dh.usdk.function.webview.interfaces.IWebViewModules

object DhWebViewUtil {
    /** The page's settings, the clients that report to modules, and the bridge as the page calls it. */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    @JvmStatic
    fun initWebView(webView: WebView?, bridge: DhWebViewBridge, modules: IWebViewModules) {
        // A null view is skipped silently, so callers need not check it.
        webView ?: return
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page's audio and video start without a tap.
            mediaPlaybackRequiresUserGesture = false
        }
        webView.webViewClient = DhWebViewClient(modules)
        webView.webChromeClient = DhWebChromeClient(modules)
        // The page reaches the bridge's exposed methods under the global name DhWebViewBridge.
        webView.addJavascriptInterface(bridge, "DhWebViewBridge")
    }

    /** Applies the attributes' user agent, font size and zoom, then loads their url. */
    @JvmStatic
    fun loadWebView(attributes: DhWebAttributes, webView: WebView?) {
        webView ?: return
        webView.settings.apply {
            // An empty user agent or a size not above 0 leaves the setting as it was, so a reused
            // WebView keeps an earlier page's value.
            if (attributes.userAgent.isNotEmpty()) userAgentString = attributes.userAgent
            if (attributes.defaultFontSize > 0) defaultFontSize = attributes.defaultFontSize.toInt()
            setSupportZoom(attributes.zoomable)
            builtInZoomControls = attributes.zoomable
            // Zoom is by pinch only: the on-screen zoom buttons stay hidden even when zoomable is
            // true.
            displayZoomControls = false
        }
        webView.loadUrl(attributes.loadUrl)
    }

    /** The system's share sheet for url. */
    @JvmStatic
    fun localShareStart(activity: Activity, url: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        // A null title lets the system use its own chooser title.
        activity.startActivity(Intent.createChooser(send, null))
    }
}
