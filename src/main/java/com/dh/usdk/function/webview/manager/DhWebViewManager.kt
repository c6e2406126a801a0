package com.dh.usdk.function.webview.manager

import android.app.Activity
import android.view.KeyEvent
import android.view.View

/** The created web views, and the game's back key for the one shown over it. */
class DhWebViewManager {
    private object Holder {
        val holder = DhWebViewManager()
    }

    companion object {
        @JvmField
        val instance = Holder.holder

        @JvmStatic
        fun getInstance() = instance
    }

    /** Set while a page's video is full screen: the back key does nothing then. */
    var stopBack = false
    private val helpers = mutableListOf<DhWebViewHelper>()

    fun addHelper(helper: DhWebViewHelper) {
        if (helper !in helpers) helpers += helper
    }

    fun removeHelper(helper: DhWebViewHelper) {
        helpers -= helper
    }

    /**
     * The back key goes to the page shown last over this activity, which goes back if its
     * attributes let it; the key is the page's while one is shown.
     */
    fun onKeyDown(activity: Activity, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        val helper = helpers.lastOrNull {
            it.mContext == activity && it.webView?.rootView?.visibility == View.VISIBLE
        } ?: return false
        if (!stopBack && helper.isCanBack()) helper.goBack()
        return true
    }
}
