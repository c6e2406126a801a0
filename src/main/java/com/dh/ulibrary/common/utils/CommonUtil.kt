/*
 * Small Android helpers for the SDK: a main-looper Handler created on first use for posting work
 * to the UI thread, dp and px conversion by the screen density, a null-or-empty string test, and a
 * lookup of the calling method's stack frame.
 */
package com.dh.ulibrary.common.utils

import android.content.Context
import android.os.Handler
import android.os.Looper

object CommonUtil {
    @JvmStatic
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 10 dp gives 27.5
     * + 0.5 = 28 px; px2dp below rounds the same way.
     */
    @JvmStatic
    fun dp2px(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun px2dp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun isNullOrEmpty(str: String?): Boolean = str.isNullOrEmpty()

    /**
     * The frame of the method that called getUpFuncMessage, e.g. "a.B.c(B.kt:12)".
     */
    @JvmStatic
    fun getUpFuncMessage(): String =
        Thread.currentThread().stackTrace.firstOrNull {
            // Skips Thread.getStackTrace's own frame and every frame of CommonUtil, or of a class
            // whose name begins with it, so the first frame left is the caller's; an empty string
            // if none is left.
            it.className != Thread::class.java.name && !it.className.startsWith(CommonUtil::class.java.name)
        }?.toString().orEmpty()
}
