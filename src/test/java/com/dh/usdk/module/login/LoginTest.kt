package com.dh.usdk.module.login

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dh.stubs.StubServer
import com.dh.ulibrary.awaitMain
import com.dh.usdk.interactive.unity.UnityPlayerDhUActivity
import com.dh.usdk.module.login.internal.uiboard.UiLifecycle
import com.dh.usdk.module.login.internal.utils.SpUtils
import com.dh.usdk.ui.login.common.baseview.InputLayout
import com.dh.usdk.ui.login.common.baseview.text
import com.dh.usdk.ui.login.email.EmailSurface
import com.dh.usdk.ui.login.manager.LoginInterface
import com.dh.usdk.ui.login.manager.R
import com.dh.usdk.ui.login.view.loginlist.ThirdLoginReAdapter
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The login jobs, as the game calls them, against the login centre's stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var activity: UnityPlayerDhUActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(UnityPlayerDhUActivity::class.java).setup().get()
        activity.init("""{"language":"en"}""", "GameRoot", "OnInit")
        activity.setConfigUrl("""{"vsn_addr":"${server.url()}"}""")
        EmailSurface.instance.accountDao.allAccounts.forEach { EmailSurface.instance.accountDao.delete(it) }
        UnityPlayer.messages.clear()
    }

    @After
    fun tearDown() = LoginInterface.instance.closeLogin()

    /** The next result Unity gets for that callback, as "statusCode data". */
    private fun result(callback: String): JSONObject = awaitMain {
        UnityPlayer.messages.map { JSONObject(it[2]) }.lastOrNull { it.getString("method") == callback }
    }.getJSONObject("argsJson").also { UnityPlayer.messages.clear() }

    private fun login() {
        activity.callFuncWithCallback("Login_login", "{}", "GameRoot", "OnLogin")
        ShadowLooper.idleMainLooper()
    }

    /** The view on top of the login UI's stack. */
    private fun top(): View = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { it.getChildAt(it.childCount - 1) }

    private fun <T : View> find(id: Int): T = top().findViewById<T>(id)!!

    private fun tap(id: Int) {
        find<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun type(id: Int, text: String) {
        find<InputLayout>(id).text = text
    }

    /** Taps the login view's button of that way to sign in. */
    private fun tapLoginWay(plat: String) {
        val grid = find<RecyclerView>(R.id.loginGv)
        val position = (grid.adapter as ThirdLoginReAdapter).list.indexOfFirst { it.plat == plat }
        grid.measure(0, 0)
        grid.layout(0, 0, 600, 600)
        grid.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.loginItemIv)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun guestLogin(): JSONObject {
        login()
        tapLoginWay("guest")
        return JSONObject(result("OnLogin").getString("data"))
    }

    @Test
    fun loginWithoutTokenOffersMailAndGuestAndCancels() {
        login()
        val grid = find<RecyclerView>(R.id.loginGv)
        assertEquals(listOf("mail", "guest"), (grid.adapter as ThirdLoginReAdapter).list.map { it.plat })
        tap(R.id.closeIv)
        assertEquals(1, result("OnLogin").getInt("statusCode"))
        login()
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, result("OnLogin").getInt("statusCode"))
        assertEquals(false, UiLifecycle.instance.uiIsExist)
    }

    @Test
    fun guestLoginAnswersTheAccountAndSavesItsToken() {
        val data = guestLogin()
        assertEquals(1, data.getInt("acc_type"))
        assertEquals(true, data.getBoolean("guest"))
        assertTrue(data.getString("dh_account").startsWith("guest"))
        assertTrue(data.has("extend_data"))
        assertEquals(data.getString("dh_token"), SpUtils.getSpDhToken(activity))
        assertEquals(false, UiLifecycle.instance.uiIsExist)
    }

    @Test
    fun savedTokenLogsInWithoutViewsAndARejectedOneShowsThem() {
        val guest = guestLogin()
        login()
        assertEquals(guest.getString("dh_token"), JSONObject(result("OnLogin").getString("data")).getString("dh_token"))
        assertEquals(false, UiLifecycle.instance.uiIsExist)
        SpUtils.putSpDhToken(activity, "rejected")
        login()
        awaitMain { UiLifecycle.instance.uiIsExist.takeIf { it } }
        assertTrue(UnityPlayer.messages.isEmpty())
    }

    @Test
    fun logoutAndExitAnswerTheGame() {
        activity.callFunc("Login_logout", "{}")
        assertEquals(0, result("Login_logoutCallback").getInt("statusCode"))
        activity.callFuncWithCallback("Login_exit", "{}", "GameRoot", "OnExit")
        assertEquals(0, result("OnExit").getInt("statusCode"))
    }

    companion object {
        val server = StubServer()
    }
}
