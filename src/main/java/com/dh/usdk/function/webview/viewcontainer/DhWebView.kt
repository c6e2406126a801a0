/*
 * Keeps the chrome and page clients passed to the two setters in fields, so updateMaxAlbum can
 * later reach the chrome client and change its album limit when that client is a
 * DhWebChromeClient.
 */
package com.dh.usdk.function.webview.viewcontainer

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dh.usdk.function.webview.DhWebChromeClient

/**
 * @Desc 用于适配相册大小配置的webview
 */
class DhWebView(context: Context) : WebView(context) {
    var chromeClient: WebChromeClient? = null
    var client: WebViewClient? = null

    override fun setWebChromeClient(client: WebChromeClient?) {
        super.setWebChromeClient(client)
        this.chromeClient = client
    }

    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)
        this.client = client
    }

    /**
     * 更新相册最大可选数
     *
     * @param maxCount
     */
    fun updateMaxAlbum(maxCount: Int) {
        // The property is copied into a local value so the `is` check can smart-cast it. Any other
        // kind of chrome client, or none, leaves the call with no effect.
        val chromeClient = this.chromeClient
        if (chromeClient is DhWebChromeClient) {
            chromeClient.albumMaxCount = maxCount
        }
    }
}
