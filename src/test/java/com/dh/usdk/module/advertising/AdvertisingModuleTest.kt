/*
 * Runs the game's Advertising_ functions through UnityPlayerDhUActivity and checks four things:
 * the answers Unity receives, the banner view in the window, the log events sent to a StubServer,
 * and the static hooks of IronSource, ConsentInformation, AdValue and MobileAds. call sends one
 * function and waits until the requested number of answers has arrived, reducing each answer to
 * its statusCode and method_name. answers and data unwrap argsJson and the JSON text in its data
 * field. After every test the banner is deleted, so the next test starts without one.
 */
package com.dh.usdk.module.advertising

import android.content.pm.ApplicationInfo
import android.view.View
import android.view.ViewGroup
import com.dh.stubs.StubServer
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.awaitMain
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.core.DhUSdk
import com.dh.usdk.interactive.unity.UnityPlayerDhUActivity
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.ironsource.mediationsdk.IronSource
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The game's Advertising calls, through the channel config's AdvertisingModule and its admob plugin. */
@RunWith(RobolectricTestRunner::class)
class AdvertisingModuleTest {
    private val controller = Robolectric.buildActivity(UnityPlayerDhUActivity::class.java).setup()
    private val activity get() = controller.get()

    @After
    fun deleteBanner() = activity.callFuncWithCallback("Advertising_deleteAd", """{"advertising_type":"banner"}""", "Ads", "deleteAd")

    /** Calls Advertising_func as the game does; gives the first count answers Unity gets, as "code method_name". */
    private fun call(func: String, type: String, id: String, count: Int): List<String> {
        UnityPlayer.messages.clear()
        activity.callFuncWithCallback("Advertising_$func", """{"advertising_type":"$type","advertising_id":"$id"}""", "Ads", func)
        // With count 0 an empty list already passes the size check, so hideAd and deleteAd wait
        // for no answer. A reward show passes 4 and waits for opened, impression, earned reward
        // and closed.
        return awaitMain { answers().takeIf { it.size >= count } }.map { "${it.getInt("statusCode")} ${data(it).getString("method_name")}" }
    }

    private fun answers() = UnityPlayer.messages.map { JSONObject(it[2]).getJSONObject("argsJson") }

    private fun data(answer: JSONObject) = JSONObject(answer.getString("data"))

    private fun bannerRoot(): View? {
        val decor = activity.window.decorView as ViewGroup
        // The banner sits in a container added directly to the decor view. It is found as the
        // first child group whose own first child is an AdView.
        return (0 until decor.childCount).map { decor.getChildAt(it) }
            .firstOrNull { it is ViewGroup && it.childCount > 0 && it.getChildAt(0) is AdView }
    }

    @Test
    fun addAdBuildsTheBannerHiddenAndAnswersItsLoad() {
        // addAd builds the banner but leaves it GONE. An empty unit id answers -1 with err_msg
        // "code 1: The ad unit id is empty."; the banner is deleted first so that case is checked
        // on its own.
        assertEquals(listOf("0 onAdLoaded"), call("addAd", "banner", "unit-banner", 1))
        assertEquals(View.GONE, bannerRoot()!!.visibility)
        deleteBanner()
        assertEquals(listOf("-1 onAdLoaded"), call("addAd", "banner", "", 1))
        assertEquals("code 1: The ad unit id is empty.", data(answers()[0]).getString("err_msg"))
    }

    @Test
    fun showHideAndDeleteTheBanner() {
        call("addAd", "banner", "unit-banner", 1)
        val root = bannerRoot()!!
        // showAd turns the same container VISIBLE and answers onAdImpression. deleteAd detaches
        // it, so its parent becomes null.
        assertEquals(listOf("0 onAdImpression"), call("showAd", "banner", "unit-banner", 1))
        assertEquals(View.VISIBLE, root.visibility)
        call("hideAd", "banner", "unit-banner", 0)
        assertEquals(View.GONE, root.visibility)
        call("deleteAd", "banner", "unit-banner", 0)
        assertNull(root.parent)
    }

