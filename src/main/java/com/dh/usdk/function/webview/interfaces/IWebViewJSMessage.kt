package com.dh.usdk.function.webview.interfaces

/** The page's channel: send takes a Base64 message from the page, onMessage hands one to it. */
interface IWebViewJSMessage {
    fun send(data: String)

    fun onMessage(data: String)
}
