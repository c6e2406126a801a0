/*
 * Tests DhUSdk's core routing under Robolectric: config loading, init, function calls by module
 * name, internal calls, data and URL updates, and lifecycle and key dispatch to observers. The
 * SDK's singletons persist across tests. setUp therefore registers the two recording observers,
 * plants DemoModule in the module map and installs callbacks that write into this instance's
 * lists. It then clears the events that onCreate produced. tearDown resets second.failWith because
 * init reads it.
 */
package com.dh.usdk.core

import android.app.Activity
import android.view.KeyEvent
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.exception.InitException
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.ulibrary.internal.ParameterManager
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.USdkSurface
import com.dh.usdk.core.internal.manager.LifecycleManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkCoreTest {
    private val sdk = DhUSdk.getInstance()
    private val results = mutableListOf<String>()
    private val initResults = mutableListOf<String>()

    @Before
    fun setUp() {
        LifecycleManager.instance.registerObserver(first)
        LifecycleManager.instance.registerObserver(second)
        // Casts the module map to mutable to add the test module under the prefix Demo.
        @Suppress("UNCHECKED_CAST")
        (USdkSurface.instance.getModules() as MutableMap<String, BaseModule>)["Demo"] = DemoModule
        ListenerNotifier.getInstance().setFuncCallback { name, code, msg -> results += "$name $code $msg" }
        ListenerNotifier.getInstance().setInitCallback { code, msg -> initResults += "$code $msg" }
        sdk.onCreate(Robolectric.buildActivity(Activity::class.java).setup().get())
        first.events.clear(); second.events.clear()
    }

    @After
    fun tearDown() {
        second.failWith = null
    }

    @Test
    fun startLoadsTheChannelConfigModules() {
        val config = ParameterManager.getInstance().assetsData
        assertEquals("google", config.chPackName)
        assertTrue(USdkSurface.instance.getModules().keys.containsAll(config.modules.keys))
    }

    @Test
    fun initMergesConfigsRunsObserversAndReportsTheResult() {
        // Environment 0 puts the SDK in sandbox mode, and the init callback gets code 0 with an
        // empty message.
        sdk.init("""{"environment":0,"language":"en"}""")
        assertTrue(UsdkInfoManager.instance.isSandBox)
        assertEquals(listOf("init"), second.events)
        assertEquals(listOf("0 "), initResults)
        assertEquals("Sign in", LanguageManager.instance.getString("dhu_overseas_login_email_login_login"))

        second.failWith = InitException("billing unavailable")
        // Invalid JSON does not stop init. The observer's InitException reaches the init callback
        // as -1 with its message.
        sdk.init("not json")
        assertEquals("-1 billing unavailable", initResults.last())
    }

    @Test
    fun callFuncRoutesByModuleWithTheNameCamelCased() {
        // The part after the module prefix is camel-cased before it reaches the module, so
        // get_user_name becomes getUserName.
        assertEquals("getUserName:p", sdk.callFunc("Demo_get_user_name", "p"))
        sdk.callFuncWithCallback("Demo_show_dialog", "x")
        assertEquals("Demo_showDialog 0 x", results.single())

        // An unknown module returns "" and reports -100 through the func callback. Names that lack
        // either a module or a function part return "" without any report, so the list ends at two
        // entries.
        assertEquals("", sdk.callFunc("Nope_func", "p"))
        assertEquals("Nope_func -100 func Nope_func does not support", results.last())
        for (bad in listOf("Demo", "_Demo", "Demo_")) assertEquals("", sdk.callFunc(bad, "p"))
        assertEquals(2, results.size)
    }

    @Test
    fun internalCallsReachOneOrEveryModule() {
        DemoModule.internalCalls.clear()
        assertEquals("internal pay:p", USdkSurface.instance.callInternalFuncName("Demo", "pay", "p"))
        // Internal calls to an unknown module give null. With an empty module name the call goes
        // to every module, so DemoModule records it once, while an unknown name reaches none.
        assertEquals(null, USdkSurface.instance.callInternalFuncName("Nope", "pay", "p"))
        USdkSurface.instance.callInternalFuncNameWithCallback("", "eventDataUpLoad", "{}", null)
        USdkSurface.instance.callInternalFuncNameWithCallback("Nope", "eventDataUpLoad", "{}", null)
        assertEquals(listOf("eventDataUpLoad:{}"), DemoModule.internalCalls)
    }

    @Test
    fun dataAndUrlCallsMergeAndReachTheObservers() {
        sdk.updateInitData("""{"server_id":3}""")
        // The invalid JSON is ignored and the earlier merge stays.
        sdk.updateInitData("not json")
        assertEquals(3, UsdkInfoManager.instance.initConfigs["server_id"])
        sdk.setConfigUrl("""{"vsn_addr":"http://a.com/ api","pay_addr":"http://b.com"}""")
        // URLs have spaces stripped and a trailing slash added, and an unknown key gives null.
        assertEquals("http://a.com/api/", UsdkInfoManager.instance.loginCenterUrl)
        assertEquals("http://b.com/", UsdkInfoManager.instance.getUrlConfigUrl("pay_addr"))
        assertEquals(null, UsdkInfoManager.instance.getUrlConfigUrl("none_addr"))
        sdk.createRole("""{"roleId":"r1","level":1}""")
        sdk.levelUp("""{"level":2}""")
        // Broken role JSON leaves the last role in place, so enterGame reports level 2.
        sdk.enterGame("broken")
        // Renders a role map the way the observer's events print it.
        val role = { level: Int -> HashMap(mapOf("roleId" to "r1", "level" to level)).toString() }
        assertEquals(listOf("createRole ${role(1)}", "levelUp ${role(2)}", "enterGame ${role(2)}"),
            second.events.filter { it.contains("roleId") })
        assertEquals("updateInitData", second.events.first())
        // Observers receive the raw map, with the space still in the address.
        assertTrue(second.events.any { it.startsWith("setConfigUrl") && it.contains("vsn_addr=http://a.com/ api") })
    }

    @Test
    fun lifecycleCallsAndKeysReachTheObserversByPriority() {
        sdk.onStart(); sdk.onResume(); sdk.onPause(); sdk.onStop(); sdk.onRestart(); sdk.onDestroy()
        sdk.onBackPressed(); sdk.onNewIntent(null); sdk.onActivityResult(7, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("onStart", "onResume", "onPause", "onStop", "onRestart", "onDestroy", "onBackPressed",
            "onNewIntent", "onActivityResult 7"), second.events)

        // first has priority 10 and consumes the back key, so onKeyDown returns true and second
        // never sees it. An unconsumed key reaches second and the call returns false.
        first.consumeKey = KeyEvent.KEYCODE_BACK
        assertTrue(sdk.onKeyDown(KeyEvent.KEYCODE_BACK, null))
        assertEquals("onKeyDown 4", first.events.last())
        assertTrue(second.events.none { it.startsWith("onKeyDown") })
        assertEquals(false, sdk.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null))
        assertEquals("onKeyDown 24", second.events.last())
    }

    companion object {
        /** Registered once: the SDK's singletons live as long as the test run. */
        val first = RecordingObserver(priority = 10)
        val second = RecordingObserver()
    }
}
