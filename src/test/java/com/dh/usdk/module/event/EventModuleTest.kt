/*
 * Checks how Event_ calls reach the event plugins: Firebase Analytics, AppsFlyer (seen through
 * lines logged to a StubServer), and RecordingEventPlugin, which is loaded by class name. setUp
 * creates the SDK on a plain activity, points the log URL at the server, records the init callback
 * codes and runs init. It then clears Firebase's events, so each test sees only its own. logged
 * waits until a logged line containing the given text arrives.
 */
package com.dh.usdk.module.event

import android.app.Activity
import com.dh.stubs.StubServer
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.awaitMain
import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.internal.data.AssetsData
import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.core.DhUSdk
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.USdkSurface
import com.dh.usdk.module.event.internal.interfaces.module.IEventTemplate
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** An event plugin that only the tests name, under the name PayCallback's events are meant for. */
object RecordingEventPlugin : IEventTemplate {
    /**
     * Each upload is kept as "type key info", for the paid-order test to compare.
     */
    val events = mutableListOf<String>()
    override fun setPluginName(pluginName: String) {}
    override fun getPluginVersion() = "0"
    override fun getChannelVersion() = "0"
    override fun eventDataUpLoad(eventType: Int, key: String?, eventInfo: String?) {
        events += "$eventType $key $eventInfo"
    }

    /**
     * JvmStatic also makes getInstance a static method of the class; it returns the single object.
     */
    @JvmStatic
    fun getInstance() = this
}

@RunWith(RobolectricTestRunner::class)
class EventModuleTest {
    private val logService = StubServer()
    private lateinit var firebase: FirebaseAnalytics
    private val initResults = mutableListOf<Int>()

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        DhUSdk.getInstance().onCreate(activity)
        DhUSdk.getInstance().setConfigUrl(JSONObject().put(ULogClient.URL_KEY, logService.url()).toString())
        ListenerNotifier.getInstance().setInitCallback { code, _ -> initResults += code }
        DhUSdk.getInstance().init("{}")
        firebase = FirebaseAnalytics.getInstance(activity)
        firebase.events.clear()
    }

    @After
    fun tearDown() {
        UsdkInfoManager.instance.urlConfigs.remove(ULogClient.URL_KEY)
        logService.stop()
    }

    private fun logged(text: String) = awaitMain { logService.logEvents().firstOrNull { it.contains(text) } }

    @Test
    fun eventsOfType201And204ReachThePluginsNamed() {
        // event_value is JSON text whose params field is itself JSON text. Firebase receives those
        // fields in its bundle, with sku as a string and count as the long 2.
        val params = JSONObject().put("params", """{"sku":"gem","count":2}""").toString()
        DhUSdk.getInstance().callFunc("Event_eventDataUpLoad",
            JSONObject().put("type", 201).put("event_key", "purchase").put("event_value", params).toString())
        val (name, bundle) = firebase.events.single()
        assertEquals("purchase", name)
        assertEquals("gem", (bundle as android.os.Bundle).getString("sku"))
        assertEquals(2L, bundle.getLong("count"))
        logged("appflyer event name is purchase , value is {")

        // Type 100 reaches neither Firebase nor AppsFlyer. Type 204, naming only appsflyer,
        // reaches AppsFlyer while Firebase keeps its single event. The absence of "open" is
        // checked only after "level" has been logged.
        DhUSdk.getInstance().callFuncWithCallback("Event_eventDataUpLoad", """{"type":100,"event_key":"open"}""")
        DhUSdk.getInstance().callFunc("Event_eventDataUpLoad", """{"type":204,"event_key":"level","plugins":["appsflyer"]}""")
        assertEquals(1, firebase.events.size)
        logged("appflyer event name is level")
        assertTrue(logService.logEvents().none { it.contains("appflyer event name is open") })
    }

    @Test
    fun aPaidOrderReachesTheEventModuleFromThePayModule() {
        val shipped = ParameterManager.getInstance().assetsData
        // The assets data is replaced just long enough for loadPlugin to find gdt version 9 mapped
        // to RecordingEventPlugin; then it is restored.
        ParameterManager.getInstance().assetsData = AssetsData("", "google",
            mapOf("Event" to listOf(AssetsData.PluginEntity("gdt", "9", RecordingEventPlugin::class.java.name))))
        EventModule.instance.loadPlugin("gdt", "9")
        ParameterManager.getInstance().assetsData = shipped
        // The text PayCallback builds for a paid order.
        USdkSurface.instance.callInternalFuncName("Event", "eventDataUpLoad",
            "{\"plugins\":[\"event_toutiao\",\"gdt\"],\"type\":\"201\", \"event_key\":paySuccess,\"event_value\":{\"orderId\":\"o1\"}}")
        // The type, given as the string "201", arrives as 201, and event_value arrives as its JSON
        // text. RecordingEventPlugin gets exactly one upload. Firebase, which the plugins list
        // does not name, gets nothing.
        assertEquals(listOf("201 paySuccess {\"orderId\":\"o1\"}"), RecordingEventPlugin.events)
        assertTrue(firebase.events.isEmpty())
    }

    @Test
    fun setOaidReachesAppsFlyer() {
        DhUSdk.getInstance().callFunc("Event_setOaid", "oaid-123")
        logged("appsflyer set oaid oaid-123")
    }

    @Test
    fun initStartsAppsFlyerAndFirebase() {
        // Init answers 0, stores an appflyer_id, enables Firebase collection and logs "init
        // appflyer".
        assertEquals(0, initResults.last())
        assertNotNull(ParameterManager.getData("appflyer_id"))
        assertTrue(firebase.collectionEnabled)
        logged("init appflyer")
    }
}
