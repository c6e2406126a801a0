package com.dh.usdk.function.webview.utils

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow

/**
 * A popup with no width over the game that resizes with the soft keyboard, where the game's own
 * window doesn't: it reports the keyboard's height in the orientation ori on each change.
 */
class KeyboardPopWindow(private val activity: Activity, private val ori: Int) : PopupWindow(activity) {
    private var listener: ((Int) -> Unit)? = null
    private var shown = 0
    private var open = false

    init {
        val view = View(activity)
        contentView = view
        width = 0
        height = WindowManager.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        inputMethodMode = INPUT_METHOD_NEEDED
        view.viewTreeObserver.addOnGlobalLayoutListener {
            val keyboard = SoftKeyBoardListener.keyboardHeight(view, ori)
            if (keyboard != shown) {
                shown = keyboard
                listener?.invoke(keyboard)
            }
        }
    }

    fun setWindowStateListener(listener: ((Int) -> Unit)?) {
        this.listener = listener
    }

    /** Shown once the game's window can hold it. */
    fun show() {
        open = true
        val parent = activity.window.decorView
        parent.post {
            if (open && !isShowing && !activity.isFinishing) showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0)
        }
    }

    fun close() {
        open = false
        dismiss()
    }
}
