/*
 * Sends GET and POST requests through one shared OkHttp client, either asynchronously with results
 * delivered to an IInternalHttpCallback, or synchronously by returning a string. The client is
 * built once in init. It has an event listener that records each connected host's name and IP in
 * HttpHelper's address map, plus a body-level logging interceptor and a ReportInterceptor. GET
 * parameters become a URL query string through buildQuery, and POST bodies are serialized as a
 * JSON object. The request entry point parses JSON header and parameter strings into maps and
 * dispatches to get or post by method name.
 */
package com.dh.ulibrary.common.utils

import android.text.TextUtils
import com.dh.ulibrary.common.utils.net.ReportInterceptor
import com.dh.ulibrary.internal.log.LogUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

/**
 * One instance owns one OkHttpClient, so the connection pool, the interceptors and the event
 * listener are shared by every call made through this object.
 */
class OkhttpPlugin : IHttpRequest{

    private val okHttpClient : OkHttpClient
    private val logInterceptor : HttpLoggingInterceptor
    init {
        // Prints request and response lines, headers and full bodies through LogUtils, each
        // prefixed with "http-info ==> ".
        logInterceptor = HttpLoggingInterceptor { message ->
            LogUtils.d("http-info ==> $message")
        }.setLevel(HttpLoggingInterceptor.Level.BODY)
        okHttpClient = OkHttpClient()
                .newBuilder()
                .eventListener(object : EventListener() {
                    override fun connectionAcquired(call: Call, connection: Connection) {
                        // A socket that is not connected has a null inetAddress, so the let guard
                        // skips recording it instead of putting a null key into the address map.
                        val address = connection.socket().inetAddress
                        address?.let {
                            HttpHelper.getAddressMap().put(it.hostName, it.hostAddress.toString())
                        }
                        super.connectionAcquired(call, connection)
                    }
                })
                .addInterceptor(logInterceptor)
                .addInterceptor(ReportInterceptor())
                .build()
    }

    /**
     * GET请求
     * @param url String
     * @param header Map<String, String>
     * @param params Map<String, String>
     * @param callback IInternalHttpCallback
     */
    fun get(url: String, header: Map<String,String>? = null, params: Map<String,String>? = null, callback: IInternalHttpCallback) {
        var url = url
        val query = buildQuery(params)
        if (!TextUtils.isEmpty(query)) {
            url = "$url?$query"
        }
        val builder = Request.Builder().url(url).get()
        if (header != null) {
            for ((key, value) in header) {
                // Only header values are URL-encoded and names are sent as given, so a value "a b"
                // is sent as "a+b".
                builder.addHeader(key, URLEncoder.encode(value, "utf-8"))
            }
        }
        // Both outcomes are posted to CommonUtil.mainHandler, so the callback runs on that
        // handler's thread. A transport failure is reported with code -1 and the exception
        // message, or "" when there is none.
        okHttpClient.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                CommonUtil.mainHandler.post {
                    callback.onFailed(-1, e?.message ?: "")
                }
            }

