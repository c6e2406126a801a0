/*
 * Records how each main-frame page load turned out and reports it through iMessage. The error
 * callbacks set webLoadSuccess or sslError and fill errMsg. onPageFinished then reports either
 * OnPageFinish or OnPageError and calls webStateReset, so errors count only if they arrive before
 * the finish of the same load. URL navigation is also routed here: http and https load in the same
 * WebView, uniwebview: URLs are decoded into messages, and any other scheme is handed to an
 * external activity.
 */
package com.dh.usdk.function.webview

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dh.usdk.function.webview.bean.DhWebPageErrorMsg
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.utils.Base64Util

class DhWebViewClient : WebViewClient {
    var webViewModules: IWebViewModules? = null                      // 对象调用接口

    /**
     * Starts true and is cleared only by main-frame network or HTTP errors.
     */
    private var webLoadSuccess = true                // Web页面是否加载成功
    private var sslError = false             // SSL证书错误
    /**
     * Reused across loads: webStateReset clears its fields instead of replacing the object.
     */
    var errMsg = DhWebPageErrorMsg()         // Web页面错误信息

    constructor()

    constructor(modules: IWebViewModules) : this() {
        this.webViewModules = modules
    }

    /**
     * Called only at the end of onPageFinished; onPageStarted does not reset, so an error recorded
     * before a start still applies to that finish.
     */
    private fun webStateReset() {
        webLoadSuccess = true
        sslError = false
        errMsg.code = 0
        errMsg.url = ""
        errMsg.msg = ""
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        LogWebUtils.d("onPageStarted=========url:$url")
        super.onPageStarted(view, url, favicon)
        webViewModules?.iMessage?.OnPageStart(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Only this String overload is overridden. On API 21+ with a non-null url it always
        // returns true, even when the branch below throws and the exception is swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && url != null) {
            LogWebUtils.d("shouldOverrideUrlLoading=========url:$url")
            try {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view?.loadUrl(url)
                } else if (url.startsWith("uniwebview:")) {
                    val strings: List<String> = url.split("//", limit = 2)
                    webViewModules?.iMessage?.OnMessageReceived(Base64Util.decodeBase64(strings[1].trim()))
                } else {
                    // Clearing component and selector leaves the intent to resolve by its data URI
                    // alone. If no app handles it, the exception is swallowed.
                    val intent = Intent().also {
                        it.action = Intent.ACTION_VIEW
                        it.data = Uri.parse(url)
                        it.addCategory(Intent.CATEGORY_BROWSABLE)
                        it.component = null
                        it.selector = null
                        it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    webViewModules?.activity?.startActivity(intent)
                }
            } catch (_: Exception) {
            }
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        LogWebUtils.d("onPageFinished: url=$url")
        // Navigation state is updated before the outcome is reported.
        webViewModules?.updateNav()
        super.onPageFinished(view, url)
        // Either flag selects the error path. After an SSL-only failure errMsg.code stays 0 from
        // the last reset.
        if (sslError == false && webLoadSuccess) {
            LogWebUtils.d("OnPageFinish: url=$url")
            webViewModules?.iMessage?.OnPageFinish(url)
        } else {
            LogWebUtils.d("OnPageError: url=${errMsg.url} code=${errMsg.code} msg=${errMsg.msg}")
            webViewModules?.iMessage?.OnPageError(errMsg.url, errMsg.code, errMsg.msg)
        }
        // Clears flags and errMsg so the next load starts as a success.
        webStateReset()
    }


    // SSL证书错误
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        LogWebUtils.d("onReceivedSslError")
        // 检查证书
        if (error == null) {
            sslError = true
        } else {
            // The default handling below cancels the load whatever the certificate holds, so every
            // error marks the page failed; a null error sets the flag with no message.
            sslError = true
            errMsg.msg = error.toString()
            errMsg.url = error.url
            LogWebUtils.d("onReceivedSslError: url=${errMsg.url}")
            LogWebUtils.d("onReceivedSslError: msg=${errMsg.msg}")
        }
        // The default handling cancels the connection; the flags above choose the event that is
        // reported.
        super.onReceivedSslError(view, handler, error)
    }


    // 网页加载出错
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        LogWebUtils.d("onReceivedError: url=" + request?.url)
        LogWebUtils.d("onReceivedError: errorCode=" + error?.errorCode)
        // Subresource failures are ignored. A later main-frame error overwrites the fields set by
        // an earlier one.
        if (request != null) {
            if (error != null && request.isForMainFrame) {
                webLoadSuccess = false
                errMsg.msg = error.toString()
                errMsg.url = request.url.toString()
                errMsg.code = error.errorCode
            }
        }
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogWebUtils.d("onReceivedHttpError: url=" + request?.url)
            // For example, a main-frame 404 with reason "Not Found" stores code 404 and msg "Not
            // Found". A null reason phrase becomes "".
            if (errorResponse != null && request != null) {
                if (request.isForMainFrame) {
                    errMsg.code = errorResponse.statusCode
                    errMsg.msg = errorResponse.reasonPhrase ?: ""
                    errMsg.url = request.url.toString()
                    webLoadSuccess = false
                    LogWebUtils.d("onReceivedHttpError: statusCode=" + errorResponse.statusCode)
                }
            }
        }
        super.onReceivedHttpError(view, request, errorResponse)
    }


}
