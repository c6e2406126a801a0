package com.dh.usdk.module.login.internal

import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.utils.UsdkClassLoader
import com.dh.usdk.module.login.LoginModule
import com.dh.usdk.module.login.internal.uiboard.UiLifecycle
import org.json.JSONObject

/**
 * The Login module's results to the game: code 0 success, -1 failure (or the login centre's own
 * code), 1 cancel, under Login_login, Login_logout, Login_exit and Login_thirdBind.
 */
object LoginCallback {
    @JvmStatic
    fun getFullFuncName(funcName: String): String =
        UsdkClassLoader.getFullFuncNameByModuleName(funcName, LoginModule.instance.moduleName)

    private fun finished(funcName: String, code: Int, msg: String) =
        ListenerNotifier.getInstance().funcFinished(getFullFuncName(funcName), code, msg)

    /**
     * The result is the JSON of data, with uid, token, third_uid and user_name where given. The
     * login views close.
     */
    @JvmStatic
    @JvmOverloads
    fun loginSuccess(uid: String?, token: String?, thirdUid: String?, userName: String?, data: Map<String, Any?>? = null) {
        val json = JSONObject()
        json.putOpt("uid", uid)
        json.putOpt("token", token)
        json.putOpt("third_uid", thirdUid)
        json.putOpt("user_name", userName)
        data?.forEach { (key, value) -> json.putOpt(key, value) }
        UiLifecycle.instance.closeUi()
        finished("login", 0, json.toString())
    }

    @JvmStatic
    fun loginFailed(code: Int, msg: String) = finished("login", code, msg)

    @JvmStatic
    fun loginCancel(msg: String) = finished("login", 1, msg)

    @JvmStatic
    fun logoutSuccess() = finished("logout", 0, "")

    @JvmStatic
    fun exitSuccess(msg: String) = finished("exit", 0, msg)

    /** The bind views close. */
    @JvmStatic
    fun thirdBindSucceed(msg: String) {
        UiLifecycle.instance.closeUi()
        finished("thirdBind", 0, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun thirdBindFailed(msg: String = "") = finished("thirdBind", -1, msg)

    @JvmStatic
    fun thirdBindCancel(msg: String) = finished("thirdBind", 1, msg)
}
