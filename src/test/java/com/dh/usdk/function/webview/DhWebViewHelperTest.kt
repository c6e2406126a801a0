/*
 * Drives DhWebViewHelper the way the Unity side does, inside a Robolectric game activity, and
 * checks what the page's observer receives. RecordingMessage records each observer call as a
 * string, in order. The WebView engine does not run here, so the tests play its callbacks
 * themselves. They call the client methods the shadow captured and push base64 JSON into the
 * registered bridge as the page would. They read the page's answer by decoding the last evaluated
 * onMessage script. Tests run idle() after acting so that anything posted to the main looper has
 * run before they assert.
 */
package com.dh.usdk.function.webview

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.content.Context
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.FrameLayout
import com.dh.ulibrary.awaitMain
import com.dh.usdk.function.webview.bridge.DhWebViewBridge
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.function.webview.manager.DhWebViewHelper
import com.dh.usdk.function.webview.utils.Base64Util
import com.dh.usdk.function.webview.viewcontainer.DhWebActivity
import com.dh.usdk.function.webview.viewcontainer.DhWebViewContainer
import com.dh.usdk.interactive.unity.UnityPlayerDhUActivity
import com.dh.usdk.support.ualbum.FakeMediaStore
import com.dh.usdk.support.ualbum.common.IntentBundle
import com.dhu.function.webview.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Records what a page tells Unity's observer. */
class RecordingMessage : IWebViewMessage {
    val seen = mutableListOf<String>()
    override fun OnJsFuncCall(msg: String?) { seen += "OnJsFuncCall $msg" }
    override fun OnMessageReceived(msg: String?) { seen += "OnMessageReceived $msg" }
    override fun OnPageStart(url: String?) { seen += "OnPageStart $url" }
    override fun OnPageProgressChanged(url: String?, progress: Float) { seen += "OnPageProgressChanged $progress" }
    override fun OnPageError(url: String, code: Int, msg: String?) { seen += "OnPageError $url $code" }
    override fun OnPageFinish(url: String?) { seen += "OnPageFinish $url" }
    override fun OnDestroy() { seen += "OnDestroy" }
    override fun OnHide() { seen += "OnHide" }
}

/** The web view as Unity drives it; the WebView engine's callbacks are played on its clients. */
@RunWith(RobolectricTestRunner::class)
class DhWebViewHelperTest {
    private lateinit var game: UnityPlayerDhUActivity
    private lateinit var helper: DhWebViewHelper
    private val observer = RecordingMessage()
    private val url = "https://example.invalid/a"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each getter reads afresh, so after destroy it fails instead of returning a stale view.
     */
    private val container: DhWebViewContainer get() = helper.webView!!
    private val web get() = container.webView!!
    private val shadow: ShadowWebView get() = shadowOf(web)
    private val root get() = container.rootView!!
    private fun navBar() = root.findViewById<View>(R.id.navigationRl)!!

    @Before
    fun setUp() {
        game = Robolectric.buildActivity(UnityPlayerDhUActivity::class.java).setup().get()
        helper = DhWebViewHelper()
        helper.setMessageObserver(observer)
        helper.create()
        idle()
    }

    private fun loadAndShow() {
        helper.load(url)
        helper.show()
        idle()
    }

    /** A message from the page, and the page's last answer. */
    private fun page(json: String) {
        (shadow.getJavascriptInterface("DhWebViewBridge") as DhWebViewBridge).send(Base64Util.encodeBase64(json)!!)
        idle()
    }

    /**
     * The page's answer is the base64 JSON inside the last onMessage('...') call that the helper
     * evaluated.
     */
    private fun answer(): JSONObject = JSONObject(
        Base64Util.decodeBase64(shadow.lastEvaluatedJavascript.substringAfter("onMessage('").substringBefore("')"))!!)

