/*
 * Looks up a string resource by its name, through getResString.
 */
package com.dh.ulibrary.common.utils

import android.content.Context

object UFloatUtils {
    @JvmStatic
    fun getResOfString(name: String, context: Context): String = name.getResString(context)
}
