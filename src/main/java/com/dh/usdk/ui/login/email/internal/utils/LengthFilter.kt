/*
 * Caps an input field at len characters by cutting each insertion down to the room left.
 */
package com.dh.usdk.ui.login.email.internal.utils

import android.text.InputFilter
import android.text.Spanned

class LengthFilter(private val len: Int) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // The room left is len minus the text kept outside the replaced range. For example, len
        // 10, dest length 8, replacing 2 chars gives 10 - 6 = 4.
        val remaining = len - (dest.length - (dend - dstart))
        val sb = StringBuilder()
        for (c in source) {
            // Returns an empty string when no room is left, which rejects the insertion.
            if (sb.length < remaining) sb.append(c) else break
        }
        return sb.toString()
    }
}