    /**
     * A bare main-frame GET request for feeding onReceivedError.
     */
    private fun mainFrame(target: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(target)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun aPageLoadsOverTheGameAndReportsItsLoad() {
        loadAndShow()
        // The page is added straight onto the game's decor view, not into a separate activity.
        assertSame(game.window.decorView, root.parent)
        assertEquals(View.VISIBLE, root.visibility)
        assertEquals(url, shadow.lastLoadedUrl)

        val client = shadow.webViewClient
        client.onPageStarted(web, url, null)
        shadow.webChromeClient.onProgressChanged(web, 40)
        client.onPageFinished(web, url)
        // A host-lookup failure reaches the observer as OnPageError with the engine's code, -2
        // here.
        client.onReceivedError(web, mainFrame("$url/x"), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "no host"
        })
        // The finish that follows an error is not reported as OnPageFinish, as the expected list
        // below shows.
        client.onPageFinished(web, "$url/x")
        // A certificate error ends the load, whatever the certificate names.
        client.onReceivedSslError(web, SslErrorHandler(), SslError(SslError.SSL_EXPIRED, SslCertificate("a", "b", "", ""), "$url/s"))
        client.onPageFinished(web, "$url/s")
        idle()
        // Progress 40 arrives as the float 40.0, and the SSL error is reported with code 0.
        assertEquals(listOf("OnPageStart $url", "OnPageProgressChanged 40.0", "OnPageFinish $url", "OnPageError $url/x -2",
            "OnPageError $url/s 0"), observer.seen)
    }

    @Test
    fun theAttributesChangeTheShownView() {
        // Every attribute is set before load and show, so the test checks that they are applied
        // when the view appears.
        helper.setSize(300, 200)
        helper.setPoint(10f, 20f)
        helper.setGravity(Gravity.BOTTOM)
        helper.showBackAndForwardBtn(false)
        helper.isShowProgress(true)
        helper.setThemeColor("#336699")
        helper.setUserAgent("Game/1.0")
        helper.setZoomable(true)
        helper.setDefaultFontSize(20f)
        loadAndShow()
        val params = root.layoutParams as FrameLayout.LayoutParams
        // Size, point and gravity land on the root's FrameLayout params: 300x200 at margins 10 and
        // 20, aligned to the bottom.
        assertEquals(listOf(300, 200, 10, 20, Gravity.BOTTOM),
            listOf(params.width, params.height, params.leftMargin, params.topMargin, params.gravity))
        // Hiding the back and forward buttons hides the whole navigation bar.
        assertEquals(View.GONE, navBar().visibility)
        assertSame(root.findViewById<View>(R.id.progressPb)!!, container.webProgressView)
        assertEquals(0xFF336699.toInt(), (navBar().background as ColorDrawable).color)
        // The user agent set earlier is both read back and applied to the WebView settings.
        assertEquals("Game/1.0", helper.getUserAgent())
        assertEquals("Game/1.0", web.settings.userAgentString)
        assertTrue(web.settings.supportZoom())
        assertEquals(20, web.settings.defaultFontSize)

        // Full screen and the buttons can change after show, and the change is applied to the
        // visible view.
        helper.setFullScreen()
        helper.showBackAndForwardBtn(true)
        idle()
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.layoutParams.width)
        assertEquals(View.VISIBLE, navBar().visibility)

