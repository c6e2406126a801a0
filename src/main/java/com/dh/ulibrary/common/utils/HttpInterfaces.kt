/*
 * Contracts for HTTP requests and their answers: typed results with ApiException failures, or raw
 * string data with a code and message.
 */
package com.dh.ulibrary.common.utils

interface IHttpCallback<T> {
    fun onSuccess(result: T)
    fun onFailed(e: ApiException)
}

interface IInternalHttpCallback {
    fun onSuccess(data: String)
    fun onFailed(code: Int, msg: String)
}

interface IHttpRequest {
    fun request(method: String, url: String, header: String, params: String, callback: IInternalHttpCallback): String
}