    @Test
    fun rewardLoadsThenShowsThroughToItsClose() {
        // An empty reward id fails its load with -1, while a named id loads. Showing it answers
        // the four events in order.
        assertEquals(listOf("-1 onAdLoaded"), call("addAd", "reward", "", 1))
        assertEquals(listOf("0 onAdLoaded"), call("addAd", "reward", "unit-reward", 1))
        assertEquals(listOf("0 onAdOpened", "0 onAdImpression", "0 onEarnedReward", "0 onAdClosed"),
            call("showAd", "reward", "unit-reward", 4))
        // A closed ad is gone: showing it again is showing an ad that is not loaded.
        assertEquals(listOf("-1 onAdOpened"), call("showAd", "reward", "unit-reward", 1))
    }

    @Test
    fun eachStepReportsItsEventPointAndThePaidEventItsRevenue() {
        val logService = StubServer()
        // The log URL points at the StubServer and paidMicros is set before any call. The finally
        // block undoes both so that other tests see neither.
        try {
            DhUSdk.getInstance().setConfigUrl(JSONObject().put(ULogClient.URL_KEY, logService.url()).toString())
            AdValue.paidMicros = 1_500_000
            call("addAd", "reward", "", 1)
            call("addAd", "reward", "unit-reward", 1)
            call("showAd", "reward", "unit-reward", 4)
            call("showAd", "reward", "unit-reward", 1)
            // The four calls log 12 events: 11 ad_click points and the single ad_admob paid event.
            // The points are sorted so the check does not depend on the order they arrive.
            val events = awaitMain { logService.logEvents().map { JSONObject(it) }.takeIf { it.size >= 12 } }
            val points = events.filter { it.getString("name") == "ad_click" }
                .map { JSONObject(it.getString("data")).getInt("action_type") }
            assertEquals(listOf(1, 1, 2, 3, 4, 4, 5, 7, 8, 9, 9), points.sorted())
            val revenue = JSONObject(events.single { it.getString("name") == "ad_admob" }.getString("data"))
            // The 1,500,000 micros set above are reported as 1.5, that is, divided by one million.
            assertEquals(1.5, revenue.getDouble("valueMicros"), 0.0)
            assertEquals("ad_admob", revenue.getJSONObject("extra").getString("adSdkName"))
        } finally {
            AdValue.paidMicros = 0
            UsdkInfoManager.instance.urlConfigs.remove(ULogClient.URL_KEY)
            logService.stop()
        }
    }

    @Test
    fun initAsksConsentLifecycleReachesIronSourceAndTheInspectorOpensInDebugOnly() {
        IronSource.calls.clear()
        // Consent is required only while init runs. With it set, init passes setConsent true and
        // do_not_sell=true to IronSource, and the pause and resume that follow reach it as well.
        ConsentInformation.regionRequiresConsent = true
        try {
            activity.init("{}", "GameRoot", "OnInit")
        } finally {
            ConsentInformation.regionRequiresConsent = false
        }
        controller.pause().resume()
        assertEquals(listOf("setConsent true", "setMetaData do_not_sell=true", "onPause", "onResume"), IronSource.calls)

        val app = activity.application
        val flags = app.applicationInfo.flags
        val openings = MobileAds.adInspectorOpenings
        try {
            // LogUtils.init is rerun after each flag change. Without FLAG_DEBUGGABLE,
            // Advertising_checkAd leaves the inspector count unchanged; with the flag, it raises
            // the count by exactly one. The finally block restores the original flags.
            app.applicationInfo.flags = flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
            LogUtils.init(app)
            activity.callFunc("Advertising_checkAd", "")
            assertEquals(openings, MobileAds.adInspectorOpenings)
            app.applicationInfo.flags = flags or ApplicationInfo.FLAG_DEBUGGABLE
            LogUtils.init(app)
            activity.callFunc("Advertising_checkAd", "")
            assertEquals(openings + 1, MobileAds.adInspectorOpenings)
        } finally {
            app.applicationInfo.flags = flags
            LogUtils.init(app)
        }
    }
}
