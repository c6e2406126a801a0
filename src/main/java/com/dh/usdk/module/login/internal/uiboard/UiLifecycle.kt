package com.dh.usdk.module.login.internal.uiboard

import com.dh.usdk.core.internal.utils.UsdkClassLoader
import com.dh.usdk.module.login.internal.interfaces.module.IUILoginCycle

/**
 * Holds the login UI board that the channel config names, and whether its views are showing.
 */
class UiLifecycle private constructor() {
    private object Holder {
        val holder = UiLifecycle()
    }

    companion object {
        @JvmField
        val instance = Holder.holder
        @JvmStatic fun getInstance() = instance
    }

    var uiBoard: IUILoginCycle? = null

    /** True while the board shows a view. */
    var uiIsExist = false

    /** Loads the plugin as the board when it is one; false when it is another kind of plugin. */
    fun loadUiBoard(pluginName: String, plugin: Any?): Boolean {
        if (plugin !is IUILoginCycle) return false
        plugin.setPluginName(pluginName)
        uiBoard = plugin
        return true
    }

    /** Closes the board's views, when they show. */
    fun closeUi() {
        if (uiIsExist) uiBoard?.closeLogin()
    }
}
