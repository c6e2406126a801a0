package com.dh.usdk.function.webview.interfaces

/** What a web view tells its observer (Unity's, through DhWebViewHelper.setMessageObserver). */
interface IWebViewMessage {
    /** A message of the page's that the bridge doesn't handle itself. */
    fun OnJsFuncCall(msg: String?)

    /** A uniwebview: url's decoded message. */
    fun OnMessageReceived(msg: String?)

    fun OnPageStart(url: String?)

    fun OnPageProgressChanged(url: String?, progress: Float)

    fun OnPageError(url: String, code: Int, msg: String?)

    fun OnPageFinish(url: String?)

    fun OnDestroy()

    fun OnHide()
}
