package com.dh.usdk.core.internal

import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.interfaces.module.IBaseFunc

/**
 * A module of the SDK, loaded from the channel config under its module name; the game reaches it
 * as "ModuleName_func_name".
 */
abstract class BaseModule : IBaseFunc {
    private var mModuleName = ""

    val moduleName: String
        get() = mModuleName

    fun setModuleName(moduleName: String) {
        mModuleName = moduleName
    }

    abstract fun loadPlugin(pluginName: String, pluginId: String)

    abstract fun callInternalFuncName(funcName: String, params: String): String?

    abstract fun callInternalFuncNameWithCallback(funcName: String, params: String, callback: IInternalCallback?)
}
