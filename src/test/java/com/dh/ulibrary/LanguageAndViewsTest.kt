/*
 * Checks the UI helpers under Robolectric on a freshly set-up activity that DhUSdk.onCreate has
 * been given. The tests cover language lookup and its fallback, the network signal built from the
 * default network's capabilities, proportional drawable scaling, and how BaseStrokeTextView sets
 * up its outline text.
 */
package com.dh.ulibrary

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.TextView
import com.dh.ulibrary.common.utils.DrawableUtils
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.ulibrary.common.utils.NetStatus
import com.dh.ulibrary.common.utils.NetStatusUtil
import com.dh.ulibrary.common.utils.typeface
import com.dh.ulibrary.common.view.BaseStrokeTextView
import com.dh.usdk.core.DhUSdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class LanguageAndViewsTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // A real, started activity, so that resources and system services resolve.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        DhUSdk.getInstance().onCreate(activity)
    }

    @Test
    fun languageLoadsItsFileAndFallsBackToEnglish() {
        val key = "dhu_overseas_login_email_login_title"
        // A language with no file falls back to English, and an unknown key comes back as the key
        // itself.
        LanguageManager.getInstance().update("zz")
        assertEquals("Email sign-in", LanguageManager.instance.getString(key))
        assertEquals("no_such_key", LanguageManager.instance.getString("no_such_key"))
    }

    @Test
    fun netSignalFollowsTheDefaultNetwork() {
        NetStatusUtil.registerNetwork(activity)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).setLinkDownstreamBandwidthKbps(3000)
        shadowOf(caps).setLinkUpstreamBandwidthKbps(1000)
        // Replays a capability change to each callback that registerNetwork installed.
        connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps) }
        val signal = JSONObject(NetStatus.instance.getSignal())
        assertEquals("WIFI", signal.getString("networkType"))
        // Bandwidth is not reported in kbps: the test expects 3000 down to give 2 and 1000 up to
        // give 0.
        assertEquals(2, signal.getInt("downBandWith"))
        assertEquals(0, signal.getInt("upBandWith"))
        NetStatusUtil.unRegisterNetwork()
        // Unregistering must remove the callback that registering added.
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun aDrawableOfHeightMinusOneKeepsItsAspectRatio() {
        val id = com.dh.usdk.ui.login.manager.R.drawable.dhusdk_login_email_select_down
        val bitmap = BitmapFactory.decodeResource(activity.resources, id)
        // Height -1 asks for the height that keeps the bitmap's ratio at width 90; for example, a
        // 40x20 bitmap would give 20 / 40 * 90 = 45.
        val height = (bitmap.height / bitmap.width.toFloat() * 90).toInt()
        assertEquals(height, DrawableUtils.getDrawable(activity, id, 90f, -1f)!!.bounds.height())
        assertEquals(height, DrawableUtils.getNineDrawable(activity, id, 90f, -1f)!!.bounds.height())
    }

    @Test
    fun strokeTextViewTakesItsAttributesAndFont() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.stroke_color, "#ff0000")
            .addAttribute(R.attr.stroke_width, "3px")
            .build()
        val view = BaseStrokeTextView(activity, attrs)
        // The outline is a private field read by reflection. The attributes give it red, a 3px
        // stroke style and the shared typeface.
        val outline = BaseStrokeTextView::class.java.getDeclaredField("backGroundText")
            .apply { isAccessible = true }.get(view) as TextView
        assertEquals(Color.RED, outline.currentTextColor)
        assertEquals(3f, outline.paint.strokeWidth)
        assertEquals(Paint.Style.STROKE, outline.paint.style)
        assertSame(typeface, outline.typeface)
    }
}
