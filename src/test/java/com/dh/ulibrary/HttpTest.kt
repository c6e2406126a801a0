/*
 * Drives OkhttpPlugin against a local MockWebServer and checks what reaches UserCallback.
 * UserCallback's results and errors pile up in one list in arrival order, and the tests read them
 * by index through awaitMain. The tests cover typed parsing for async get and post, the ways a
 * call turns into ApiException, the sync and by-name calls, and the report interceptor's masked
 * log event. tearDown removes the log address so no later test inherits it.
 */
package com.dh.ulibrary

import com.dh.stubs.StubServer
import com.dh.ulibrary.common.utils.ApiException
import com.dh.ulibrary.common.utils.GetInternalCallback
import com.dh.ulibrary.common.utils.IHttpCallback
import com.dh.ulibrary.common.utils.OkhttpPlugin
import com.dh.ulibrary.common.utils.PostInternalCallback
import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.core.DhUSdk
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val server = MockWebServer()
    private val http = OkhttpPlugin()
    private val results = mutableListOf<Any>()

    /**
     * The typed shape that the JSON reply is parsed into, filled from the body's name and level
     * keys.
     */
    class User(val name: String = "", val level: Int = 0)

    inner class UserCallback : IHttpCallback<User> {
        override fun onSuccess(result: User) { results += result }
        override fun onFailed(e: ApiException) { results += e }
    }

    private fun url(path: String) = server.url(path).toString()

    @After
    fun tearDown() {
        server.shutdown()
        UsdkInfoManager.instance.urlConfigs.remove(ULogClient.URL_KEY)
    }

    @Test
    fun asyncGetAndPostParseTypedResults() {
        server.enqueue(MockResponse().setBody("""{"name":"ann","level":3}"""))
        // Queued second, so the post below receives the 500.
        server.enqueue(MockResponse().setResponseCode(500))
        // Query values are URL-encoded, so the & and = inside q become %26 and %3D. The header
        // value's space turns into +, as checked below.
        http.get(url("/user"), mapOf("token" to "a b"), mapOf("id" to "7", "q" to "a&b=c"), GetInternalCallback(UserCallback()))
        val get = server.takeRequest()
        assertEquals("/user?id=7&q=a%26b%3Dc", get.path)
        assertEquals("a+b", get.getHeader("token"))
        val user = awaitMain { results.firstOrNull() } as User
        assertEquals("ann", user.name)
        assertEquals(3, user.level)

        // A map body goes out as JSON. A 500 reply still arrives as an ApiException, but netIsWork
        // stays true, unlike the unreachable server in the next test.
        http.post(url("/user"), null, mapOf("id" to 7), PostInternalCallback(UserCallback()))
        assertEquals("""{"id":7}""", server.takeRequest().body.readUtf8())
        val e = awaitMain { results.getOrNull(1) } as ApiException
        assertEquals(500, e.code)
        assertTrue(e.netIsWork())
    }

    @Test
    fun failuresReachTheCallbackAsApiException() {
        // An empty body cannot be parsed as JSON, so it becomes a data format error rather than a
        // success.
        server.enqueue(MockResponse().setBody(""))
        http.get(url("/empty"), callback = GetInternalCallback(UserCallback()))
        assertEquals("data format error", (awaitMain { results.firstOrNull() } as ApiException).msg)
        // An error page where JSON was due fails the same way.
        repeat(2) { server.enqueue(MockResponse().setBody("<html>busy</html>")) }
        http.get(url("/page"), callback = GetInternalCallback(UserCallback()))
        assertEquals("data format error", (awaitMain { results.getOrNull(1) } as ApiException).msg)
        http.post(url("/page"), callback = PostInternalCallback(UserCallback()))
        assertEquals("data format error", (awaitMain { results.getOrNull(2) } as ApiException).msg)

        // With the server shut down the post cannot connect, and code -1 with netIsWork false
        // marks a network failure.
        server.shutdown()
        http.post(url("/gone"), callback = PostInternalCallback(UserCallback()))
        val e = awaitMain { results.getOrNull(3) } as ApiException
        assertEquals(-1, e.code)
        assertFalse(e.netIsWork())
    }

    @Test
    fun syncCallsAndRequestByMethodName() {
        server.enqueue(MockResponse().setBody("ok"))
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setBody("done"))
        assertEquals("ok", http.getSync(url("/a")))
        // A 404 makes postSync return the status's reason phrase instead of throwing.
        assertEquals("Client Error", http.postSync(url("/b"), null, mapOf("k" to "v")))
        // Headers and body are passed as JSON strings. The put call returns "true" and still
        // reaches the server, as the requestCount of 3 shows.
        assertEquals("true", http.request("put", url("/c"), "{}", "{}", GetInternalCallback(UserCallback())))
        http.request("post", url("/d"), """{"h":"1"}""", """{"n":2}""", PostInternalCallback(UserCallback()))
        // Skips the sync get and the put to reach the post to /d.
        server.takeRequest(); server.takeRequest()
        val post = server.takeRequest()
        assertEquals("/d", post.path)
        assertEquals("1", post.getHeader("h"))
        assertEquals("""{"n":2}""", post.body.readUtf8())
        assertEquals(3, server.requestCount)
    }

    @Test
    fun reportInterceptorSendsHttpInfoWithCredentialsMasked() {
        val logService = StubServer()
        try {
            // Points the log address at the stub so that the interceptor's report of the next call
            // lands there.
            DhUSdk.getInstance().setConfigUrl(JSONObject().put(ULogClient.URL_KEY, logService.url()).toString())
            server.enqueue(MockResponse().setBody("pong").addHeader("Set-Cookie", "sid=secret"))
            http.getSync(url("/ping"), mapOf("Authorization" to "secret"))
            val event = JSONObject(awaitMain { logService.logEvents().firstOrNull() })
            assertEquals("http_info", event.getString("name"))
            val info = JSONObject(event.getString("data")).getJSONObject("http_info")
            assertEquals("pong", info.getString("response_body"))
            // The Authorization header is reported under its lowercase name with its value
            // replaced by the mask. The cookie's value must appear nowhere in the event.
            assertEquals("[\"██\"]", info.getJSONObject("request_headers").getJSONArray("authorization").toString())
            assertFalse(event.toString().contains("secret"))
        } finally {
            logService.stop()
        }
    }
}
