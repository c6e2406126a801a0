/*
 * Intercepts each OkHttp call, times it, and builds a map of the request plus either the response
 * or the thrown exception. That map is nested under the http_info key, handed to the overridable
 * callbackReport, and sent as JSON through ULogClient.sendHighEvent. needReport decides per call
 * whether any of this happens. Credential headers are masked. Bodies are read from copies, so the
 * response returned downstream keeps its body. Exceptions are reported and then rethrown.
 */
package com.dh.ulibrary.common.utils.net

import android.util.Log

import com.dh.ulibrary.common.utils.CommonUtil
import com.dh.ulibrary.model.ulog.ULogClient
import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

import java.io.EOFException
import java.nio.charset.Charset
import java.util.HashMap

/**
 * Open so that subclasses can override needReport and callbackReport; all the other helpers are
 * private.
 */
open class ReportInterceptor: Interceptor {

    /**
     * Key names of the report map; some also serve as labels inside the request_line and
     * response_line strings.
     */
    object ReportKey {
        const val KEY_HTTP_INFO      = "http_info"
        const val KEY_MODULE         = "module"

        /* request info */
        const val KEY_REQUEST_LINE   = "request_line"
        const val KEY_METHOD         = "method"
        const val KEY_URL            = "url"
        const val KEY_PROTOCOL       = "protocol"
        const val KEY_REQUEST_HEADERS= "request_headers"
        const val KEY_REQUEST_BODY   = "request_body"

        /* response info */
        const val KEY_RESPONSE_LINE  = "response_line"
        const val KEY_HTTP_CODE      = "http_code"
        const val KEY_RESPONSE_MESSAGE = "response_message"
        const val KEY_RESPONSE_HEADERS = "response_headers"
        const val KEY_RESPONSE_BODY  = "response_body"

        /* exception info */
        const val KEY_EXCEPTION_MESSAGE = "exception_message"

        /* time info */
        const val KEY_RECEIVED_RESPONSE_TIME = "received_response_time"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val startMillis = System.currentTimeMillis()
        try {
            val response = chain.proceed(request)
            // When a subclass declines, the response passes through with no body buffering or
            // logging.
            if (!needReport(request = request, response = response, exception = null)) {
                return response
            }
            val reportDataMap = handleRequest(request)
            // Example: an HTTP/1.1 200 OK reply gives {protocol: http/1.1, http_code: 200,
            // response_message: OK}.
            reportDataMap[ReportKey.KEY_RESPONSE_LINE] =
                "{${ReportKey.KEY_PROTOCOL}: ${response.protocol()}, ${ReportKey.KEY_HTTP_CODE}: ${response.code()}, ${ReportKey.KEY_RESPONSE_MESSAGE}: ${response.message()}}"
            // toMultimap keeps repeated headers as lists; the key is omitted entirely when there
            // are no headers.
            var headersMap = response.headers().toMultimap()
            if (headersMap.isNotEmpty()) {
                reportDataMap[ReportKey.KEY_RESPONSE_HEADERS] = maskHeaders(headersMap)
            }
            val responseBody = response.body()
            val headers = response.headers()
            // A compressed body such as gzip would not read as text, so only a placeholder is
            // stored.
            if (bodyEncoded(headers)) {
                reportDataMap[ReportKey.KEY_RESPONSE_BODY] = "encoded body"
            } else {
                responseBody?.let {
                    val source = it.source()
                    // Pulls the whole body into the source's buffer; reading a clone below leaves
                    // that buffer intact for the caller.
                    source.request(Long.MAX_VALUE)
                    val buffer = source.buffer()
                    // Falls back to UTF-8 when there is no content type or it names no charset.
                    val charset = responseBody.contentType()?.charset(utf8) ?: utf8
                    if (!isPlaintext(buffer)) {
                        reportDataMap[ReportKey.KEY_RESPONSE_BODY] = binaryTips
                    } else if (responseBody.contentLength()!=0L){
                        reportDataMap[ReportKey.KEY_RESPONSE_BODY] = buffer.clone().readString(charset)
                    }
                }
            }
            // Taken after the body was buffered, so it covers the full download rather than just
            // the headers.
            reportDataMap[ReportKey.KEY_RECEIVED_RESPONSE_TIME] = System.currentTimeMillis()-startMillis
            val map = HashMap<String, Any>().apply { put(ReportKey.KEY_HTTP_INFO, reportDataMap) }
            callbackReport(map)
            ULogClient.sendHighEvent(ReportKey.KEY_HTTP_INFO, CommonUtil.getUpFuncMessage(), Gson().toJson(map))
            return response
        } catch (e: Exception) {
            // 没有 response 时触发检测
            if (needReport(request = request, response = null, exception = e)) {
                // With no response available, the stack trace stands in for the response fields.
                val reportDataMap = handleRequest(request)
                reportDataMap[ReportKey.KEY_EXCEPTION_MESSAGE] = Log.getStackTraceString(e)
                reportDataMap[ReportKey.KEY_RECEIVED_RESPONSE_TIME] = System.currentTimeMillis()-startMillis
                var map = HashMap<String, Any>().apply { put(ReportKey.KEY_HTTP_INFO, reportDataMap) }
                callbackReport(map)
                ULogClient.sendHighEvent(ReportKey.KEY_HTTP_INFO, CommonUtil.getUpFuncMessage(), Gson().toJson(map))
            }
            // Rethrown so the caller still receives the failure after it is reported.
            throw e
        }
    }

