package com.dh.ulibrary.common.utils

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.lang.reflect.ParameterizedType

class GetInternalCallback<T>(private val callback: IHttpCallback<T>): IInternalHttpCallback {
    /**
     * Posting to the main handler means the parse and both callbacks run on the main thread.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(data: String) {
        CommonUtil.mainHandler.post {
            // The callback class must list IHttpCallback with a concrete type argument as its
            // first interface. Otherwise the cast throws on the main thread.
            val type = callback.javaClass.genericInterfaces[0]
            val dataType = (type as ParameterizedType).actualTypeArguments[0]
            if (dataType == String::class.java) {
                callback.onSuccess(data as T)
            } else {
                // A null result, as Gson gives for empty input, or a body that isn't JSON of that
                // type is reported as a failure with code -1.
                val parse: T? = try { Gson().fromJson(data, dataType) } catch (e: JsonParseException) { null }
                if (parse == null) {
                    callback.onFailed(ApiException(-1, "data format error"))
                } else {
                    callback.onSuccess(parse)
                }
            }
        }
    }

    override fun onFailed(code: Int, msg: String) {
        CommonUtil.mainHandler.post {
            callback.onFailed(ApiException(code, msg))
        }
    }
}
