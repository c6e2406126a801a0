/*
 * Runs a full-screen WebView activity that is set up from intent extras: orientation, a
 * DhWebAttributes object (theme color, navigation bar, progress style, back-key policy) and an
 * IWebViewMessage callback. onCreate inflates the layout, builds the WebView in initView, attaches
 * DhWebViewBridge, loads the first URL, hides the system UI, applies display-cutout padding and
 * registers itself with DhWebViewActivityManager, so other code drives it through
 * IActivityWebViewManager. Messages to the page leave through send, which wraps a method name in
 * JSON, passes it through Base64Util and hands it to the bridge. onMessage injects text into the
 * page's DhWebViewBridge.onMessage. Keyboard height, safe-area insets and load progress are kept
 * in fields that the interface getters expose.
 */
package com.dh.usdk.function.webview.viewcontainer

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.DisplayCutout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.dh.usdk.function.webview.bean.DhWebAttributes
import com.dh.usdk.function.webview.bridge.DhWebViewBridge
import com.dh.usdk.function.webview.interfaces.IActivityWebViewManager
import com.dh.usdk.function.webview.interfaces.IWebViewJSMessage
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.utils.Base64Util
import com.dh.usdk.function.webview.utils.DhWebViewUtil
import com.dh.usdk.support.ualbum.common.ObjectWrapperForBinder
import com.dh.usdk.function.webview.utils.SoftKeyBoardListener
import com.dh.usdk.function.webview.utils.SystemUIUtils
import com.dhu.function.webview.R

import org.json.JSONObject

class DhWebActivity : Activity(), IWebViewModules, IWebViewJSMessage, IActivityWebViewManager {
  /**
   * Holds the raw "web_ori" extra, which getOri returns and which is also passed to the keyboard
   * listener.
   */
  private var webViewOri = Configuration.ORIENTATION_PORTRAIT
  /**
   * 窗口根布局
   */
  private var mRootView: View? = null
  /**
   * Theme color string. It stays empty unless attributes carry a non-empty themeColor or
   * setThemeColor replaces it, and SystemUIUtils turns it into the system bar, navigation bar and
   * progress tint colors.
   */
  var backgroundColor = ""

  var backIv: ImageView? = null
  var aheadIv: ImageView? = null
  /**
   * Written by updateNav and setCanGoBack. onBackPressed steps back in web history only when this
   * flag and WebView.canGoBack are both true.
   */
  var isCanBack = false

  private var webRootLl: LinearLayout? = null
  private var loadingAnimator: ObjectAnimator? = null
  private var navigationRl: RelativeLayout? = null
  private var progressBar: ProgressBar? = null
  var loadingFl: FrameLayout? = null
  var loadingIv: ImageView? = null
  var closeIv: ImageView? = null
  var dhWebView: DhWebView? = null

  private var jsMessage: DhWebViewBridge? = null
  private var messageCallback: IWebViewMessage? = null

  /**
   * Replaced in onCreate by the serializable extra. If that extra is absent it becomes null, so
   * there is no first load, no navigation setup and the back key is ignored.
   */
  private var attributes: DhWebAttributes? = DhWebAttributes()
  /**
   * Last value given to setWebProgress. showNavigation uses it to show the close button while the
   * page is below 100.
   */
  private var webProgress = 0
  var keyBoardHeight = 0
  /**
   * Stores inset distances rather than coordinates: right and bottom are distances from those
   * screen edges. It stays all zero below API 28 or without a cutout.
   */
  private val rect = Rect()  //安全区域
  /**
   * When true, the back key is handed to the page as "setBackAction" instead of being acted on
   * natively.
   */
  var webBack = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    LogWebUtils.d("DhWebActivity onCreate")
    mRootView = LayoutInflater.from(this).inflate(R.layout.dh_function_webview, null)

