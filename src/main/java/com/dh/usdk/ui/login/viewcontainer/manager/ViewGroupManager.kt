package com.dh.usdk.ui.login.viewcontainer.manager

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import com.dh.usdk.module.login.internal.uiboard.UiLifecycle
import com.dh.usdk.module.login.internal.utils.LoginNet
import com.dh.usdk.ui.login.utils.setMapNetCode
import com.dh.usdk.ui.login.viewcontainer.ViewContainer

/**
 * The stack of the login UI's views: the last started shows on top and gets the back key.
 */
class ViewGroupManager private constructor() {
    private object Holder {
        val holder = ViewGroupManager()
    }

    companion object {
        @JvmField
        val instance = Holder.holder
        @JvmStatic fun getInstance() = instance
    }

    private val views = ArrayList<ViewContainer>()

    /** Builds a view of that class on the activity and shows it on top. */
    @JvmOverloads
    fun start(activity: Activity, clazz: Class<out ViewContainer>, bundle: Bundle? = null) {
        if (views.isEmpty()) setMapNetCode(LoginNet.getErrCodeMap(activity))
        val view = clazz.getConstructor(Activity::class.java).newInstance(activity)
        views.add(view)
        UiLifecycle.instance.uiIsExist = true
        view.onCreate(bundle)
    }

    fun remove(view: ViewContainer) {
        views.remove(view)
        if (views.isEmpty()) UiLifecycle.instance.uiIsExist = false
    }

    fun destroyAll() {
        ArrayList(views).asReversed().forEach { it.onDestroy() }
    }

    /** The back key goes to the top view; false when no view shows. */
    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK || views.isEmpty()) return false
        views.last().onBackPressed()
        return true
    }
}
