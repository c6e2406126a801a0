/*
 * Drives the game-facing login calls on a Robolectric activity and checks both the answers that
 * reach UnityPlayer.messages and the views the login UI puts on screen. setUp builds the activity
 * in English, points its config at the class-wide StubServer, deletes every saved mail account and
 * clears the recorded messages; tearDown closes the login UI. The helpers build on one another.
 * login() starts the call, top() and find() look inside the newest screen, and tap(), type() and
 * tapLoginWay() act on it. result() waits for a callback's newest answer and then empties the
 * whole message list, so each answer is read once. Mail flows get their codes by waiting for the
 * server's record of the mailed code to change.
 */
package com.dh.usdk.module.login

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dh.stubs.StubServer
import com.dh.ulibrary.awaitMain
import com.dh.usdk.interactive.unity.UnityPlayerDhUActivity
import com.dh.usdk.module.login.internal.uiboard.UiLifecycle
import com.dh.usdk.module.login.internal.utils.SpUtils
import com.dh.usdk.ui.login.common.baseview.CodeInputLayout
import com.dh.usdk.ui.login.common.baseview.InputLayout
import com.dh.usdk.ui.login.common.baseview.SelectInputLayout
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The login jobs, as the game calls them, against the login centre's stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Rebuilt in setUp for every test, so no view state carries over between tests.
     */
    private lateinit var activity: UnityPlayerDhUActivity

    @Before
    fun setUp() {
        // setup() drives the activity through create, start and resume, so it can host the login
        // views right away.
        activity = Robolectric.buildActivity(UnityPlayerDhUActivity::class.java).setup().get()
        activity.init("""{"language":"en"}""", "GameRoot", "OnInit")
        // vsn_addr sends the login requests to the StubServer in the companion, which all tests
        // share along with the accounts it has made.
        activity.setConfigUrl("""{"vsn_addr":"${server.url()}"}""")
        // Deletes every saved mail account, so the drop-down and the single() check in the mail
        // tests see only accounts made in that test.
        EmailSurface.instance.accountDao.allAccounts.forEach { EmailSurface.instance.accountDao.delete(it) }
        // Drops the OnInit answer, so result() cannot mistake it for an answer to a later call.
        UnityPlayer.messages.clear()
    }

    @After
    fun tearDown() = LoginInterface.instance.closeLogin()

    /** The next argsJson Unity gets for that callback. */
    private fun result(callback: String): JSONObject = awaitMain {
        // Index 2 of a recorded message holds the JSON payload. lastOrNull picks the newest answer
        // for the callback and gives null until one has arrived.
        UnityPlayer.messages.map { JSONObject(it[2]) }.lastOrNull { it.getString("method") == callback }
    }.getJSONObject("argsJson").also { UnityPlayer.messages.clear() }

    private fun login() {
        // The answer goes to GameRoot.OnLogin. Idling the main looper runs the posted UI work, so
        // the login view is on screen before find() looks for it.
        activity.callFuncWithCallback("Login_login", "{}", "GameRoot", "OnLogin")
        ShadowLooper.idleMainLooper()
    }

    /** The view on top of the login UI's stack. */
    private fun top(): View = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { it.getChildAt(it.childCount - 1) }

    /**
     * The !! throws if the top view has no such id, so a wrong screen fails right here.
     */
    private fun <T : View> find(id: Int): T = top().findViewById<T>(id)!!

    private fun tap(id: Int) {
        find<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Sets the text directly and posts nothing, so no looper idling is needed.
     */
    private fun type(id: Int, text: String) {
        find<InputLayout>(id).text = text
    }

    /** Taps the login view's button of that way to sign in. */
    private fun tapLoginWay(plat: String) {
        val grid = find<RecyclerView>(R.id.loginGv)
        // Gives -1 if no entry has that plat, and the view-holder lookup below then fails.
        val position = (grid.adapter as ThirdLoginReAdapter).list.indexOfFirst { it.plat == plat }
        // RecyclerView makes view holders only during layout. Without measure and layout,
        // findViewHolderForAdapterPosition returns null and the !! throws.
        grid.measure(0, 0)
        grid.layout(0, 0, 600, 600)
        grid.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.loginItemIv)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Asks the mail's code at the top view's code field, and gives the code the stand-in "mailed". */
    private fun getCode(mail: String): String {
        // Keeps the code from an earlier request for the same mail, so the wait below ends only
        // when a new one has been mailed.
        val old = server.mailCode(mail)
        tapGetCode()
        return awaitMain { server.mailCode(mail)?.takeIf { it != old } }
    }

    private fun tapGetCode() {
        Thread.sleep(510) // the button takes one tap in 500 ms
        // Child 1 of the code field is its Get code button; child 0 is the text field, as the
        // width check in the register test shows.
        find<CodeInputLayout>(R.id.verCodeCil).getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * repeat defaults to the password, so only the mismatch case passes a different one. The
     * submit tap comes last, after every field is set.
     */
    private fun fillMail(mail: String, code: String, password: String, repeat: String = password) {
        type(R.id.accountIl, mail)
        type(R.id.verCodeCil, code)
        type(R.id.passwordIl, password)
        type(R.id.passwordRpIl, repeat)
        tap(R.id.submitTv)
    }

    private fun openMailLogin() {
        // An empty saved token makes login() show the views instead of signing in with the saved
        // token, as the saved-token test shows.
        SpUtils.putSpDhToken(activity, "")
        login()
        tapLoginWay("mail")
    }

    /** Registers the mail through the login view, which signs it in. */
    private fun register(mail: String, password: String): JSONObject {
        openMailLogin()
        tap(R.id.registerTv)
        // The mail must be in the field before getCode taps Get code; otherwise the request is
        // refused with "Please enter your email".
        type(R.id.accountIl, mail)
        fillMail(mail, getCode(mail), password)
        // The data field is itself a JSON string, so it is parsed a second time.
        return JSONObject(result("OnLogin").getString("data"))
    }

    /**
     * Searches depth first and returns the first TextView whose text matches exactly, or null if
     * none does.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    private fun guestLogin(): JSONObject {
        login()
        tapLoginWay("guest")
        return JSONObject(result("OnLogin").getString("data"))
    }

    @Test
    fun loginWithoutTokenOffersMailAndGuestAndCancels() {
        // With no saved token, the login view lists exactly mail then guest.
        login()
        val grid = find<RecyclerView>(R.id.loginGv)
        assertEquals(listOf("mail", "guest"), (grid.adapter as ThirdLoginReAdapter).list.map { it.plat })
        tap(R.id.closeIv)
        // Closing the view answers OnLogin with statusCode 1; pressing back below gives the same
        // code.
        assertEquals(1, result("OnLogin").getInt("statusCode"))
        login()
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, result("OnLogin").getInt("statusCode"))
        assertEquals(false, UiLifecycle.instance.uiIsExist)
    }

    @Test
    fun guestLoginAnswersTheAccountAndSavesItsToken() {
        val data = guestLogin()
        // acc_type 1 marks the guest; the mail test expects 2 for a mailed account.
        assertEquals(1, data.getInt("acc_type"))
        assertEquals(true, data.getBoolean("guest"))
        assertTrue(data.getString("dh_account").startsWith("guest"))
        assertTrue(data.has("extend_data"))
        // The token handed to the game is the same one stored in SharedPreferences.
        assertEquals(data.getString("dh_token"), SpUtils.getSpDhToken(activity))
        assertEquals(false, UiLifecycle.instance.uiIsExist)
    }

    @Test
    fun savedTokenLogsInWithoutViewsAndARejectedOneShowsThem() {
        // Guest login saves a token, so the next login() signs in with it and shows no views.
        val guest = guestLogin()
        login()
        assertEquals(guest.getString("dh_token"), JSONObject(result("OnLogin").getString("data")).getString("dh_token"))
        assertEquals(false, UiLifecycle.instance.uiIsExist)
        // With the SDK's own token cleared, the token in Unity's playerprefs under DHLoginInfo,
        // URL-encoded, still signs in the same account.
        SpUtils.putSpDhToken(activity, "")
        activity.getSharedPreferences("${activity.packageName}.v2.playerprefs", Context.MODE_PRIVATE).edit()
            .putString("DHLoginInfo", java.net.URLEncoder.encode("""{"DHToken":"${guest.getString("dh_token")}"}""", "UTF-8")).apply()
        login()
        assertEquals(guest.getString("dh_account"), JSONObject(result("OnLogin").getString("data")).getString("dh_account"))
        // When the server rejects the saved token, the login views open and the game gets no
        // answer.
        SpUtils.putSpDhToken(activity, "rejected")
        login()
        // Waits until uiIsExist turns true.
        awaitMain { UiLifecycle.instance.uiIsExist.takeIf { it } }
        assertTrue(UnityPlayer.messages.isEmpty())
    }

    @Test
    fun logoutAndExitAnswerTheGame() {
        // callFunc takes no callback; the answer comes back under the method name
        // Login_logoutCallback.
        activity.callFunc("Login_logout", "{}")
        assertEquals(0, result("Login_logoutCallback").getInt("statusCode"))
        activity.callFuncWithCallback("Login_exit", "{}", "GameRoot", "OnExit")
        assertEquals(0, result("OnExit").getInt("statusCode"))
    }

    @Test
    fun mailRegisterChecksItsFieldsThenMakesTheAccount() {
        openMailLogin()
        tap(R.id.registerTv)
        // The code field takes the width that its Get code button leaves.
        val codeField = find<CodeInputLayout>(R.id.verCodeCil)
        // The code field's width equals the parent's width minus the button's, for example 600 −
        // 150 = 450.
        assertEquals(codeField.width - codeField.getChildAt(1).width, codeField.getChildAt(0).width)
        tapGetCode()
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast())
        type(R.id.accountIl, "ann@mail.test")
        val code = getCode("ann@mail.test")
        // The button shows a countdown starting at 59s once a code request succeeds.
        awaitMain { (find<CodeInputLayout>(R.id.verCodeCil).getChildAt(1) as TextView).text.takeIf { it == "59s" } }
        // Each incomplete submit shows the toast of the first check that fails. The checks run in
        // order: email, code, password, match, and then length.
        fillMail("", "", "")
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast())
        fillMail("ann@mail.test", "", "")
        assertEquals("Please enter the verification code", ShadowToast.getTextOfLatestToast())
        fillMail("ann@mail.test", code, "")
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast())
        fillMail("ann@mail.test", code, "abc12345", "abc12346")
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast())
        // "abc" has 3 characters, below the 8-to-15 range.
        fillMail("ann@mail.test", code, "abc")
        assertEquals("The password must be 8 to 15 letters or digits", ShadowToast.getTextOfLatestToast())
        // None of the rejected submits answered the game.
        assertTrue(UnityPlayer.messages.isEmpty())
        fillMail("ann@mail.test", code, "abc12345")
        val data = JSONObject(result("OnLogin").getString("data"))
        assertEquals("ann@mail.test", data.getString("dh_account"))
        assertEquals(2, data.getInt("acc_type"))
        // Registering saves exactly one account, holding the mail and the token that signed it in.
        val saved = EmailSurface.instance.accountDao.allAccounts.single()
        assertEquals("ann@mail.test" to data.getString("dh_token"), saved.loginAccount to saved.token)
    }

    @Test
    fun mailLoginByPasswordOrSavedTokenAndTheDropDown() {
        register("bo@mail.test", "bo123456")
        register("cy@mail.test", "cy123456")
        openMailLogin()
        // The account field opens on the mail registered last.
        assertEquals("cy@mail.test", find<SelectInputLayout>(R.id.accountSil).text)
        // Submitting with no password signs in with the chosen account's saved token.
        tap(R.id.submitTv)
        assertEquals("cy@mail.test", JSONObject(result("OnLogin").getString("data")).getString("dh_account"))
        openMailLogin()
        type(R.id.passwordIl, "wrong1234")
        tap(R.id.submitTv)
        // The toast comes after a server reply, so the test waits for it.
        assertEquals("Wrong email or password", awaitMain { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Wrong") } })
        assertTrue(UnityPlayer.messages.isEmpty())
        type(R.id.passwordIl, "cy123456")
        tap(R.id.submitTv)
        assertEquals(0, result("OnLogin").getInt("statusCode"))

        openMailLogin()
        // Child 1 of the select field opens the drop-down of saved accounts.
        find<SelectInputLayout>(R.id.accountSil).getChildAt(1).performClick()
        val list = shadowOf(activity.application).latestPopupWindow.contentView as ListView
        // Position 1 is bo, so the list puts the newest account, cy, first.
        list.performItemClick(null, 1, 1)
        assertEquals("bo@mail.test", find<SelectInputLayout>(R.id.accountSil).text)
        find<SelectInputLayout>(R.id.accountSil).getChildAt(1).performClick()
        // Deletes the row at position 0 (cy) through its delete icon and then the confirm dialog's
        // OK button, which leaves only bo saved.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.delIv)!!.performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.withText("OK")!!.performClick()
        assertEquals(listOf("bo@mail.test"), EmailSurface.instance.accountDao.allAccounts.map { it.loginAccount })
    }

    @Test
    fun resetSetsTheNewPasswordThatThenSignsIn() {
        register("di@mail.test", "di123456")
        openMailLogin()
        tap(R.id.resetTv)
        // The reset form opens with the saved mail already filled in.
        assertEquals("di@mail.test", find<InputLayout>(R.id.accountIl).text)
        type(R.id.accountIl, "nobody@mail.test")
        tapGetCode()
        // For an unknown mail the server refuses to send a code.
        assertEquals("No account uses this email", awaitMain { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("No") } })
        // The failed request frees Get code: the next one goes out.
        type(R.id.accountIl, "di@mail.test")
        val code = getCode("di@mail.test")
        fillMail("di@mail.test", code, "new12345")
        assertEquals("Your password was reset, please sign in", awaitMain { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Your") } })
        // After the reset, the login form signs in with the new password.
        type(R.id.passwordIl, "new12345")
        tap(R.id.submitTv)
        assertEquals("di@mail.test", JSONObject(result("OnLogin").getString("data")).getString("dh_account"))
    }

    @Test
    fun guestBindsAMailThenAThirdAccountThenIsBound() {
        guestLogin()
        activity.callFuncWithCallback("Login_thirdBind", "{}", "GameRoot", "OnBind")
        ShadowLooper.idleMainLooper()
        // A bound guest gets the bind screen, titled "Account binding", with the same mail form.
        tap(R.id.emailBindIv)
        assertEquals("Account binding", find<TextView>(R.id.titleTV).text)
        type(R.id.accountIl, "ed@mail.test")
        fillMail("ed@mail.test", getCode("ed@mail.test"), "ed123456")
        assertEquals(0, result("OnBind").getInt("statusCode"))
        // After the mail bind the account type still reads as guest.
        assertEquals("guest|dh_account", activity.callFunc("Login_getAccountType", "{}"))
        // Needing a bind stays true after the mail bind and turns false only after the third-party
        // bind below.
        assertEquals("true", activity.callFunc("Login_isAccountNeedBind", "{}"))
        LoginInterface.instance.bindReq(JSONObject("""{"third_plat":"google","third_uid":"g1"}"""))
        assertEquals(0, result("OnBind").getInt("statusCode"))
        assertEquals("false", activity.callFunc("Login_isAccountNeedBind", "{}"))
        activity.callFuncWithCallback("Login_thirdBind", "{}", "GameRoot", "OnBind")
        // A third bind request is refused with statusCode -1 and the message in data.
        assertEquals("-1 This account is already bound", result("OnBind").let { "${it.getInt("statusCode")} ${it.getString("data")}" })
    }

    @Test
    fun selectAccountFinishesTheLoginOrOffersTheTwoAccounts() {
        val guest = guestLogin()
        val token = guest.getString("dh_token")
        // With acc_type 1 the selection finishes the login at once.
        LoginInterface.instance.selectAccount(token, "p1", "t1", "Pat", guest)
        assertEquals(0, result("OnLogin").getInt("statusCode"))
        // Makes guest claim pgs_uid p1. Selecting p1 again then answers with guest unchanged.
        guest.put("acc_type", 9).getJSONObject("extend_data").put("pgs_uid", "p1")
        LoginInterface.instance.selectAccount(token, "p1", "t1", "Pat", guest)
        assertEquals(guest.toString(), result("OnLogin").getString("data"))

        // A different pgs id, p2, shows a view offering both accounts, with the pgs name on
        // accountPgs.
        LoginInterface.instance.selectAccount(token, "p2", "t2", "Pia", guest)
        assertEquals("Pia", find<TextView>(R.id.accountPgs).text)
        SpUtils.putSpDhToken(activity, "")
        // Picking the dh account finishes the login and saves its token again, after it was
        // cleared just above.
        tap(R.id.accountDh)
        assertEquals(0, result("OnLogin").getInt("statusCode"))
        assertEquals(token, SpUtils.getSpDhToken(activity))
        LoginInterface.instance.selectAccount(token, "p2", "t2", "Pia", guest)
        // Picking the pgs account here answers -1, because no pgs login type exists.
        tap(R.id.accountPgs)
        assertEquals("-1 login type pgs does not exist", result("OnLogin").let { "${it.getInt("statusCode")} ${it.getString("data")}" })
    }

    companion object {
        /**
         * Lives in the companion, so one server serves every test in the class.
         */
        val server = StubServer()
    }
}