    // 初始化屏幕方向
    webViewOri = intent.getIntExtra("web_ori", 0)
    // A missing extra gives 0, which is not ORIENTATION_PORTRAIT (1), so it locks to sensor
    // landscape, as does any value other than portrait.
    requestedOrientation = if (webViewOri == Configuration.ORIENTATION_PORTRAIT) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

    // 初始化参数
    attributes = intent.getSerializableExtra("web_attributes") as DhWebAttributes?
    val themeColor = attributes?.themeColor
    if (themeColor != null && themeColor.isNotEmpty()) backgroundColor = themeColor

    // 初始化消息通道
    val bundle = intent.getBundleExtra("web_message")
    // The callback arrives wrapped in an ObjectWrapperForBinder stored under "web_message" inside
    // the "web_message" bundle. Its data becomes the IWebViewMessage that getIMessage returns and
    // onDestroy notifies.
    var data: Any? = null; if (bundle != null) data = bundle.get("web_message"); messageCallback = (data as ObjectWrapperForBinder).data as IWebViewMessage?
    LogWebUtils.d("DhWebActivity IWebViewMessage:" + System.identityHashCode(messageCallback))

    // 创建WebView
    setContentView(mRootView)
    // This must follow setContentView because the findViewById calls in initView look up views in
    // mRootView. It must also precede the bridge and load, which need dhWebView.
    initView()
    jsMessage = DhWebViewBridge(this, this)
    DhWebViewUtil.initWebView(dhWebView, jsMessage!!, this)

    // 入口：首次加载URL
    attributes?.let { load(it) }

    // 设置状态栏颜色
    SystemUIUtils.setSystemsBarColor(this, backgroundColor)
    // setFullPaddings posts its work to the decor view, so the cutout padding is applied after
    // this call returns.
    SystemUIUtils.hideSystemUI(this)
    setFullPaddings()

    //注册
    DhWebViewActivityManager.getInstance().webViewManager = this

