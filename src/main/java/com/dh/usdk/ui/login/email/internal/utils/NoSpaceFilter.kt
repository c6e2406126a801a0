/*
 * Removes every whitespace character from inserted text, typed or pasted, keeping the other
 * characters in order.
 */
package com.dh.usdk.ui.login.email.internal.utils

import android.text.InputFilter
import android.text.Spanned

/** Drops white space. */
class NoSpaceFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence =
        source.subSequence(start, end).filterNot { it.isWhitespace() }
}