    /**
     * Builds the request half of a report: request line, masked headers, and body text or a binary
     * placeholder. It returns a mutable map so that intercept can add response or exception keys.
     */
    private fun handleRequest(request: Request): MutableMap<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        val method = request.method()
        val url = request.url().url().toString()
        val protocol = request.url().url().protocol
        result[ReportKey.KEY_REQUEST_LINE] = "{${ReportKey.KEY_METHOD}: $method, ${ReportKey.KEY_URL}: $url, ${ReportKey.KEY_PROTOCOL}: $protocol}"
        var headersMap = request.headers().toMultimap()
        if (headersMap.isNotEmpty()) {
            result[ReportKey.KEY_REQUEST_HEADERS] = maskHeaders(headersMap)
        }
        val requestBody = request.body()
        requestBody?.let {
            val buffer = Buffer()
            // Serializes the body into a local buffer and reads the text from there.
            it.writeTo(buffer)
            val charset = requestBody.contentType()?.charset(utf8) ?: utf8
            if (this.isPlaintext(buffer)) {
                result[ReportKey.KEY_REQUEST_BODY] = buffer.readString(charset)
            } else {
                result[ReportKey.KEY_REQUEST_BODY] = binaryTips
            }
        }
        return result
    }

    /**
     * Heuristic check: at most 16 code points from the first 64 bytes are examined, and any
     * control character other than whitespace marks the data as binary. An empty buffer counts as
     * plain text.
     */
    private fun isPlaintext(buffer: Buffer): Boolean {
        try {
            val prefix = Buffer()
            val byteCount = if (buffer.size < 64) buffer.size else 64
            // Copies into prefix so the caller's buffer is not consumed.
            buffer.copyTo(prefix, 0, byteCount)
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            return false // Truncated UTF-8 sequence.
        }
    }

    /**
     * Header names are matched ignoring case against credentialHeaders, and each value is replaced
     * by a mask string, keeping the value count; other headers pass unchanged.
     */
    private fun maskHeaders(headers: Map<String, List<String>>): Map<String, List<String>> {
        return headers.mapValues { (name, values) ->
            if (credentialHeaders.any { it.equals(name, ignoreCase = true) }) values.map { "██" } else values
        }
    }

    private fun bodyEncoded(headers: Headers?): Boolean {
        val contentEncoding = headers?.get("Content-Encoding")
        // True for any Content-Encoding other than identity; a missing header counts as not
        // encoded.
        return contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)
    }

    /**
     * set false if not needed
     */
    open fun needReport(request: Request, response: Response?, exception: Exception?): Boolean {
        // By default every call is reported; when response is null, exception carries the failure.
        return true
    }

    /**
     * Receives the same map that is serialized and sent to ULogClient; the default does nothing.
     */
    open fun callbackReport(reportDataMap: Map<String, Any>) {

    }

    private val utf8 = Charset.forName("UTF-8")

    private val binaryTips = "binary content"

    private val credentialHeaders = listOf("Authorization", "Proxy-Authorization", "Cookie", "Set-Cookie")

}