    // Showing and hiding the keyboard both record the height for getBoardHeight and notify the
    // page with "onKeyBoardHeight". Hiding also reapplies the hidden system UI.
    SoftKeyBoardListener.setListener(this, webViewOri, object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
      override fun keyBoardShow(height: Int) {
        keyBoardHeight = height
        send("onKeyBoardHeight")
      }

      override fun keyBoardHide(height: Int) {
        keyBoardHeight = height
        SystemUIUtils.hideSystemUI(this@DhWebActivity)
        send("onKeyBoardHeight")
      }
    })
  }

  /**
   * 初始化布局
   */
  private fun initView() {
    // If the WebView cannot be built, the activity finishes, dhWebView stays null and no view is set
    // up, so every later access goes through a safe call.
    try {
      dhWebView = DhWebView(this)
    } catch (e: Exception) {
      destroy()
      return
    }
    // The WebView starts fully transparent. showNavigation, called at the end of initView, makes
    // it opaque.
    dhWebView?.setBackgroundColor(Color.TRANSPARENT)
    dhWebView?.background?.setAlpha(0)

    val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)

    dhWebView?.layoutParams = params

    // The WebView fills the webViewFrame container from the layout.
    this.findViewById<FrameLayout>(R.id.webViewFrame)!!.addView(dhWebView)
    progressBar = findViewById(R.id.progressPb)
    loadingFl = findViewById(R.id.loadingFl)
    loadingIv = findViewById(R.id.loadingIv)
    closeIv = findViewById(R.id.closeIv)
    navigationRl = findViewById(R.id.navigationRl)
    webRootLl = findViewById(R.id.webRootLl)

    backIv = this.findViewById(R.id.backIv)
    aheadIv = this.findViewById(R.id.aheadIv)

    // The loading icon turns a full circle every 700 ms until onDestroy, while its container stays
    // hidden until it is used as the progress view.
    val animator = ObjectAnimator.ofFloat(loadingIv, "rotation", 0f, 180f, 360f)
    animator.duration = 700
    animator.repeatCount = ValueAnimator.INFINITE
    animator.interpolator = LinearInterpolator()
    animator.start()
    loadingAnimator = animator
    loadingFl?.visibility = View.GONE

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      progressBar?.progressTintList = ColorStateList.valueOf(SystemUIUtils.getColor(this, backgroundColor))
    }

    // After each navigation click, updateNav refreshes the arrow icons and isCanBack.
    backIv?.setOnClickListener {
      dhWebView?.goBack()
      updateNav()
    }
    aheadIv?.setOnClickListener {
      dhWebView?.goForward()
      updateNav()
    }
    findViewById<ImageView>(R.id.refreshIv)!!.setOnClickListener { dhWebView?.reload() }
    // Both exit buttons only finish, without the history and cache clearing that destroy performs.
    findViewById<ImageView>(R.id.outIv)!!.setOnClickListener { finish() }
    closeIv?.setOnClickListener { finish() }

    // 初始化界面配置
    attributes?.let {
      // showProgress is false here, so the progress bar starts hidden even when the navigation bar
      // is shown.
      showNavigation(false, it.showNav)
    }
  }

  override fun onResume() {
    LogWebUtils.d("DhWebActivity onResume")
    SystemUIUtils.setSystemsBarColor(this, backgroundColor)
    SystemUIUtils.hideSystemUI(this)
    super.onResume()
  }

  override fun onDestroy() {
    LogWebUtils.d("DhWebActivity onDestroy")
    // The manager is notified first, then the spinner stops. The callback gets OnDestroy and is
    // dropped, so getIMessage returns null afterwards.
    DhWebViewActivityManager.getInstance().onDestroy()
    loadingAnimator?.cancel()
    messageCallback?.OnDestroy()
    messageCallback = null
    super.onDestroy()
  }

  /**
   * Without navigation, the bar and progress are hidden and the close button is shown. With
   * navigation, the bar takes the theme color and the close button is shown only while webProgress
   * is below 100. This method never hides closeIv itself.
   */
  private fun showNavigation(showProgress: Boolean, showNav: Boolean) {
    // This replaces the transparent background set in initView with an opaque one.
    dhWebView?.setBackgroundColor(Color.parseColor(resources.getString(R.color.webView_background)))
    dhWebView?.background?.setAlpha(255)
    //设置导航
    if (!showNav) {
      progressBar?.visibility = View.GONE
      navigationRl?.visibility = View.GONE
      closeIv?.visibility = View.VISIBLE
      navigationRl?.setBackgroundColor(Color.TRANSPARENT)
    } else {
      if (webProgress < 100) closeIv?.visibility = View.VISIBLE
      //进度条显示或隐藏
      if (showProgress) {
        progressBar?.visibility = View
          .VISIBLE
      } else {
        progressBar?.visibility = View.GONE
      }
      navigationRl?.visibility = View.VISIBLE
      navigationRl?.setBackgroundColor(SystemUIUtils.getColor(this, backgroundColor))
    }
  }

  fun setMessageObserver(callback: IWebViewMessage) {
    messageCallback = callback
  }

  /**
   * 设置刘海屏全屏间距
   */
  private fun setFullPaddings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val decorView = window.decorView
      // rootWindowInsets is read inside post, after the decor view is attached, because it can be
      // null before that.
      decorView.post {
        val windowInsets = decorView.rootWindowInsets
        var displayCutout: DisplayCutout? = null
        if (windowInsets != null) {
          displayCutout = windowInsets.displayCutout
        }
        if (displayCutout != null) { //记录安全区域
          LogWebUtils.e("DhWebActivity 安全区域距离屏幕左边的距离 SafeInsetLeft:" + displayCutout.safeInsetLeft)
          LogWebUtils.e("DhWebActivity 安全区域距离屏幕右部的距离 SafeInsetRight:" + displayCutout.safeInsetRight)
          LogWebUtils.e("DhWebActivity 安全区域距离屏幕顶部的距离 SafeInsetTop:" + displayCutout.safeInsetTop)
          LogWebUtils.e("DhWebActivity 安全区域距离屏幕底部的距离 SafeInsetBottom:" + displayCutout.safeInsetBottom)
          rect.left = displayCutout.safeInsetLeft
          rect.top = displayCutout.safeInsetTop
          rect.right = displayCutout.safeInsetRight
          rect.bottom = displayCutout.safeInsetBottom
        }
        // 判断是不是刘海屏
        var rectList: List<Rect>? = null
        if (displayCutout != null) {
          rectList = displayCutout.boundingRects
        }
        if (rectList != null) {
          // An empty boundingRects list means no cutout region, and the padding is reset.
          if (rectList.size == 0) { // 不是刘海屏
            LogWebUtils.e("DhWebActivity 不是刘海屏")
            setFillPaddings(0, 0, 0, 0)
          } else  // 是刘海屏
          {
            setFillPaddings(
              displayCutout!!.safeInsetLeft,
              displayCutout.safeInsetTop,
              displayCutout.safeInsetRight,
              displayCutout.safeInsetBottom
            )
            LogWebUtils.e("DhWebActivity 刘海屏数量:" + rectList.size)
            for (rect in rectList) { //如存在刘海，遍历出来
              LogWebUtils.e("DhWebActivity 刘海屏区域：$rect")
            }
          }
        }
        SystemUIUtils.hideSystemUI(this)
      }
    }
  }

  /**
   * 设置刘海屏全屏间距
   */
  private fun setFillPaddings(left: Int, top: Int, right: Int, bottom: Int) {
    // In landscape, the navigation bar gets the larger of the left and right insets from rect on
    // both sides. For example, left 0 and right 88 give 88 and 88, which keeps the bar symmetric.
    // The root view padding is always reset to zero.
    if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
      val rlPadding = Math.max(rect.left, rect.right)
      if (rlPadding > 0) {
        navigationRl?.setPadding(rlPadding, 0, rlPadding, 0)
      }
    }
    mRootView?.setPadding(0, 0, 0, 0)
  }

  /**
   * Hands the whole attribute set to DhWebViewUtil.loadWebView and makes the close button visible
   * for the new page.
   */
  fun load(webAttr: DhWebAttributes) {
    LogWebUtils.i("load: " + System.identityHashCode(webAttr.loadUrl))
    LogWebUtils.i("load: " + webAttr.loadUrl)
    DhWebViewUtil.loadWebView(webAttr, dhWebView)
    closeIv?.visibility = View.VISIBLE
  }

  /**
   * These interface members are intentionally empty in this activity.
   */
  override fun create() {}
  override fun load(url: String?) {}

  override fun refresh() {
    // Passing true also removes disk-cached files, so the reload fetches again.
    dhWebView?.clearCache(true)
    dhWebView?.reload()
  }

  override fun hide() {
    finish()
  }

  override fun show() {}
  override fun show(hideNavigationBar: Boolean) {}

  /**
   * The WebView is blanked and destroyed before finishing. When initView calls this after
   * construction failed, dhWebView is null and only finish runs.
   */
  override fun destroy() {
    dhWebView?.clearHistory()
    dhWebView?.clearCache(false)
    dhWebView?.loadUrl("about:blank")
    dhWebView?.destroy()
    finish()
  }

  override fun stop() {
    dhWebView?.stopLoading()
  }

  override fun goForward() {
    dhWebView?.goForward()
  }

  /**
   * This routes through onBackPressed so that the webBack and canKeyGoBack rules apply here too.
   */
  override fun goBack() {
    onBackPressed()
  }

  override fun requestFocus() {}
  override fun getWebView(): WebView? {
    return dhWebView
  }

  override fun getRootView(): ViewGroup? {
    return mRootView as ViewGroup
  }

  override fun getIMessage(): IWebViewMessage? {
    return messageCallback
  }

  override fun getActivity(): Activity {
    return this
  }

  /**
   * 进度条视图
   */
  override fun getWebProgressView(): View? {
    // When loadProcess is true the progress bar is the progress view. Otherwise the spinning
    // loadingFl overlay is used.
    return if (attributes?.loadProcess == true) progressBar else loadingFl
  }

  /**
   * The bar is updated only in loadProcess mode, but webProgress is always recorded for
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

  override fun getFull(): Boolean? {
    return true
  }

  override fun getOri(): Int {
    return webViewOri
  }

  override fun setCanGoBack(canBack: Boolean) {
    isCanBack = canBack
  }

  override fun getWebViewRect(): Rect? {
    return rect
  }

  override fun getBoardHeight(): Int {
    return keyBoardHeight
  }

  override fun setBackAction(webBack: Boolean) {
    this.webBack = webBack
  }

  override fun updateAlbumMaxCount(count: Int) {
    dhWebView?.updateMaxAlbum(count)
  }

  /**
   * This syncs both arrow icons with the WebView history and keeps isCanBack in step with
   * canGoBack.
   */
  override fun updateNav() {
    if (dhWebView != null && dhWebView!!.canGoForward()) {
      aheadIv?.setImageResource(R.drawable.dhweb_forward)
    } else {
      aheadIv?.setImageResource(R.drawable.dhweb_unable_forward)
    }
    if (dhWebView != null && dhWebView!!.canGoBack()) {
      isCanBack = true
      backIv?.setImageResource(R.drawable.dhweb_back)
    } else {
      isCanBack = false
      backIv?.setImageResource(R.drawable.dhweb_unable_back)
    }
  }

  //拦截
  override fun onBackPressed() {
    // The checks run in order: page-handled back first, then the canKeyGoBack policy, then web
    // history, and finally the default finish.
    if (webBack) {
      send("setBackAction")
      return
    }
    // A false value, or null attributes, swallows the back key entirely.
    if (attributes?.canKeyGoBack != true) {
      return   //不可主动关闭,则不能使用返回键
    }
    if (isCanBack && dhWebView != null && dhWebView!!.canGoBack()) {
      dhWebView?.goBack()
    } else {
      super.onBackPressed()
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    LogWebUtils.d("DhWebActivity onConfigurationChanged:" + newConfig.orientation)
    // Rotation changes which edges the cutout sits on, so the insets are read again.
    setFullPaddings()
  }

  /**
   * Stores the color so that onResume reapplies it to the system bars, and recolors the navigation
   * bar and progress tint now.
   */
  override fun setThemeColor(color: String) {
    backgroundColor = color
    navigationRl?.setBackgroundColor(SystemUIUtils.getColor(this, color))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      progressBar?.progressTintList = ColorStateList.valueOf(SystemUIUtils.getColor(this, backgroundColor))
    }
    SystemUIUtils.setSystemsBarColor(this, backgroundColor)
  }

  /**
   * For example, send("onKeyBoardHeight") builds {"native_method":"onKeyBoardHeight"} and encodes
   * it. A null encoding sends nothing.
   */
  override fun send(data: String) {
    val jObject = JSONObject()
    jObject.put("native_method", data)
    val encoded = Base64Util.encodeBase64(jObject.toString())
    if (encoded != null) jsMessage?.send(encoded)
  }

  /**
   * The data is inserted as a single-quoted JavaScript string literal. From API 19 the script runs
   * through evaluateJavascript and its result is logged; older versions use a javascript: URL.
   */
  override fun onMessage(data: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      dhWebView?.evaluateJavascript("javascript:DhWebViewBridge.onMessage" + "('" + data + "')"
      ) { value -> LogWebUtils.d("onReceiveValue：$value") }
    } else {
      dhWebView?.loadUrl("javascript:DhWebViewBridge.onMessage" + "('" + data + "')")
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Regaining focus, for example after a dialog or the keyboard closes, reapplies the hidden
    // system UI.
    if (hasFocus) SystemUIUtils.hideSystemUI(this)
  }

}
