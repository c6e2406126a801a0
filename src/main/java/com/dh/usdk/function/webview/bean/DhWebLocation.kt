package com.dh.usdk.function.webview.bean

import android.view.Gravity

/** Where the in-game web view stands: a size not above 0 fills the window that way. */
class DhWebLocation {
    var width = -1
    var height = -1
    var x = 0f
    var y = 0f
    var gravity = Gravity.NO_GRAVITY

    /** The page's orientation; -1 while none is asked for. */
    var orientation = -1

    fun reSet() {
        width = -1
        height = -1
        x = 0f
        y = 0f
        gravity = Gravity.NO_GRAVITY
        orientation = -1
    }
}
