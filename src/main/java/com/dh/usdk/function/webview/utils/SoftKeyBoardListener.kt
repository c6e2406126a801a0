package com.dh.usdk.function.webview.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View

/** Tells when the soft keyboard opens over an activity and closes, with its height. */
object SoftKeyBoardListener {
    interface OnSoftKeyBoardChangeListener {
        fun keyBoardShow(height: Int)

        fun keyBoardHide(height: Int)
    }

    @JvmStatic
    fun setListener(activity: Activity, ori: Int, listener: OnSoftKeyBoardChangeListener) {
        val decorView = activity.window.decorView
        var shown = 0
        decorView.viewTreeObserver.addOnGlobalLayoutListener {
            val height = keyboardHeight(decorView, ori)
            if (height != shown) {
                shown = height
                if (height > 0) listener.keyBoardShow(height) else listener.keyBoardHide(height)
            }
        }
    }

    /** The screen's height in the orientation ori (1 portrait, else landscape) below what view's window shows. */
    @JvmStatic
    fun keyboardHeight(view: View, ori: Int): Int {
        val frame = Rect()
        view.getWindowVisibleDisplayFrame(frame)
        val metrics = view.resources.displayMetrics
        val screen = if (ori == 1) maxOf(metrics.widthPixels, metrics.heightPixels)
        else minOf(metrics.widthPixels, metrics.heightPixels)
        return maxOf(0, screen - frame.bottom)
    }
}
