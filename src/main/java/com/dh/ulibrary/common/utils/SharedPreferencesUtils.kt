/*
 * Reads and writes booleans in the private preferences file named dhu_usdk. A missing key reads as
 * false, and apply() writes in the background.
 */
package com.dh.ulibrary.common.utils

import android.content.Context

object SharedPreferencesUtils {
    private const val NAME = "dhu_usdk"

    @JvmStatic
    fun getBoolean(context: Context, key: String): Boolean =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, false)

    @JvmStatic
    fun putBoolean(context: Context, key: String, value: Boolean) =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
}
