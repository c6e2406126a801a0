/*
 * Routes the game's Login calls either to the single UI board or to a sign-in plugin kept by name.
 * Plugins load one at a time: UiLifecycle takes any plugin that is an IUILoginCycle as the board,
 * and every other plugin goes into loginPlugins, so isLoginMethodExist and the login branch see
 * only those. Both callFunc and callFuncWithCallback end in call. call answers most names on the
 * board and returns query results as strings, which are empty when there is no board.
 */
package com.dh.usdk.module.login

import com.dh.ulibrary.common.utils.json2MapSafety
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.utils.UsdkClassLoader
import com.dh.usdk.module.login.internal.LoginCallback
import com.dh.usdk.module.login.internal.uiboard.UiLifecycle

/**
 * The Login module. Its plugins are the login UI board and the sign-in plugins (google,
 * facebook, pgs ...) that the game's channel config names. Login_login with a "loginType" goes
 * to the sign-in plugin of that name, by reflection (its login(HashMap)); every other call goes
 * to the UI board.
 */
class LoginModule : BaseModule() {
    private object Holder {
        val holder = LoginModule()
    }

    companion object {
        @JvmField
        val instance = Holder.holder
        @JvmStatic fun getInstance() = instance
    }

    /**
     * Sign-in plugins by config name; a second plugin under the same name replaces the first. The
     * board is not kept here.
     */
    private val loginPlugins = LinkedHashMap<String, Any>()

    override fun loadPlugin(pluginName: String, pluginId: String) {
        val plugin = UsdkClassLoader.invokePlugin(pluginName) ?: return
        // A board replaces any board loaded before it.
        if (!UiLifecycle.instance.loadUiBoard(pluginName, plugin)) {
            loginPlugins[pluginName] = plugin
        }
    }

    /** True when a sign-in plugin of that name is configured. */
    fun isLoginMethodExist(name: String): Boolean = loginPlugins.containsKey(name)

    override fun callFunc(funcName: String?, params: String?): String = call(funcName, params.orEmpty())

    override fun callFuncWithCallback(funcName: String?, params: String?) {
        call(funcName, params.orEmpty())
    }

    private fun call(funcName: String?, params: String): String {
        val board = UiLifecycle.instance.uiBoard
        when (funcName) {
            "login" -> {
                // For params {"loginType":"google"} the call goes to loginPlugins["google"]. With
                // no loginType it falls back to the board, and without a board the game gets login
                // failure -1.
                val loginType = params.json2MapSafety()["loginType"]?.toString()
                if (loginType.isNullOrEmpty()) {
                    board?.login(params) ?: LoginCallback.loginFailed(-1, "no login UI")
                } else {
                    val plugin = loginPlugins[loginType]
                    if (plugin == null) {
                        LoginCallback.loginFailed(-1, "login type $loginType does not exist")
                    } else {
                        UsdkClassLoader.invokeFuncByObj(plugin, "login", params.json2MapSafety())
                    }
                }
            }
            "logout" -> board?.logout()
            "exit" -> board?.exit()
            "thirdBind" -> board?.thirdBind(params)
            "openLogin" -> board?.openLogin(params)
            "closeLogin" -> board?.closeLogin(params)
            "bindingEnd" -> board?.bindingEnd()
            "getAccountType" -> return board?.getAccountType().orEmpty()
            "isAccountNeedBind" -> return board?.isAccountNeedBind().orEmpty()
            "isBinding" -> return board?.isBinding()?.toString().orEmpty()
            "hasExitWindow" -> return board?.hasExitWindow()?.toString().orEmpty()
            "isLoginByType" -> return board?.isLoginByType()?.toString().orEmpty()
        }
        // Calls with no result, a null name and unknown names all answer an empty string.
        return ""
    }

    override fun callInternalFuncName(funcName: String, params: String): String = ""

    override fun callInternalFuncNameWithCallback(funcName: String, params: String, callback: IInternalCallback?) {
    }
}
