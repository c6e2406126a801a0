/*
 * A push plugin that records the calls made on it, and a test that routes Push_ calls to it. The
 * test swaps ParameterManager's AssetsData for one whose Push entry names testpush with
 * TestPushPlugin's class, loads that plugin into the Push module, and checks the calls recorded on
 * TestPushPlugin.instance. The finally block restores the shipped AssetsData and clears the
 * module's plugin, so later tests see the module with no plugin again.
 */
package com.dh.usdk.module.push

import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.internal.data.AssetsData
import com.dh.usdk.core.DhUSdk
import com.dh.usdk.core.internal.USdkSurface
import com.dh.usdk.module.push.internal.interfaces.module.IPushTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A push plugin that lives only in the tests, since none ships. */
class TestPushPlugin : IPushTemplate {
    /**
     * The test reads the calls from the companion instance, so the module's calls must land on
     * that object.
     */
    val calls = mutableListOf<String>()

    override fun setPluginName(pluginName: String) { calls += "name $pluginName" }
    override fun getPluginVersion() = "1"
    override fun getChannelVersion() = "1"
    override fun getRegistration() = "token-1"
    /**
     * Not part of IPushTemplate; it is reached by the name subscribe, with the params as a
     * HashMap.
     */
    fun subscribe(params: HashMap<String, Any?>) { calls += "subscribe $params" }

    companion object {
        /**
         * Also exposes the instance as a static getInstance() for Java callers.
         */
        @JvmStatic
        val instance = TestPushPlugin()
    }
}

@RunWith(RobolectricTestRunner::class)
class PushModuleTest {
    private val sdk = DhUSdk.getInstance()

    @Test
    fun pushCallsReachTheConfiguredPlugin() {
        val push = USdkSurface.instance.getModules()["Push"] as PushModule
        // With no plugin loaded, the registration call answers null.
        assertNull(sdk.callFunc("Push_getRegistration", ""))
        val shipped = ParameterManager.getInstance().assetsData
        try {
            // Keeps the shipped usdkId and chPackName and replaces only the plugin list, which now
            // holds a single Push plugin.
            ParameterManager.getInstance().assetsData = AssetsData(shipped.usdkId, shipped.chPackName,
                mapOf("Push" to listOf(AssetsData.PluginEntity("testpush", "1", TestPushPlugin::class.java.name))))
            push.loadPlugin("testpush", "1")

            assertEquals("token-1", sdk.callFunc("Push_getRegistration", ""))
            // callFunc turns the JSON params into a map, recorded as {topic=news}.
            sdk.callFunc("Push_subscribe", """{"topic":"news"}""")
            // callFuncWithCallback wraps the plain string under the key params, recorded as
            // {params=news}.
            sdk.callFuncWithCallback("Push_subscribe", "news")
            // The name is set first, at load time, followed by the two subscribe calls in call
            // order.
            assertEquals(listOf("name testpush", "subscribe {topic=news}", "subscribe {params=news}"),
                TestPushPlugin.instance.calls)
        } finally {
            ParameterManager.getInstance().assetsData = shipped
            push.plugin = null
        }
    }
}
