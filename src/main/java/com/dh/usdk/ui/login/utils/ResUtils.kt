package com.dh.usdk.ui.login.utils

import android.content.Context

object ResUtils {
    /** The id of the resource of that type and name, 0 when there is none. */
    @JvmStatic
    fun getResId(context: Context, type: String, name: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)

    /** The string resource of that name, "" when there is none. */
    @JvmStatic
    fun getResString(context: Context, name: String): String {
        val id = getResId(context, "string", name)
        return if (id == 0) "" else context.getString(id)
    }
}
