/*
 * Rebuilds each inserted text from only its allowed characters, dropping the rest.
 */
package com.dh.usdk.ui.login.email.internal.utils

import android.text.InputFilter
import android.text.Spanned

/** Keeps only ASCII letters and digits. */
class LetterFilter : InputFilter {
    /**
     * Always returns a new sequence, even when nothing was removed.
     */
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence =
        source.subSequence(start, end).filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }
}
