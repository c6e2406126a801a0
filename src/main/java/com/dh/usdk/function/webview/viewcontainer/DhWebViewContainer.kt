/*
 * Hosts a WebView in an Activity-backed container. onCreate inflates the layout, builds the web
 * view and its controls, then attaches a JS bridge and a keyboard popup whose height reports are
 * forwarded to the page. showNavigation switches the chrome between two states: a
 * back/forward/refresh bar, or a transparent page with only a close button. Which state applies
 * depends on full-screen mode and DhWebAttributes. Messages to the page go through send, which
 * wraps a method name in JSON, Base64-encodes it and hands it to the bridge. show, hide and
 * destroy map onto onStart, onStop and onDestroy, and onDestroy tears down the web view and clears
 * the references that later calls check for null.
 */
package com.dh.usdk.function.webview.viewcontainer

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.dh.usdk.function.webview.bean.DhWebAttributes
import com.dh.usdk.function.webview.bridge.DhWebViewBridge
import com.dh.usdk.function.webview.interfaces.IWebViewJSMessage
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.utils.Base64Util
import com.dh.usdk.function.webview.utils.DhWebViewUtil
import com.dh.usdk.function.webview.utils.KeyboardPopWindow
import com.dh.usdk.function.webview.utils.SystemUIUtils
import com.dhu.function.webview.R

import org.json.JSONObject

