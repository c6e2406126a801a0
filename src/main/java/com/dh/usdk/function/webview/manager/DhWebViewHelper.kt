/*
 * Drives a web view for a Unity-hosted game: calls from the game are relaunched as coroutines on
 * the main dispatcher, where they record settings in a DhWebAttributes and a DhWebLocation and
 * forward them to a DhWebViewContainer built asynchronously from an activity. Container events
 * pass through the private message relay to whatever observer setMessageObserver installed. The
 * expected order is construct, create (records orientation, registers with DhWebViewManager,
 * attaches the relay, fills the user agent), configure, then show. show either draws the embedded
 * container or, when the requested orientation differs from the game's and supportTurnWindow has
 * not disabled it, starts DhWebActivity with the attributes and relay packed into the intent.
 */
package com.dh.usdk.function.webview.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import com.dh.usdk.function.webview.bean.DhWebAttributes
import com.dh.usdk.function.webview.bean.DhWebLocation
import com.dh.usdk.function.webview.interfaces.IWebViewAttributes
import com.dh.usdk.function.webview.interfaces.IWebViewBase
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.support.ualbum.common.IntentBundle
import com.dh.usdk.function.webview.viewcontainer.DhWebActivity
import com.dh.usdk.function.webview.viewcontainer.DhWebViewActivityManager
import com.dh.usdk.function.webview.viewcontainer.DhWebViewContainer
import com.dhu.function.webview.R
import com.unity3d.player.UnityPlayer
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class DhWebViewHelper : IWebViewBase, IWebViewAttributes {

    /**
     * Observer set by setMessageObserver; while null, every relayed event is dropped.
     */
    private var outsideMessage: IWebViewMessage? = null
    /**
     * Fixed relay given to the container and to DhWebActivity, so the observer can be swapped
     * later without re-registering anything.
     */
    private val message: IWebViewMessage
    /**
     * Accumulated by the setters and pushed to the container on load and show; cleared by destroy.
     */
    private var attributes = DhWebAttributes()
    /**
     * Position, size, gravity and orientation for the embedded view; replaced by a fresh instance
     * in setFullScreen.
     */
    private var location = DhWebLocation();
    /**
     * Null until the constructor's coroutine runs, and again after OnDestroy; every use is
     * null-safe, so calls made while it is null have no effect on the view.
     */
    var webView: DhWebViewContainer? = null

    @SuppressLint("StaticFieldLeak")
    var mContext: Activity? = null
    /**
     * Set by setOrientation: true when the requested orientation differs from originalOri.
     */
    var useActivity: Boolean = false
    /**
     * Null until create runs, so a setOrientation call before create compares against null and
     * sets useActivity to true for any orientation.
     */
    var originalOri: Int? = null;
    /**
     * Cleared by supportTurnWindow(true), which forces the embedded path even when useActivity is
     * true.
     */
    var canUseActivity: Boolean = true

    constructor() {
        LogWebUtils.d("DhWebVIewHelper constructor");
        // Views are built on the main thread; if neither mContext nor Unity's current activity is
        // set, webView stays null.
        GlobalScope.launch(Dispatchers.Main) {
            if (mContext == null) {
                mContext = UnityPlayer.currentActivity
            }
            LogWebUtils.d("DhWebVIewHelper constructor activity:${System.identityHashCode(mContext)}");
            webView = mContext?.let { DhWebViewContainer(it, Bundle()) }
        }
        message = object : IWebViewMessage {
            override fun OnJsFuncCall(msg: String?) {
                outsideMessage?.OnJsFuncCall(msg)
            }

            override fun OnMessageReceived(msg: String?) {
                outsideMessage?.OnMessageReceived(msg)
            }

            override fun OnPageStart(url: String?) {
                outsideMessage?.OnPageStart(url)
            }

            override fun OnPageProgressChanged(url: String?, progress: Float) {
                outsideMessage?.OnPageProgressChanged(url, progress)
            }

            override fun OnPageError(url: String, code: Int, msg: String?) {
                outsideMessage?.OnPageError(url, code, msg)
            }

            override fun OnPageFinish(url: String?) {
                outsideMessage?.OnPageFinish(url)
            }

            // Unregisters before notifying the observer, then drops the observer, container and
            // activity so the helper holds no references to them.
            override fun OnDestroy() {
                DhWebViewManager.getInstance().removeHelper(this@DhWebViewHelper);
                outsideMessage?.OnDestroy()
                outsideMessage = null
                webView = null
                mContext = null
            }

            override fun OnHide() {
                outsideMessage?.OnHide()
            }
        }
    }

    /**
     * Same setup as the no-argument constructor, but uses the given activity instead of Unity's
     * current one.
     */
    constructor(context: Activity) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper constructor(context)");
            mContext = context
            LogWebUtils.d("DhWebVIewHelper constructor activity:${System.identityHashCode(context)}");
            mContext?.let {
                webView = DhWebViewContainer(it, Bundle())
            }
        }
        message = object : IWebViewMessage {
            override fun OnJsFuncCall(msg: String?) {
                outsideMessage?.OnJsFuncCall(msg)
            }

            override fun OnMessageReceived(msg: String?) {
                outsideMessage?.OnMessageReceived(msg)
            }

            override fun OnPageStart(url: String?) {
                outsideMessage?.OnPageStart(url)
            }

            override fun OnPageProgressChanged(url: String?, progress: Float) {
                outsideMessage?.OnPageProgressChanged(url, progress)
            }

            override fun OnPageError(url: String, code: Int, msg: String?) {
                outsideMessage?.OnPageError(url, code, msg)
            }

            override fun OnPageFinish(url: String?) {
                outsideMessage?.OnPageFinish(url)
            }

            override fun OnDestroy() {
                DhWebViewManager.getInstance().removeHelper(this@DhWebViewHelper);
                outsideMessage?.OnDestroy()
                outsideMessage = null
                webView = null
                mContext = null
            }

            override fun OnHide() {
                outsideMessage?.OnHide()
            }
        }
    }

    /**
     * Safe to call at any time, because the relay reads this field on each event.
     */
    fun setMessageObserver(message: IWebViewMessage) {
        this.outsideMessage = message
    }

    /**
     * A null url is ignored; a non-null one is stored in attributes, so a later show also carries
     * it.
     */
    override fun load(url: String?) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper load: $url");
            if (url != null) {
                attributes.loadUrl = url;
                webView?.load(attributes)
            }
        }
    }

    override fun create() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper create");
            // Remember the game's current orientation so the web page can restore it later.
            originalOri = if (mContext?.resources?.configuration?.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            };
            val bundle = Bundle();
            // Passed to the container so it knows the game's orientation; the non-null assertion
            // holds because the value was assigned just above.
            bundle.putInt("game_ori", originalOri!!)
            webView?.onCreate(bundle)
            // The helper is registered only when an activity exists.
            if (mContext != null) {
                DhWebViewManager.getInstance().addHelper(this@DhWebViewHelper);
            }
            webView?.setMessageObserver(message)
            // The web view's default user agent is used only when the caller has not set one
            // through setUserAgent.
            if (attributes.userAgent.isEmpty()) {
                attributes.userAgent = webView?.webView?.settings?.userAgentString.toString();
            }
            LogWebUtils.d("DhWebVIewHelper userAgentString: ${attributes.userAgent}");
        }
    }

    override fun show() {
        show(false)
    }

    override fun show(hideNavigationBar: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper show:${hideNavigationBar}");
            // Falls back to the navigation bar colour resource; Integer.toHexString of an ARGB int
            // such as 0xFF3366CC gives "#ff3366cc".
            if (attributes.themeColor.isEmpty()) {
                val colorVal = mContext!!.resources.getColor(R.color.webView_navBar);
                attributes.themeColor = "#${Integer.toHexString(colorVal)}";
                LogWebUtils.d("DhWebVIewHelper ThemeColor ${Integer.toHexString(colorVal)}");
            }
            LogWebUtils.d("DhWebVIewHelper ThemeColor ${attributes.themeColor}");
            // Activity path only when the orientation differs and turning windows is not disabled;
            // otherwise all attributes and the location are pushed to the embedded container
            // before showing it.
            when {
                useActivity && canUseActivity -> showActivity(hideNavigationBar);
                else -> {
                    webView?.setThemeColor(attributes.themeColor)
                    webView?.attributes = attributes
                    webView?.setViewAttributes(location)
                    webView?.show(hideNavigationBar);
                }
            }
        }
    }

    /**
     * The relay is wrapped with IntentBundle so the activity can report events back through this
     * helper; showNav is the inverse of hideNav, and game_ori is null if create has not run.
     */
    fun showActivity(hideNav: Boolean) {
        val intent = Intent(mContext!!, DhWebActivity::class.java)
        intent.putExtra(
            "web_message",
            IntentBundle.create("web_message", message)
        );
        attributes.showNav = !hideNav
        intent.putExtra("web_attributes", attributes)
        intent.putExtra("game_ori", originalOri as Serializable?)
        intent.putExtra("web_ori", location.orientation)
        LogWebUtils.d("DhWebViewHelper IWebViewMessage:${System.identityHashCode(message)}");
        mContext?.startActivity(intent)
    }

    override fun refresh() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper refresh");
            webView?.refresh()
        }
    }

    override fun hide() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper hide");
            webView?.hide()
        }
    }

    /**
     * The container is destroyed and both settings objects are reset via reSet, so settings made
     * before destroy are not carried into a later use.
     */
    override fun destroy() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper destroy");
            webView?.destroy()
            attributes.reSet()
            location.reSet()
        }
    }

    override fun stop() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper stop");
            webView?.stop()
        }
    }

    override fun goForward() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper goForward");
            webView?.goForward()
        }
    }

    override fun goBack() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper goBack");
            webView?.goBack()
        }
    }

    /**
     * Stores the size and reapplies the whole location immediately when a container exists.
     */
    override fun setSize(width: Int, height: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper setSize: $width, $height");
            location.width = width
            location.height = height
            webView?.setViewAttributes(location)
        }
    }

    override fun setPoint(x: Float, y: Float) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper setPoint: $x, $y");
            location.x = x
            location.y = y
            webView?.setViewAttributes(location)
        }
    }


    /**
     * Replacing location discards any size, point, gravity and orientation set earlier;
     * useActivity keeps its value.
     */
    override fun setFullScreen() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper setFullScreen");
            location = DhWebLocation()
            webView?.setFullAdaptation()
        }
    }

    /**
     * Inverted: true disables the activity path and false allows it.
     */
    override fun supportTurnWindow(value: Boolean) {
        LogWebUtils.d("DhWebVIewHelper supportTurnWindow");
        canUseActivity = !value;
    }

    override fun showBackAndForwardBtn(visible: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper showNavigation");
            webView?.showNavigation(visible)
        }
    }

    override fun setGravity(gravity: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper setGravity: ${gravity}");
            location.gravity = gravity
            webView?.setViewAttributes(location)
        }
    }

    /**
     * Runs on the calling thread, not on the main dispatcher. For example, if create recorded
     * SCREEN_ORIENTATION_LANDSCAPE and SCREEN_ORIENTATION_PORTRAIT is passed, useActivity becomes
     * true and show opens DhWebActivity.
     */
    override fun setOrientation(orientation: Int) {
        LogWebUtils.d("DhWebVIewHelper setOrientation: ${orientation}");
        location.orientation = orientation
        useActivity = originalOri != orientation
    }

    /**
     * Null is ignored and keeps the current value.
     */
    override fun setUserAgent(userAgent: String?) {
        LogWebUtils.d("DhWebVIewHelper setUserAgent: $userAgent");
        userAgent?.let {
            attributes.userAgent = it
        }
    }

    override fun getUserAgent(): String {
        LogWebUtils.d("DhWebVIewHelper getUserAgent");
        return attributes.userAgent;
    }

    /**
     * This and the following setters only record into attributes; they reach the view on the next
     * load or show.
     */
    override fun setDefaultFontSize(size: Float) {
        LogWebUtils.d("DhWebVIewHelper setDefaultFontSize $size");
        attributes.defaultFontSize = size;
    }

    override fun setZoomable(able: Boolean) {
        attributes.zoomable = able
        LogWebUtils.d("DhWebVIewHelper setZoomable ${attributes.zoomable}");
    }

    /**
     * Records whether the back key may navigate back; read through isCanBack.
     */
    override fun canGoBack(canBack: Boolean) {
        LogWebUtils.d("DhWebVIewHelper canGoBack $canBack");
        attributes.canKeyGoBack = canBack;
    }

    override fun isShowProgress(showProgress: Boolean) {
        LogWebUtils.d("DhWebVIewHelper isShowProgress $showProgress");
        attributes.loadProcess = showProgress
    }

    /**
     * Applied to the container at once and also stored in DhWebViewActivityManager, without
     * switching to the main dispatcher.
     */
    override fun setThemeColor(themeColor: String) {
        LogWebUtils.d("DhWebVIewHelper setThemeColor $themeColor");
        attributes.themeColor = themeColor
        webView?.setThemeColor(attributes.themeColor);
        DhWebViewActivityManager.getInstance().themeColor = attributes.themeColor;
    }

    fun isCanBack(): Boolean {
        LogWebUtils.d("DhWebVIewHelper isCanBack ${attributes.canKeyGoBack}");
        return attributes.canKeyGoBack
    }

    /**
     * The message is forwarded unchanged to the container on the main dispatcher; nothing happens
     * when no container exists.
     */
    fun callJsFunc(msg: String?) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper callJsFunc: $msg");
            webView?.callJsFunc(msg)
        }
    }

    /**
     * Switches logging globally through LogWebUtils, not just for this helper.
     */
    fun setDebug(debug: Boolean) {
        LogWebUtils.setDebug(debug);
    }
}
