package com.dh.usdk.function.webview.log

import android.util.Log

/** The web view's log: debug and info lines only after setDebug(true), errors always. */
object LogWebUtils {
    private const val TAG = "dhu_webview"
    private var debug = false

    @JvmStatic
    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    @JvmStatic
    fun d(msg: String?) {
        if (debug) Log.d(TAG, msg.toString())
    }

    @JvmStatic
    fun i(msg: String?) {
        if (debug) Log.i(TAG, msg.toString())
    }

    @JvmStatic
    fun e(msg: String?) {
        Log.e(TAG, msg.toString())
    }
}
