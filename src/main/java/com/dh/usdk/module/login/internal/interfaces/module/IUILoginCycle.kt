package com.dh.usdk.module.login.internal.interfaces.module

import com.dh.usdk.core.internal.interfaces.module.IPlugin
import org.json.JSONObject

/**
 * The login UI board: the views a game's Login module shows, and the calls it answers for the
 * game. The channel config names the board as a plugin of the Login module.
 */
interface IUILoginCycle : IPlugin {
    fun openLogin(params: String)
    fun closeLogin(params: String = "")
    fun login(params: String)
    fun logout()
    fun exit()
    fun hasExitWindow(): Boolean
    fun isLoginByType(): Boolean
    fun getAccountType(): String
    fun isAccountNeedBind(): String
    fun setBindState(accType: Int)
    fun thirdBind(params: String?)
    fun isBinding(): Boolean
    fun bindingEnd()
    fun bindReq(params: JSONObject?)
    fun loadingStart()
    fun loadingClose()

    /** A sign-in plugin's call once it has checked its player against the DH token. */
    fun selectAccount(dhToken: String, pgsUid: String, pgsToken: String, pgsName: String, json: JSONObject)
}