            override fun onResponse(call: Call?, response: Response) {
                CommonUtil.mainHandler.post {
                    try {
                        // A non-2xx status reports the HTTP code and reason phrase. Reading the
                        // body can throw, and that error is reported as -1 with its message.
                        if (response.isSuccessful) {
                            callback.onSuccess(response.body()?.string() ?: "")
                        } else {
                            callback.onFailed(response.code(), response.message())
                        }
                    } catch (e: Exception) {
                        callback.onFailed(-1, e.message ?: "")
                    }
                }
            }
        })
    }

    @Throws(IOException::class)
    fun getSync(url: String, header: Map<String,String>? = null, params: Map<String,String>? = null): String? {
        var url = url
        val query = buildQuery(params)
        if (!TextUtils.isEmpty(query)) {
            url = "$url?$query"
        }
        // Request.Builder defaults to GET, so no explicit get() call is needed here.
        val builder = Request.Builder().url(url)
        if (header != null) {
            for ((key, value) in header) {
                builder.addHeader(key, URLEncoder.encode(value, "utf-8"))
            }
        }
        // execute blocks the calling thread, and use closes the response after the string is
        // produced. On a non-2xx status the reason phrase is returned instead of the body.
        return okHttpClient.newCall(builder.build()).execute().use { response ->
            if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.message()
            }
        }
    }

    /**
     * POST请求
     * @param url String
     * @param header Map<String, String>
     * @param body Map<String, Any>
     * @param callback IInternalHttpCallback
     */
    fun post(url: String, header: Map<String,String>? = null, body: Map<String,Any>? = null, callback: IInternalHttpCallback) {
        // putOpt skips entries whose value is null, and a null or empty body map sends "{}".
        val jsonObject = JSONObject()
        body?.let {
            it.forEach { (s, a) ->
                jsonObject.putOpt(s, a)
            }
        }
        val requestBody = RequestBody.create(
                MediaType.get("application/json; charset=utf-8"),
                jsonObject.toString()
        )
        val builder = Request.Builder().url(url).post(requestBody)
        if (header != null) {
            for ((key, value) in header) {
                builder.addHeader(key, URLEncoder.encode(value, "utf-8"))
            }
        }
        // Failure and response handling is the same as in get: the callback is posted to
        // mainHandler, and -1 is used for transport or body-read errors.
        okHttpClient.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                CommonUtil.mainHandler.post {
                    callback.onFailed(-1, e?.message ?: "")
                }
            }

            override fun onResponse(call: Call?, response: Response) {
                CommonUtil.mainHandler.post {
                    try {
                        if (response.isSuccessful) {
                            callback.onSuccess(response.body()?.string()?:"")
                        } else {
                            callback.onFailed(response.code(), response.message())
                        }
                    } catch (e: Exception) {
                        callback.onFailed(-1, e.message ?: "")
                    }
                }
            }
        })
    }

    @Throws(IOException::class, JSONException::class)
    fun postSync(url: String, header: Map<String,String>? = null, body: Map<String,Any>? = null): String? {
        var jsonObject = JSONObject()
        body?.let {
            it.forEach { (s, a) ->
                jsonObject.putOpt(s, a)
            }
        }
        val requestBody = RequestBody.create(
                MediaType.get("application/json; charset=utf-8"),
                jsonObject.toString()
        )
        val builder = Request.Builder().url(url).post(requestBody)
        if (header != null) {
            for ((key, value) in header) {
                builder.addHeader(key, URLEncoder.encode(value, "utf-8"))
            }
        }
        return okHttpClient.newCall(builder.build()).execute().use { response ->
            if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.message()
            }
        }
    }

    /**
     * Joins "k=v" pairs with "&" in map iteration order, e.g. {a=1, b=2} gives "a=1&b=2"; keys and
     * values are URL-encoded as UTF-8, so {q=a&b} gives "q=a%26b".
     */
    private fun buildQuery(params: Map<String, String>?): String {
        val query = StringBuilder()
        params?.let {
            for ((key, value) in params) {
                query.append(URLEncoder.encode(key, "utf-8"))
                query.append("=")
                query.append(URLEncoder.encode(value, "utf-8"))
                query.append("&")
            }
        }
        // Each pair is followed by "&", so the last one is trimmed. A null or empty map therefore
        // yields "", which makes get and getSync skip the "?".
        if (query.endsWith("&")) {
            query.deleteCharAt(query.length - 1)
        }
        return query.toString()
    }

    override fun request(method: String, url: String, header: String, params: String, callback: IInternalHttpCallback): String {
        // The method name is matched case-sensitively against "get" and "post". Any other value
        // sends nothing, and every path returns "true", which means the call was only dispatched,
        // not that it succeeded.
        if("get" == method){
            val headerMap = header.json2MapSafety() as Map<String,String>
            val map = params.json2MapSafety() as Map<String,String>
            get(url,headerMap,map, callback)
        }else if("post" == method){
            val headerMap = header.json2MapSafety() as Map<String,String>
            val map: Map<String,Any>? = params.json2MapSafety() as Map<String,Any>
            post(url,headerMap,map, callback)
        }
        return "true"
    }

}
