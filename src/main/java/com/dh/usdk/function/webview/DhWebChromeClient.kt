/*
 * Connects WebView chrome events to the shared IWebViewModules. File chooser requests go to a
 * FileChooserBridge built from the modules' activity. Progress updates drive the progress and
 * close views on the main dispatcher. HTML5 fullscreen video is shown by wrapping the supplied
 * view in a FullscreenView added to the activity's decor view. onShowCustomView and
 * onHideCustomView share playView, customViewCallback and fullView, so a hide does work only after
 * a show has stored a view. While fullscreen, back navigation is blocked through canGoBack and
 * DhWebViewManager's stopBack flag, and hiding restores both.
 */
package com.dh.usdk.function.webview

import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.dh.usdk.function.webview.baseview.FullscreenView
import com.dh.usdk.function.webview.bridge.FileChooserBridge
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.manager.DhWebViewManager
import com.dh.usdk.function.webview.utils.SystemUIUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DhWebChromeClient : WebChromeClient {


    var webViewModules: IWebViewModules? = null                      // 对象调用接口

    /**
     * Passed unchanged to openAlbum on every file chooser request.
     */
    var albumMaxCount = -1     // 从相册选择最大图片数
    private var playView: View? = null
    private var customViewCallback: CustomViewCallback? = null
    private var fullView: FullscreenView? = null
    /**
     * 0 means not yet measured; showCustomView reads it on the first fullscreen and keeps it
     * afterwards.
     */
    private var navigationHeight = 0    // NavigationBar
    private var fileChooserBridge: FileChooserBridge? = null


    constructor()

    constructor(modules: IWebViewModules) : this() {
        this.webViewModules = modules
        // The bridge exists only when the modules already hold an activity; otherwise it stays
        // null and onShowFileChooser returns false.
        fileChooserBridge = webViewModules?.activity?.let {
            FileChooserBridge(it, webViewModules!!)
        }
    }


    // 打开文件选择器
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        LogWebUtils.i("onShowFileChooser()")
        fileChooserBridge?.openAlbum(albumMaxCount,filePathCallback)

        // Returning true keeps WebView waiting for filePathCallback to be answered, so the chooser
        // stays owned by the bridge. Without a bridge, false tells WebView that no chooser opened.
        return fileChooserBridge != null
    }

    override fun getVideoLoadingProgressView(): View? {
        LogWebUtils.i("getVideoLoadingProgressView()")
        return super.getVideoLoadingProgressView()
    }


    // 更新进度
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        LogWebUtils.i("onProgressChanged:$newProgress")
        webViewModules?.iMessage?.OnPageProgressChanged(view?.url,newProgress.toFloat())
        // The iMessage callback above runs at once, while these view changes are queued on the
        // main dispatcher and run later.
        GlobalScope.launch(Dispatchers.Main) {
            webViewModules?.webProgress = newProgress
            if (webViewModules?.full == false){
                webViewModules?.close?.visibility = View.GONE
            }
            // At 100 both the close and progress views are hidden; any other value shows the
            // progress view.
            if (newProgress == 100) {
                webViewModules?.close?.visibility = View.GONE
                webViewModules?.webProgressView?.visibility = View.GONE
            } else {
                webViewModules?.webProgressView?.visibility = View.VISIBLE
            }
            // Focus is requested again on every progress update, but only while the root view is
            // visible.
            if (webViewModules?.rootView?.visibility == View.VISIBLE) {
                webViewModules?.requestFocus()
            }
        }
        super.onProgressChanged(view, newProgress)
    }


    // 全屏显示View
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        LogWebUtils.i("onShowCustomView()")
        // The callback and view are stored even if showCustomView returned early for lack of an
        // activity, so a later hide still notifies the callback.
        showCustomView(view)
        customViewCallback = callback
        playView = view
    }

    // 取消全屏显示View
    override fun onHideCustomView() {
        LogWebUtils.i("onHideCustomView ...")
        // Guards against a hide with no prior show or a second hide in a row.
        if (playView == null) {
            return
        }
        hidePlayView(playView!!)
        playView = null
        customViewCallback?.onCustomViewHidden()
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        LogWebUtils.i("onReceivedTitle()")
        super.onReceivedTitle(view, title)
    }


    private fun showCustomView(view: View?) {
        val activity = webViewModules?.activity ?: return
        webViewModules?.canGoBack = false
        DhWebViewManager.instance.stopBack = true

        if (navigationHeight == 0) {
            navigationHeight = SystemUIUtils.getNavigationBarHeight(activity)
        }

        // Adding to the decor view lets the fullscreen container cover the whole window above the
        // web content.
        val webRoot = activity.window.decorView as ViewGroup
        fullView = FullscreenView(activity)
        val frameLayoutParams =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        fullView?.addView(view)
        webRoot.addView(fullView, frameLayoutParams)

        val ori = webViewModules?.ori
        val rect = webViewModules?.webViewRect
        // A null ori counts as not 0 and takes the top/bottom branch. For example, ori 1 with
        // rect.top 40 and rect.bottom 60 gives 60 padding at top and bottom. Focus goes back to
        // the root view only when a rect exists.
        if (rect != null){
            // ori 为 0 时左右留白，其余情况上下留白
            when {
                ori != 0 -> {
                    val padding = rect.top.coerceAtLeast(rect.bottom)
                    fullView?.setPadding(0, padding, 0, padding)
                }
                else -> {
                    val padding = rect.left.coerceAtLeast(rect.right)
                    fullView?.setPadding(padding, 0, padding, 0)
                }
            }
            webViewModules?.rootView?.requestFocus()
        }
    }

    private fun hidePlayView(view: View) {
        val activity = webViewModules?.activity ?: return
        webViewModules?.canGoBack = true
        DhWebViewManager.instance.stopBack = false

        val webRoot = activity.window.decorView as ViewGroup
        // The player view leaves the container before the container leaves the decor view;
        // clearing fullView makes the next show build a fresh one.
        fullView?.removeView(view)
        webRoot.removeView(fullView)

        webViewModules?.rootView?.requestFocus()
        fullView = null
    }


}
