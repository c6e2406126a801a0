/*
 * Writes SDK log lines under one tag. init turns debug output on or off from the app's debuggable
 * flag, so debug and info lines are dropped until init has been called.
 */
package com.dh.ulibrary.internal.log

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * Debug and info lines are written only when the app is debuggable; warnings and errors always.
 */
object LogUtils {
    private const val TAG = "dhu_usdk"
    private var debug = false

    @JvmStatic
    fun init(context: Context) {
        // True when FLAG_DEBUGGABLE is set in the manifest's application flags, as in debug
        // builds.
        debug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    @JvmStatic
    fun isDebug(): Boolean = debug

    @JvmStatic
    fun d(msg: String?) = d(TAG, msg)

    @JvmStatic
    fun d(tag: String, msg: String?) {
        // msg.toString() turns a null message into the text "null".
        if (debug) Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun i(msg: String?) {
        if (debug) Log.i(TAG, msg.toString())
    }

    @JvmStatic
    @JvmOverloads
    fun w(msg: String?, e: Throwable? = null) {
        Log.w(TAG, msg, e)
    }

    @JvmStatic
    @JvmOverloads
    fun e(msg: String?, e: Throwable? = null) {
        Log.e(TAG, msg, e)
    }
}
