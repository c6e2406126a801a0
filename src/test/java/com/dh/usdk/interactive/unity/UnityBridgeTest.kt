/*
 * Drives UnityPlayerDhUActivity the way the Unity game would, then checks what each call sends
 * back to Unity or to the shared RecordingObserver. Each test starts the activity through launch,
 * which clears UnityPlayer.messages and the observer's events after setup. Assertions therefore
 * see only what the test itself causes. lastMessage unpacks the latest Unity message into its game
 * object, the method named inside its JSON, and argsJson; that message must target
 * NativeNotifyCallback. DemoModule is added to the SDK's module map before launch so that Demo_
 * functions resolve.
 */
package com.dh.usdk.interactive.unity

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import com.dh.ulibrary.common.exception.InitException
import com.dh.ulibrary.internal.ParameterManager
import com.dh.usdk.core.DemoModule
import com.dh.usdk.core.RecordingObserver
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.USdkSurface
import com.dh.usdk.core.internal.manager.LifecycleManager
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
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest {
    private lateinit var controller: ActivityController<UnityPlayerDhUActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        LifecycleManager.instance.registerObserver(observer)
        // getModules is cast to a mutable map so that DemoModule can be registered under the
        // "Demo" prefix used by Demo_showDialog and Demo_get_name.
        @Suppress("UNCHECKED_CAST")
        (USdkSurface.instance.getModules() as MutableMap<String, BaseModule>)["Demo"] = DemoModule
        controller = launch(null)
    }

    @After
    fun tearDown() {
        // observer lives in the companion object, so a failure set by one test would carry into
        // the next test's init unless it is cleared here.
        observer.failWith = null
    }

    private fun launch(intent: Intent?): ActivityController<UnityPlayerDhUActivity> {
        // setup() takes the activity through create, start and resume. The clears that follow drop
        // the messages and events that this startup produced.
        val launched = Robolectric.buildActivity(UnityPlayerDhUActivity::class.java, intent).setup()
        UnityPlayer.messages.clear()
        observer.events.clear()
        return launched
    }

    /** The last message Unity got, as gameObject, then the argsJson and method it carries. */
    private fun lastMessage(): String {
        val (gameObject, method, message) = UnityPlayer.messages.last()
        assertEquals("NativeNotifyCallback", method)
        val json = JSONObject(message)
        return "$gameObject ${json.getString("method")} ${json.getJSONObject("argsJson")}"
    }

    @Test
    fun initResultReachesTheInitCallback() {
        activity.init("{}", "GameRoot", "OnInit")
        assertEquals("""GameRoot OnInit {"statusCode":0,"message":"","data":""}""", lastMessage())
        observer.failWith = InitException("no network")
        activity.init("{}", "GameRoot", "OnInit")
        assertEquals("""GameRoot OnInit {"statusCode":-1,"message":"no network","data":"no network"}""", lastMessage())
    }

    @Test
    fun callbackResultsReachTheirGameObject() {
        activity.init("{}", "GameRoot", "OnInit")
        // Demo_showDialog echoes its argument "x" as data to the game object and method given with
        // the call. An unknown prefix answers -100 with "func Nope_func does not support".
        activity.callFuncWithCallback("Demo_showDialog", "x", "Shop", "OnShow")
        assertEquals("""Shop OnShow {"statusCode":0,"message":"","data":"x"}""", lastMessage())
        activity.callFuncWithCallback("Nope_func", "p", "Shop", "OnNope")
        assertEquals("""Shop OnNope {"statusCode":-100,"message":"func Nope_func does not support","data":"func Nope_func does not support"}""", lastMessage())
        // A result with no per-call callback goes to the game object given to init, under the
        // function name plus "Callback". A name that was never called sends nothing, as the
        // unchanged message count shows.
        ListenerNotifier.getInstance().funcFinished("Login_logout", 0, "bye")
        assertEquals("""GameRoot Login_logoutCallback {"statusCode":0,"message":"","data":"bye"}""", lastMessage())
        val count = UnityPlayer.messages.size
        ListenerNotifier.getInstance().funcFinished("Never_called", 0, "")
        assertEquals(count, UnityPlayer.messages.size)
    }

    @Test
    fun callFuncAnswersDirectlyAndServesTheNetSignal() {
        // callFunc answers synchronously. Utils_getNetSignal returns JSON text with networkType;
        // the callback form sends that same text as a JSON string in data. Utils_getBattery
        // returns an empty string.
        assertEquals("getName:p", activity.callFunc("Demo_get_name", "p"))
        val signal = activity.callFunc("Utils_getNetSignal", "")!!
        assertTrue(JSONObject(signal).has("networkType"))
        activity.callFuncWithCallback("Utils_getNetSignal", "", "Net", "OnSignal")
        assertEquals("""Net OnSignal {"statusCode":0,"message":"","data":${JSONObject.quote(signal)}}""", lastMessage())
        assertEquals("", activity.callFunc("Utils_getBattery", ""))
    }

    @Test
    fun observerEventsGoToEventServiceCallback() {
        // Observer notifications go to the fixed game object EventServiceCallback, with the
        // notification name as the method.
        ListenerNotifier.getInstance().notifyObserver("OnAccountChanged", 0, "acc")
        assertEquals("""EventServiceCallback OnAccountChanged {"statusCode":0,"message":"","data":"acc"}""", lastMessage())
    }

    @Test
    fun dataRoleAndUrlCallsReachTheModules() {
        activity.updateInitData("""{"server_id":1}""")
        activity.setConfigUrl("""{"vsn_addr":"http://127.0.0.1/"}""")
        activity.createRole("""{"roleId":"r9"}""")
        activity.enterGame("{}")
        activity.levelUp("{}")
        // Only the first word of each event is compared. The fifth event, from levelUp("{}"),
        // still carries roleId=r9, so the role given to createRole is kept for later role calls.
        assertEquals(listOf("updateInitData", "setConfigUrl", "createRole", "enterGame", "levelUp"),
            observer.events.map { it.substringBefore(" ") })
        assertTrue(observer.events[4].contains("roleId=r9"))
    }

    @Test
    fun launchIntentLifecycleAndKeysReachTheSdk() {
        // A plain launch leaves intent_activity_flag at 0. The relaunch with a VIEW intent and
        // dh_message_openFlag "1" stores the URI as deeplink_uri and sets the flag to 1.
        assertEquals(0, ParameterManager.getData("intent_activity_flag"))
        val uri = Uri.parse("dhgame://open?from=push")
        controller = launch(Intent(Intent.ACTION_VIEW, uri).putExtra("dh_message_openFlag", "1"))
        assertEquals(uri, ParameterManager.getData("deeplink_uri"))
        assertEquals(1, ParameterManager.getData("intent_activity_flag"))

        // restart() yields onRestart, onStart and onResume, in that order. onKeyDown returns true
        // because the observer is told to consume KEYCODE_MENU, which is 82 in the expected
        // "onKeyDown 82".
        controller.pause().stop().restart().resume()
        activity.onBackPressed()
        observer.consumeKey = KeyEvent.KEYCODE_MENU
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, null))
        controller.pause().stop().destroy()
        assertEquals(listOf("onPause", "onStop", "onRestart", "onStart", "onResume", "onBackPressed", "onKeyDown 82",
            "onPause", "onStop", "onDestroy"), observer.events)
    }

    companion object {
        /**
         * Shared by every test and registered again in each setUp; launch and tearDown reset its
         * events and failWith.
         */
        val observer = RecordingObserver()
    }
}
