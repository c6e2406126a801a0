/*
 * A full-screen FrameLayout with a black background whose click listener only writes a debug log,
 * so taps do not reach views behind it.
 */
package com.dh.usdk.function.webview.baseview

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout

import com.dh.usdk.function.webview.log.LogWebUtils

class FullscreenView(context: Context) : FrameLayout(context){
    init {
        setBackgroundColor(Color.BLACK)
        setOnClickListener {
            LogWebUtils.d("FullscreenView OnClickListener")
        }
    }
}
