package com.dh.usdk.function.webview.utils

import android.util.Base64

/** UTF-8 text to and from Base64, as the page's messages go. */
object Base64Util {
    @JvmStatic
    fun encodeBase64(text: String?): String? =
        text?.let { Base64.encodeToString(it.toByteArray(Charsets.UTF_8), Base64.NO_WRAP) }

    /** Null for what isn't Base64. */
    @JvmStatic
    fun decodeBase64(text: String?): String? = try {
        text?.let { String(Base64.decode(it, Base64.DEFAULT), Charsets.UTF_8) }
    } catch (e: IllegalArgumentException) {
        null
    }
}
