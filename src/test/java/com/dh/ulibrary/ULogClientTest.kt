/*
 * Sends events through ULogClient to a stub log service. An event fired before any address is set
 * never arrives. The next event lands with its type, name and data, and it arrives only once.
 */
package com.dh.ulibrary

import com.dh.stubs.StubServer
import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.core.DhUSdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ULogClientTest {
    @Test
    fun eventsReachTheLogServiceOnceAtTheConfiguredAddress() {
        val logService = StubServer()
        try {
            ULogClient.sendHighEvent("unset", "f", "no address yet")
            DhUSdk.getInstance().setConfigUrl(JSONObject().put("ulog_addr", logService.url()).toString())
            ULogClient.sendHighEvent("pay", "PayCallback.pay", "{\"order\":1}")
            val event = JSONObject(awaitMain { logService.logEvents().firstOrNull() })
            assertEquals("HIGH", event.getString("event_type"))
            assertEquals("pay", event.getString("name"))
            assertEquals("{\"order\":1}", event.getString("data"))
            // The log request is itself reported by ReportInterceptor; that report must not be sent again.
            Thread.sleep(500)
            assertEquals(1, logService.logEvents().size)
        } finally {
            // Clears the log address even when an assertion fails, so later tests start without
            // one.
            UsdkInfoManager.instance.urlConfigs.remove(ULogClient.URL_KEY)
            logService.stop()
        }
    }
}