        // canGoBack(false): the back key is the page's but neither goes back nor closes it.
        helper.canGoBack(false)
        assertTrue(backKey())
        assertSame(game.window.decorView, root.parent)
    }

    @Test
    fun anotherOrientationOpensThePageInItsOwnActivity() {
        // An orientation other than the game's moves the page into DhWebActivity, and the in-game
        // root stays hidden.
        helper.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        helper.isShowProgress(true)
        loadAndShow()
        assertEquals(View.GONE, root.visibility)
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(DhWebActivity::class.java.name, intent.component!!.className)

        val controller = Robolectric.buildActivity(DhWebActivity::class.java, intent).setup()
        val page = controller.get()
        // Landscape is requested as sensor landscape, so either landscape side is allowed.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.requestedOrientation)
        assertEquals(url, shadowOf(page.dhWebView).lastLoadedUrl)
        // The standalone activity finds its own progress bar when progress is on.
        assertSame(page.findViewById<View>(R.id.progressPb), page.webProgressView)
        shadowOf(page.dhWebView).webViewClient.onPageFinished(page.dhWebView, url)
        // Destroying the activity reports OnDestroy to the same observer, which reaches the
        // activity through its intent.
        controller.destroy()
        assertEquals(listOf("OnPageFinish $url", "OnDestroy"), observer.seen)
    }

    /** A device whose WebView package is missing or being updated. */
    @Implements(WebView::class)
    class MissingWebView : ShadowWebView() {
        @Implementation
        protected fun __constructor__(context: Context) {
            // Every WebView construction throws, as on a device without a usable WebView package.
            throw IllegalStateException("no WebView package")
        }
    }

    @Test
    @Config(shadows = [MissingWebView::class])
    fun withoutAWebViewBothScreensClose() {
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // Collects anything sent to the thread's uncaught-exception handler while create runs, and
        // restores the previous handler afterwards.
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            DhWebViewHelper().create()
            idle()
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        // create must survive the missing engine without a crash, and the standalone activity must
        // finish at once.
        assertEquals(listOf<Throwable>(), crashes)
        val intent = Intent(game, DhWebActivity::class.java).putExtra("web_message", IntentBundle.create("web_message", observer))
        assertTrue(Robolectric.buildActivity(DhWebActivity::class.java, intent).setup().get().isFinishing)
    }

    /**
     * Sends a real back key to the game activity and runs the looper, returning whether the key
     * was consumed.
     */
    private fun backKey() =
        game.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)).also { idle() }

    @Test
    fun hideDestroyAndTheNavigationCalls() {
        loadAndShow()
        // A second load and two history entries give the page somewhere to go back to.
        helper.load("$url/2")
        idle()
        shadow.pushEntryToHistory(url)
        shadow.pushEntryToHistory("$url/2")
        shadow.webViewClient.onPageFinished(web, "$url/2")
        helper.refresh()
        helper.stop()
        helper.goForward()
        idle()
        // Only refresh reloads; stop and goForward must not.
        assertEquals(1, shadow.reloadInvocations)

        // The back key goes back while the page has history, and closes it at its first page.
        assertTrue(backKey())
        assertEquals(1, shadow.goBackInvocations)
        shadow.webViewClient.onPageFinished(web, url)

        helper.hide()
        idle()
        assertEquals(View.GONE, root.visibility)
        // A hidden page leaves the key to the game.
        backKey()
        assertSame(game.window.decorView, root.parent)
        helper.show()
        idle()
        // Keeps the views, because the getters fail once destroy clears helper.webView.
        val webView = web
        val rootView = root
        assertTrue(backKey())
        assertNull(rootView.parent)
        // Closing at the first page destroys the WebView, detaches the root and clears
        // helper.webView.
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(helper.webView)
        assertEquals(listOf("OnHide", "OnDestroy"), observer.seen.takeLast(2))
    }

    @Test
    fun theBridgeAnswersWithTheGamesData() {
        // Game data set on the activity before loading is what the bridge hands back.
        game.setConfigUrl("""{"vsn_addr":"http://127.0.0.1:1/"}""")
        game.enterGame("""{"roleId":"r1","level":3}""")
        game.updateInitData("""{"server_id":"s1"}""")
        loadAndShow()
        // Each native_method gets an answer keyed by its own name, and getGameData bundles the
        // role and game info.
        page("""{"native_method":"getRoleInfo"}""")
        assertEquals("r1", answer().getJSONObject("getRoleInfo").getString("roleId"))
        page("""{"native_method":"getUrlInfo"}""")
        assertEquals("http://127.0.0.1:1/", answer().getJSONObject("getUrlInfo").getString("vsn_addr"))
        page("""{"native_method":"getGameInfo"}""")
        assertEquals("s1", answer().getJSONObject("getGameInfo").getString("server_id"))
        page("""{"native_method":"getGameData"}""")
        val data = answer().getJSONObject("getGameData")
        assertEquals(3, data.getJSONObject("getRoleInfo").getInt("level"))
        assertEquals("com.dh.usdk.demo", data.getJSONObject("getGameInfo").getString("bundleId"))
        page("""{"native_method":"getScreenRect"}""")
        assertEquals(0, answer().getJSONObject("getScreenRect").getInt("left"))
        page("""{"native_method":"onKeyBoardHeight"}""")
        assertEquals(0, answer().getInt("onKeyBoardHeight"))
    }

    @Test
    fun theBridgeActsOnThePagesMessages() {
        loadAndShow()
        // Messages naming a native_method carry their argument under the same name.
        page("""{"native_method":"setThemeColor","setThemeColor":{"navigationBar":"#112233"}}""")
        assertEquals(0xFF112233.toInt(), (navBar().background as ColorDrawable).color)
        // The count arrives as a string and still sets the chrome client's album limit.
        page("""{"native_method":"setImageMaxCount","setImageMaxCount":{"count":"3"}}""")
        assertEquals(3, (shadow.webChromeClient as DhWebChromeClient).albumMaxCount)
        // Sharing starts a chooser whose wrapped intent carries the URL as its text.
        page("""{"native_method":"callShare","callShare":{"url":"https://example.invalid/s"}}""")
        val share = shadowOf(game).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://example.invalid/s", share.getStringExtra(Intent.EXTRA_TEXT))
        // A message without native_method goes to the observer as OnJsFuncCall, carrying the raw
        // JSON.
        page("""{"action":"buy"}""")
        shadow.webViewClient.shouldOverrideUrlLoading(web, "uniwebview://" + Base64Util.encodeBase64("hello"))
        // callJsFunc sends the game's JSON to the page through the same onMessage channel.
        helper.callJsFunc("""{"from":"game"}""")
        idle()
        assertEquals("game", answer().getString("from"))

        // With a back action the page gets the back key.
        page("""{"native_method":"setBackAction","setBackAction":{"type":true,"actionName":"onBack"}}""")
        assertTrue(backKey())
        // The answer names the registered action, and no goBack happens.
        assertEquals("onBack", answer().getJSONObject("setBackAction").getString("actionName"))
        assertEquals(0, shadow.goBackInvocations)
        // The page itself can hide and destroy the view, which is reported as OnHide and
        // OnDestroy.
        page("""{"native_method":"hide"}""")
        page("""{"native_method":"destroy"}""")
        assertEquals(listOf("OnJsFuncCall {\"action\":\"buy\"}", "OnMessageReceived hello", "OnHide", "OnDestroy"),
            observer.seen)
    }

    @Test
    fun theFileChooserAnswersWithThePickedImagesOrNull() {
        // Seeds the fake media store with two 64x64 images and no videos. It also grants storage
        // permission so the album can read them.
        Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media")
        FakeMediaStore.images.apply { clear(); putAll(mapOf(1 to 100L, 2 to 300L)) }
        FakeMediaStore.videos.clear()
        (1..2).forEach { FakeMediaStore.writeImage(it, 64, 64) }
        shadowOf(game.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        loadAndShow()
        val answers = mutableListOf<List<Uri>?>()
        // Each chooser answer is recorded as a list, or as null when the picker is quit.
        val choose = { shadow.webChromeClient.onShowFileChooser(web, ValueCallback { answers += it?.toList() }, null) }
        // The album is the latest dialog once it shows, polled until it does.
        fun album() = awaitMain { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        // Clicks a view in the open album and lets its posted work run.
        fun tap(id: Int) {
            album().findViewById<View>(id)!!.performClick()
            idle()
        }
        choose()
        val grid = album().findViewById<androidx.recyclerview.widget.RecyclerView>(com.dh.usdk.support.ualbum.R.id.control_grid)!!
        // Ticks the first grid cell, which the expected answer shows to be image 2, then confirms
        // through tip_text.
        grid.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(com.dh.usdk.support.ualbum.R.id.grid_checkbox)!!.performClick()
        tap(com.dh.usdk.support.ualbum.R.id.tip_text)
        choose()
        // Quitting the second chooser answers null rather than an empty list.
        tap(com.dh.usdk.support.ualbum.R.id.quit)
        assertEquals(listOf(listOf(Uri.parse("content://media/external/images/media/2")), null), answers)
    }
}