class DhWebViewContainer(context: Activity, bundle: Bundle) : BaseWebView(context, bundle), IWebViewModules,
    IWebViewJSMessage {
    private var dhWebView: DhWebView? = null
    private var progressBar: ProgressBar? = null
    var loadingFl: FrameLayout? = null
    var loadingIv: ImageView? = null

    var boardPop: KeyboardPopWindow? = null
    private var navigationRl: RelativeLayout? = null
    var closeIv: ImageView? = null

    /**
     * Theme color string, empty until the "theme_color" extra or setThemeColor supplies one. It is
     * resolved through SystemUIUtils.getColor for the navigation bar, the progress tint and the
     * root background.
     */
    var backgroundColor = ""
    /**
     * Last height reported by KeyboardPopWindow, exposed through getBoardHeight so the page can
     * read it after receiving "onKeyBoardHeight".
     */
    var keyBoardHeight = 0
    /**
     * Set by updateNav from canGoBack or by setCanGoBack. When false, goBack closes the container
     * instead of navigating.
     */
    var isCanBack = false
    /**
     * Last value passed to setWebProgress. showNavigation only reveals the close button while this
     * is below 100.
     */
    private var webProgress = 0

    var messageCallback: IWebViewMessage? = null
    var jsMessage: DhWebViewBridge? = null
    /**
     * Starts as portrait and is overwritten from "game_ori" in onCreate. It is handed to
     * KeyboardPopWindow and returned by getOri.
     */
    private var webViewOri: Int
    var backIv: ImageView? = null
    var aheadIv: ImageView? = null
    /**
     * When true, a back request is delegated to the page as "setBackAction" instead of being
     * handled natively.
     */
    var webBack = false
    var attributes: DhWebAttributes? = null
    private var webRootLl: LinearLayout? = null
    private var loadingAnimator: ObjectAnimator? = null

    init {
        attributes = DhWebAttributes()
        webViewOri = Configuration.ORIENTATION_PORTRAIT
    }

    fun setMessageObserver(callback: IWebViewMessage) {
        this.messageCallback = callback
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (bundle != null) {
            // Bundle.getInt returns 0 when "game_ori" is absent, which is
            // Configuration.ORIENTATION_UNDEFINED, not portrait.
            webViewOri = bundle.getInt("game_ori")
        }
        addRootView(LayoutInflater.from(mActivity).inflate(R.layout.dh_function_webview, null) as ViewGroup)
        var themeColor: String? = null
        bundle?.let {
            themeColor = bundle.getString("theme_color")
        }
        // A missing or empty theme_color leaves backgroundColor as it was.
        val length = themeColor?.length ?: 0
        if (length > 0) {
            backgroundColor = themeColor!!
        }
        // The views must exist before the bridge wires up dhWebView. boardPop uses the orientation
        // read above.
        initView()
        jsMessage = DhWebViewBridge(this, this)
        DhWebViewUtil.initWebView(dhWebView, jsMessage!!, this)
        boardPop = KeyboardPopWindow(mActivity, webViewOri)
        // Each report is stored and announced to the page. A positive height stops here. Zero or a
        // negative value falls through: the root view requests focus so its key listener can
        // receive the back key again, system UI is re-hidden, and the height is clamped to 0 (for
        // example, -5 is stored as 0).
        boardPop!!.setWindowStateListener {
            LogWebUtils.i("keyBoardHeight=$it")
            keyBoardHeight = it
            send("onKeyBoardHeight")
            if (null == mRootView || keyBoardHeight > 0) {
                return@setWindowStateListener
            }
            if (mRootView.visibility == View.VISIBLE) {
                mRootView.requestFocus()
            }
            SystemUIUtils.hideSystemUI(mActivity)
            keyBoardHeight = 0
        }
    }

    private fun initView() {
        val layoutParams: FrameLayout.LayoutParams
        try {
            // If construction throws, the container is destroyed, dhWebView stays null and the views
            // are not set up. Later calls on it are null-safe.
            dhWebView = DhWebView(mActivity.applicationContext)
        } catch (e: Exception) {
            destroy()
            return
        }

        // MATCH_PARENT makes the web view fill webViewFrame.
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        dhWebView?.layoutParams = layoutParams
        findViewById<FrameLayout>(R.id.webViewFrame).addView(dhWebView)
        progressBar = findViewById(R.id.progressPb)
        loadingFl = findViewById(R.id.loadingFl)
        loadingIv = findViewById(R.id.loadingIv)
        closeIv = findViewById(R.id.closeIv)
        navigationRl = findViewById(R.id.navigationRl)
        webRootLl = findViewById(R.id.webRootLl)
        backIv = findViewById(R.id.backIv)
        aheadIv = findViewById(R.id.aheadIv)
        // A clickable, focusable root consumes touches and can take focus, which the key listener
        // below relies on.
        webRootLl?.isClickable = true
        webRootLl?.isFocusable = true
        /**
         * loading
         */
        val animator =
            ObjectAnimator.ofFloat(loadingIv, "rotation", 0f, 180f, 360f)
        // One turn of 360° every 700 ms, linear and repeating until onDestroy. It runs even while
        // the overlay starts hidden.
        animator.duration = 700
        animator.repeatCount = ValueAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.start()
        loadingAnimator = animator
        loadingFl?.visibility = View.GONE
        // progressTintList exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar?.progressTintList =
                ColorStateList.valueOf(SystemUIUtils.getColor(mActivity, backgroundColor))
        }
        // updateNav runs after each step so the arrow icons and isCanBack follow the new history
        // position.
        backIv?.setOnClickListener { v: View? ->
            dhWebView?.goBack()
            updateNav()
        }
        aheadIv?.setOnClickListener { v: View? ->
            dhWebView?.goForward()
            updateNav()
        }
        findViewById<ImageView>(R.id.refreshIv).setOnClickListener { v: View? ->
            dhWebView?.reload()
        }
        findViewById<ImageView>(R.id.outIv).setOnClickListener { v: View? -> destroy() }

        closeIv?.setOnClickListener { view -> destroy() }
        // Full screen goes through setFullAdaptation, which forces the navigation bar on.
        // Otherwise the showNav attribute decides.
        if (isFull) {
            setFullAdaptation()
        } else {
            attributes?.run {
                setWindowAdaptation(showNav)
            }
        }
        /**
         * 添加返回键监听
         */
        mRootView.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent?): Boolean {
                LogWebUtils.d("key   onKey")
                if (event != null) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            if (attributes?.canKeyGoBack == true)
                                goBack()
                        }
                        return true
                    }
                }
                return false
            }
        })
    }

    override fun onStart() {
        super.onStart()
        boardPop?.show()
    }

    override fun onStop() {
        super.onStop()
        boardPop?.close()
    }


    /**
     * This overload records nav in attributes.showNav before applying it. The public two-argument
     * overload does not.
     */
    private fun setWindowAdaptation(nav: Boolean) {
        super.setWindowAdaptation()
        if (null == mRootView) {
            return
        }
        attributes?.showNav = nav
        showNavigation(nav)
    }

    fun setWindowAdaptation(close: Boolean, nav: Boolean) {
        super.setWindowAdaptation()
        if (null == mRootView) {
            return
        }
        showNavigation(close, nav)
    }

    /**
     * With nav false, the web view goes transparent and the bar is hidden. The close button shows
     * only if close is requested and loading is unfinished: progress 60 shows it, 100 leaves it as
     * it was. With nav true, the web view is opaque, the bar takes the theme color, and the close
     * button is hidden. The progress bar ends up hidden in both cases.
     */
    private fun showNavigation(close: Boolean, nav: Boolean) {
        if (!nav) {
            dhWebView?.setBackgroundColor(Color.TRANSPARENT)
            dhWebView?.getBackground()?.setAlpha(0)
            navigationRl?.visibility = View.GONE
            if (close) {
                if (webProgress < 100) {
                    closeIv?.visibility = View.VISIBLE
                }
            } else {
                closeIv?.visibility = View.GONE
            }
            navigationRl?.setBackgroundColor(Color.TRANSPARENT)
        } else {
            val color = mActivity.resources
                .getString(R.color.webView_background)
            dhWebView?.setBackgroundColor(Color.parseColor(color))
            dhWebView?.getBackground()?.setAlpha(255)
            closeIv?.visibility = View.GONE
            progressBar?.visibility = View.GONE
            navigationRl?.visibility = View.VISIBLE
            navigationRl?.setBackgroundColor(SystemUIUtils.getColor(mActivity, backgroundColor))
        }
        progressBar?.visibility = View.GONE
    }


    fun showNavigation(nav: Boolean) {
        showNavigation(true, nav)
    }

    override fun setOrientation(orientation: Int) {
        super.setOrientation(orientation)
    }

    /**
     * isFull is set only after the root view is confirmed, then the navigation bar is shown.
     */
    override fun setFullAdaptation() {
        super.setFullAdaptation()
        if (null == mRootView) {
            return
        }
        isFull = true
        showNavigation(true)
    }

    /**
     * Logs the URL's identity hash and then the URL, and delegates loading to DhWebViewUtil. The
     * close button is made visible so the user can leave while the page loads.
     */
    fun load(webAttr: DhWebAttributes) {
        LogWebUtils.i("load: " + System.identityHashCode(webAttr.loadUrl))
        LogWebUtils.i("load: " + webAttr.loadUrl)
        DhWebViewUtil.loadWebView(webAttr, dhWebView)
        closeIv?.visibility = View.VISIBLE
    }

    /**
     * create and load(String) do nothing. Loading goes through load(DhWebAttributes).
     */
    override fun create() {}
    override fun load(url: String) {}
    override fun refresh() {
        // clearCache(true) also removes disk-cached files before the reload.
        dhWebView?.clearCache(true)
        dhWebView?.reload()
    }

    /**
     * Order matters here. The spinner is cancelled and the observer notified before the base
     * teardown. The web view is cleared, blanked, destroyed and then detached from its parent.
     * Finally the fields are nulled so later calls on them do nothing.
     */
    override fun onDestroy() {
        isFull = true
        loadingAnimator?.cancel()
        messageCallback?.OnDestroy()
        super.onDestroy()
        dhWebView?.clearHistory() //清除历史记录

        dhWebView?.clearCache(false)
        dhWebView?.loadUrl("about:blank")
        dhWebView?.destroy()
        var rootView: ViewGroup? = null
        if (dhWebView?.parent is ViewGroup) {
            rootView = dhWebView?.parent as ViewGroup
        }
        if (rootView != null) rootView.removeView(dhWebView)
        messageCallback = null
        dhWebView = null
        jsMessage = null
        boardPop?.setWindowStateListener(null)
        boardPop = null
    }

    override fun show() {
        show(false)
    }

    /**
     * Restarts the keyboard popup. Only a full-screen show that asks to hide the bar calls
     * setWindowAdaptation(false), which hides it and stores showNav false. In landscape the bar is
     * padded on both sides by the larger of rect.left and rect.right: left 80 and right 0 give 80
     * on each side.
     */
    override fun show(hideNavigationBar: Boolean) {
        onStart()
        if (hideNavigationBar && isFull) {
            setWindowAdaptation(hideNavigationBar.not())
        }
        if (mActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val max = Math.max(rect.left, rect.right)
            if (max > 0) {
                navigationRl?.setPadding(max, 0, max, 0)
            }
        }
    }

    /**
     * Stops the keyboard popup and tells the observer the container was hidden.
     */
    override fun hide() {
        onStop()
        messageCallback?.OnHide()
    }

    override fun destroy() {
        onDestroy()
    }

    override fun stop() {
        dhWebView?.stopLoading()
    }

    override fun goForward() {
        if (dhWebView?.canGoForward() == true) {
            dhWebView?.goForward()
        }
    }

    /**
     * If the page has claimed back handling, it receives "setBackAction". Otherwise nothing
     * happens unless canKeyGoBack is true. In that case the container closes when isCanBack is
     * false or there is no history, and navigates back otherwise.
     */
    override fun goBack() {
        if (webBack) {
            send("setBackAction")
        } else
        if (attributes?.canKeyGoBack == true) {
            if (isCanBack.not() || dhWebView?.canGoBack() != true) {
                onDestroy()
            } else {
                dhWebView?.goBack()
            }
        }
    }

    override fun getWebView(): WebView? {
        return dhWebView
    }

    override fun getRootView(): ViewGroup? {
        return mRootView
    }

    override fun getIMessage(): IWebViewMessage? {
        return messageCallback
    }

    override fun getActivity(): Activity {
        return mActivity
    }

    /**
     * Returns the progress bar when loadProcess is set, otherwise the spinner overlay.
     */
    override fun getWebProgressView(): View? {
        return if (attributes?.loadProcess == true) {
            progressBar
        } else loadingFl
    }

    /**
     * The bar updates only in loadProcess mode, but webProgress is always recorded for
     * showNavigation.
     */
    override fun setWebProgress(progress: Int) {
        if (attributes?.loadProcess == true) {
            progressBar?.progress = progress
        }
        webProgress = progress
    }

    override fun getClose(): ImageView? {
        return closeIv
    }

    override fun getFull(): Boolean {
        return isFull
    }

    override fun getOri(): Int {
        return webViewOri
    }

    override fun setCanGoBack(canBack: Boolean) {
        isCanBack = canBack
    }

    override fun getWebViewRect(): Rect {
        return rect
    }

    override fun getBoardHeight(): Int {
        return keyBoardHeight
    }

    /**
     * For example, send("onKeyBoardHeight") builds {"native_method":"onKeyBoardHeight"} and
     * Base64-encodes it. If encoding yields null, nothing is sent.
     */
    override fun send(data: String) {
        val obj = JSONObject()
        obj.put("native_method", data)
        Base64Util.encodeBase64(obj.toString())?.run {
            jsMessage?.send(this)
        }
    }

    /**
     * evaluateJavascript needs API 19; older versions fall back to a javascript: URL. data is
     * placed inside a single-quoted JS string literal.
     */
    override fun onMessage(data: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dhWebView?.evaluateJavascript("javascript:DhWebViewBridge.onMessage('$data')",
                ValueCallback { s -> LogWebUtils.d("onReceiveValue：$s") })
        } else {
            dhWebView?.loadUrl("javascript:DhWebViewBridge.onMessage('$data')")
        }
    }

    /**
     * With no web view, both comparisons see null, not false. The else branches then run: the
     * icons show as enabled and isCanBack becomes true.
     */
    override fun updateNav() {
        if (dhWebView?.canGoForward() == false) {
            aheadIv?.setImageResource(R.drawable.dhweb_unable_forward)
        } else {
            aheadIv?.setImageResource(R.drawable.dhweb_forward)
        }
        if (dhWebView?.canGoBack() == false) {
            isCanBack = false
            backIv?.setImageResource(R.drawable.dhweb_unable_back)
        } else {
            isCanBack = true
            backIv?.setImageResource(R.drawable.dhweb_back)
        }
    }

    override fun updateAlbumMaxCount(count: Int) {
        dhWebView?.updateMaxAlbum(count)
    }

    override fun setBackAction(webBack: Boolean) {
        this.webBack = webBack
    }

    /**
     * Reapplies the new color to the navigation bar, the progress tint and the root background.
     */
    override fun setThemeColor(color: String) {
        backgroundColor = color
        navigationRl?.setBackgroundColor(SystemUIUtils.getColor(mActivity, backgroundColor))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar?.progressTintList =
                ColorStateList.valueOf(SystemUIUtils.getColor(mActivity, backgroundColor))
        }
        setRootBackgroundColor(SystemUIUtils.getColor(mActivity, backgroundColor))
    }

}
