/*
 * After each layout it lowers the text size one pixel at a time while the text measures wider than
 * the room between the paddings.
 */
package com.dh.usdk.ui.login.common.baseview

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.Button

/** A button whose text shrinks until it fits on one line. */
class TextFitButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Button(context, attrs) {

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val room = width - paddingLeft - paddingRight
        // A button with no room or text already at 1px stops the loop, so it always ends.
        while (room > 0 && textSize > 1 && paint.measureText(text.toString()) > room) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1)
        }
    }
}
