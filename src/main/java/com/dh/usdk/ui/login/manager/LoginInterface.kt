/*
 * Runs the SDK's UI login and account-binding flow from one shared instance that registers itself
 * as a lifecycle observer when it is created. login first tries a silent fast login with a stored
 * token, falling back to a token inside a URL-encoded Unity JSON preference. It opens the login
 * screen when no token is found, the request fails or any exception is thrown. Successful logins
 * pass through loginNetResultSucceedCallBack, which records the guest flag and bind state, saves
 * the token and reports to LoginCallback. mBindState, updated by logins and successful binds,
 * decides canBind, the account-type string and the bundle given to the views.
 */
package com.dh.usdk.ui.login.manager

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent

import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.ApiException
import com.dh.ulibrary.common.utils.IHttpCallback
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.ulibrary.common.utils.SharedPreferencesUtils
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.USdkSurface
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.manager.LifecycleObserver
import com.dh.usdk.module.login.LoginModule
import com.dh.usdk.module.login.internal.LoginCallback
import com.dh.usdk.module.login.internal.entity.LoginNetResultEntity
import com.dh.usdk.module.login.internal.interfaces.module.IUILoginCycle
import com.dh.usdk.module.login.internal.uiboard.UiLifecycle
import com.dh.usdk.module.login.internal.utils.CaUtils
import com.dh.usdk.module.login.internal.utils.LoginNet
import com.dh.usdk.module.login.internal.utils.SpUtils
import com.google.gson.Gson
import com.dh.usdk.ui.login.constants.UILoginConst
import com.dh.usdk.ui.login.log.LoginLogTools
import com.dh.usdk.ui.login.utils.netToast
import com.dh.usdk.ui.login.utils.putSpIsBind
import com.dh.usdk.ui.login.utils.setMapNetCode
import com.dh.usdk.ui.login.view.BindView
import com.dh.usdk.ui.login.view.LoginView
import com.dh.usdk.ui.login.view.SelectAccountView
import com.dh.usdk.ui.login.viewcontainer.LoadingDialog
import com.dh.usdk.ui.login.viewcontainer.manager.ViewGroupManager

import java.net.URLDecoder
import java.util.HashMap

import org.json.JSONObject

class LoginInterface : LifecycleObserver(), IUILoginCycle {

    companion object {

        /**
         * Built by the nested Holder object, so the constructor and its init block run once;
         * getInstance hands Java callers the same object.
         */
        @JvmField
        val instance: LoginInterface = Holder.holder
        @JvmStatic fun getInstance() = instance
    }

    /**
     * Recreated for the current game activity on every login that finds an activity; closeLogin
     * dismisses and clears it, so the show and dismiss calls below use safe calls.
     */
    var loadingDialog: LoadingDialog? = null
    var guest = false
    /**
     * Set by thirdBind before opening the bind view and cleared by bindingEnd, which closeLogin
     * also calls.
     */
    var binding = false
    /**
     * Bit flags read through CaUtils; it stays 0 until setBindState, a successful login or a
     * successful bind replaces the whole value.
     */
    private var mBindState = 0
    var loginPlat = "pgs"


    /**
     * Registering during construction lets lifecycle callbacks reach the object as soon as
     * instance is first touched.
     */
    init {
        LifecycleManager.getInstance().registerObserver(this)
    }

    override fun openLogin(params: String) {

    }

    /**
     * Teardown ends any bind in progress, dismisses and drops the dialog, and destroys every view
     * before clearing the net code map.
     */
    override fun closeLogin(params: String) {
        bindingEnd()
        loadingDialog?.dismiss()
        loadingDialog = null
        ViewGroupManager.getInstance().destroyAll()
        setMapNetCode(null)
    }

    override fun onResume() {
        loadingClose()
    }

    override fun getChannelVersion(): String {
        return "1.3.12"
    }

    override fun getPluginVersion(): String {
        return "1.3.12"
    }

    /**
     * Labels are added in the fixed order guest, dh_account, third, and a '|' goes in only when
     * text already precedes it. For example, guest and third flags give "guest|third"; no matching
     * flags give an empty string.
     */
    override fun getAccountType(): String {
        val accountType = StringBuilder()
        val isGuest = CaUtils.isGuest(mBindState)
        val isDhUser = CaUtils.isDhUser(mBindState)
        val isThirdUser = CaUtils.isThird(mBindState)
        if (isGuest) {
            if (accountType.isNotEmpty()) accountType.append('|')
            accountType.append("guest")
        }
        if (isDhUser) {
            if (accountType.isNotEmpty()) accountType.append('|')
            accountType.append("dh_account")
        }
        if (isThirdUser) {
            if (accountType.isNotEmpty()) accountType.append('|')
            accountType.append("third")
        }
        return accountType.toString()
    }

    /**
     * The answer is the text "true" or "false" rather than a Boolean, taken from canBind.
     */
    override fun isAccountNeedBind(): String {
        LogUtils.d("isAccountNeedBind:$canBind")
        return if (canBind) "true" else "false"

    }

    /**
     * False only when the state carries both the DH user flag and the third flag; any other
     * combination, including a state of 0, allows binding.
     */
    private val canBind: Boolean
        get() = !CaUtils.isDhUser(mBindState) || !CaUtils.isThird(mBindState)

    override fun setBindState(accType: Int) {
        mBindState = accType
    }

    private fun setIsGuest(isGuest: Boolean) {
        guest = isGuest
    }

    /**
     * When binding is allowed, it opens BindView through loginByUi with isBind true. If the weak
     * reference to the game activity is empty, no view opens.
     */
    override fun thirdBind(params: String?) {
        if (canBind) {
            binding = true
            UsdkInfoManager.getInstance().gameActivity?.get()?.let { loginByUi(it, params, true) }
        } else {
            LoginCallback.thirdBindFailed(LanguageManager.getInstance().getString("dhu_overseas_login_bind_already"))
        }
    }

    override fun isBinding(): Boolean {
        return binding
    }

    override fun bindingEnd() {
        binding = false
    }

    override fun loadingStart() {
    }

    override fun loadingClose() {
    }

    /**
     * Decides what follows a PGS sign-in. If the server's extend_data already holds this pgsUid,
     * login finishes at once with code 0 and the original json. A PGS account type sends the user
     * to account selection. Otherwise it tries to bind the PGS identity to the DH token: code 0
     * finishes login, while a non-zero code or a failed request falls back to selection.
     */
    override fun selectAccount(
        dhToken: String,
        pgsUid: String,
        pgsToken: String,
        pgsName: String,
        json: JSONObject
    ) {
        val netResultEntity =
            Gson().fromJson(json.toString(), LoginNetResultEntity::class.java)
        if (netResultEntity.extend_data.pgs_uid == pgsUid) {
            ListenerNotifier.getInstance().funcFinished(
                LoginCallback.getFullFuncName("login"),
                0,
                json.toString()
            )
            return
        }
        if (CaUtils.isPGS(netResultEntity.acc_type)) {
            startSelectAccountView(pgsUid, pgsName, json)
        } else {
            LoginNet.bindDhAccountReq(
                UsdkInfoManager.getInstance().activity, 1, null, null, dhToken, 0,
                2, null, null, pgsUid, pgsToken, null,
                object : IHttpCallback<LoginNetResultEntity> {
                    override fun onSuccess(result: LoginNetResultEntity) {
                        if (result.code == 0) {
                            ListenerNotifier.getInstance().funcFinished(
                                LoginCallback.getFullFuncName("login"),
                                0,
                                json.toString()
                            )
                        } else {
                            startSelectAccountView(pgsUid, pgsName, json)
                        }
                    }

                    override fun onFailed(e: ApiException) {
                        startSelectAccountView(pgsUid, pgsName, json)
                    }
                }

            )
        }
    }

    /**
     * The raw check json, player name and player id travel to SelectAccountView in a Bundle under
     * these three keys.
     */
    fun startSelectAccountView(pgsUid: String?, pgsName: String?, json: JSONObject) {
        val bundle = Bundle()
        bundle.putString("PGS_CHECK_LOGIN_MSG", json.toString())
        bundle.putString("PGS_PLAYER_NAME", pgsName)
        bundle.putString("PGS_PLAYER_ID", pgsUid)
        ViewGroupManager.getInstance().start(UsdkInfoManager.getInstance().activity, SelectAccountView::class.java, bundle)

    }


    /**
     * A stored DH token leads to fastLogin, an empty one to loginByUi. Without a game activity,
     * login fails at once with -1.
     */
    override fun login(params: String) {
        val logString = "LoginInterface login:$params"
        LogUtils.d(logString)
        LoginLogTools.sendLog(logString)
        val activity = UsdkInfoManager.getInstance().gameActivity?.get()
        if (activity != null) {
            loadingDialog = LoadingDialog(activity)
            try {
                var dhToken = SpUtils.getSpDhToken(activity)
                val logDhToken = "LoginInterface login: dhToken isEmpty=${dhToken.isEmpty()}"
                LogUtils.d(logDhToken)
                LoginLogTools.sendLog(logDhToken)
                // Fallback when the usual token is empty: the Unity preference is URL-decoded as
                // UTF-8, parsed as JSON and its DHToken field taken. optString yields an empty
                // string when the field is missing, which leads to UI login.
                if(dhToken.isEmpty()) {
                    val dhUnityToken = SpUtils.getSpUnityDhToken(activity)
                    if (dhUnityToken.isNotEmpty()) {
                        val dhUnityDecodeToken = URLDecoder.decode(dhUnityToken, "UTF-8")
                        val logDhUnityToken = "LoginInterface login: dhUnityToken found"
                        LogUtils.d(logDhUnityToken)
                        LoginLogTools.sendLog(logDhUnityToken)
                        val unityInfo = JSONObject(dhUnityDecodeToken)
                        dhToken = unityInfo.optString("DHToken")
                    }
                    LogUtils.d("LoginInterface login: dhToken isEmpty=${dhToken.isEmpty()}")
                }
                if (dhToken.isNotEmpty()) {
                    fastLogin(activity, dhToken, params)
                } else {
                    loginByUi(activity, params)
                }
            } catch (e: Exception) {
                loginByUi(activity, params)
            }
        } else {
            LoginCallback.loginFailed(-1, "Not initialized")
        }
    }


    /**
     * Only the guest flag is reset here; mBindState and the stored token stay as they are.
     */
    override fun logout() {
        LogUtils.d("LoginInterface logout")
        setIsGuest(false)
        LoginCallback.logoutSuccess()
    }

    override fun exit() {
        LoginCallback.exitSuccess("")
    }

    override fun hasExitWindow(): Boolean {
        return false
    }

    override fun isLoginByType(): Boolean {
        return false
    }

    override fun setPluginName(pluginName: String) {
    }

    /**
     * A null params object fails the bind at once. accType is 1 when the current state has the DH
     * user flag and 0 otherwise. Missing third_* fields are sent as empty strings, and the DH
     * token comes from preferences.
     */
    override fun bindReq(params:JSONObject?) {
        if(params == null){
            LoginCallback.thirdBindFailed()
            return
        }
        val activity = UsdkInfoManager.getInstance().activity
        val accType = if(CaUtils.isDhUser(mBindState)) 1 else 0
        val thirdPlat = params.optString("third_plat")
        val thirdUid = params.optString("third_uid")
        val thirdToken = params.optString("third_token")
        val accessToken = params.optString("access_token")
        val dhToken = SpUtils.getSpDhToken(activity)
        val thirdName = params.optString("third_name")
        LoginNet.bindThirdReq(activity, thirdPlat, thirdUid, thirdToken, accessToken, dhToken, accType, thirdName,"",null, object:
            IHttpCallback<LoginNetResultEntity>{
            override fun onSuccess(result: LoginNetResultEntity) {
                bindNetResultSucceed(activity,result)
            }

            override fun onFailed(e: ApiException) {
                bindNetResultFailed(activity,e)
            }

        })
    }


    /**
     * 快速登录
     * @param activity      activity
     * @param token         token
     */
    private fun fastLogin(activity: Activity, token: String, params: String) {
        // The dialog shows before the request, and both callbacks dismiss it before branching.
        loadingDialog?.show()
        LoginNet.fastLoginReq(activity, token, object : IHttpCallback<LoginNetResultEntity> {
            override fun onSuccess(result: LoginNetResultEntity) {
                val logString = "快速登陆成功：$result"
                LogUtils.d(logString)
                LoginLogTools.sendLog(logString)

                loadingDialog?.dismiss()
                // Passing isFast true keeps the saved player name unchanged.
                if (result.code == 0) {
                    loginNetResultSucceedCallBack(activity, result,true)
                } else {
                    // Token-expired and token-error codes skip the warning log; every non-zero
                    // code then falls back to UI login.
                    if (result.code != LoginNet.ERR_TOKEN_EXPIRED && result.code != LoginNet.ERR_TOKEN) {
                        LoginLogTools.sendWarningLoginLog(result.toString(),"101")
                    }
                    loginByUi(activity, params)
                }
            }

            override fun onFailed(e: ApiException) {
                val logString = "快速登陆失败：${e.msg}"
                // The warning log with code "101" goes out only when netIsWork reports true;
                // otherwise the failure is only logged through LogUtils and sendLog.
                if (e.netIsWork()) {
                    LoginLogTools.sendWarningLoginLog(logString,"101")
                }
                LogUtils.d(logString)
                LoginLogTools.sendLog(logString)
                loadingDialog?.dismiss()
                loginByUi(activity, params)
            }
        })
    }




    /**
     * 游客登陆
     */
    fun guestLogin(activity: Activity, params: String) {
        loadingDialog?.show()
        LoginNet.visitorAutoLoginReq(activity, null, null,false,false,object :
            IHttpCallback<LoginNetResultEntity> {
            override fun onSuccess(result: LoginNetResultEntity) {
                val logString = "快速登陆成功：$result"
                LogUtils.d(logString)
                LoginLogTools.sendLog(logString)

                loadingDialog?.dismiss()

                if (result.code == 0) {
                    // Copying dh_account into extend_data.nick makes the shared success path,
                    // called with isFast false, save the account name as the player name.
                    result.extend_data.nick = result.dh_account
                    loginNetResultSucceedCallBack(activity, result)
                } else {
                    if (result.code != LoginNet.ERR_TOKEN_EXPIRED && result.code != LoginNet.ERR_TOKEN) {
                        LoginLogTools.sendWarningLoginLog(result.toString(),"101")
                    }
                    loginByUi(activity, params)
                }
            }

            override fun onFailed(e: ApiException) {
                val logString = "游客登陆失败：${e.msg}"
                if (e.netIsWork()) {
                    LoginLogTools.sendWarningLoginLog(logString,"101")
                }
                LogUtils.d(logString)
                LoginLogTools.sendLog(logString)
                loadingDialog?.dismiss()
                loginByUi(activity, params)
            }


        })
    }

    /**
     * On code 0 the returned acc_type replaces the bind state, the bound flag is saved when isBind
     * holds, and success is reported and shown as a toast. A non-zero code maps known errors to
     * messages, and the callback gets the message with the code appended, like "msg(code)".
     */
    fun bindNetResultSucceed(activity: Activity,result: LoginNetResultEntity){
        if (result.code == 0) {
            mBindState = result.acc_type
            if (isBind(result.acc_type)) {
                putSpIsBind(activity, true)
            }
            LoginCallback.thirdBindSucceed(LanguageManager.getInstance().getString("dhu_overseas_login_bind_succeed"))
            netToast(activity, result.code, LanguageManager.getInstance().getString("dhu_overseas_login_email_bind_success_toast"))
        } else {
            val msg = when (result.code) {
                LoginNet.ERR_BIND_ALREADY -> LanguageManager.getInstance().getString("dhu_overseas_login_bind_already")
                LoginNet.ERR_BIND_EXPIRED -> LanguageManager.getInstance().getString("dhu_overseas_login_has_expired")
                LoginNet.ERR_MAIL_BOUND -> "邮箱账号已绑定"
                else -> LanguageManager.getInstance()
                    .getString("dhu_overseas_login_bind_failed")
            }
            netToast(activity, result.code, msg)
            LoginCallback.thirdBindFailed("$msg(${result.code})")
        }
    }

    /**
     * The callback gets the error's code and msg as a JSON string, while the toast shows only the
     * generic bind-failed text.
     */
    fun bindNetResultFailed(activity: Activity,e: ApiException){
        val jb = JSONObject()
        jb.put("code", e.code)
        jb.put("msg", e.msg)
        netToast(activity, e.code, LanguageManager.getInstance().getString("dhu_overseas_login_bind_failed"))
        LoginCallback.thirdBindFailed(jb.toString())
    }

    /**
     * Marking "pgs" true here stops later loginByUi calls from redirecting to PGS. Guest flag and
     * bind state are updated before the callback, so getAccountType and canBind reflect the new
     * account.
     */
    fun loginNetResultSucceedCallBack(activity: Activity, result: LoginNetResultEntity,isFast:Boolean = false){
        SharedPreferencesUtils.putBoolean(activity, "pgs", true)
        setIsGuest(result.guest)
        setBindState(result.acc_type)
        if (isBind(result.acc_type)) {
            putSpIsBind(activity, true)
        }
        val dataJb = HashMap<String, Any?>()
        dataJb["dh_token"] = result.dh_token
        dataJb["dh_account"] = result.dh_account
        dataJb["sm_id"] = result.sm_id
        dataJb["guest"] = result.guest
        dataJb["acc_type"] = result.acc_type
        dataJb["third_plat"] = result.third_plat
        // extend_data goes through a Gson round trip so the map holds a JSONObject and not the
        // entity.
        dataJb["extend_data"] = JSONObject(Gson().toJson(result.extend_data))
        //保存游戏名称
        if(!isFast){
            SpUtils.putSpPlayerName(activity, result.extend_data.nick)
        }
        // The token is saved on every success, so the next login call can take the fast path.
        SpUtils.putSpDhToken(activity, result.dh_token)
        LoginCallback.loginSuccess(null, null, result.third_uid, null, dataJb)
    }
    
    /**
     * The first time, if a "pgs" login method exists and the "pgs" preference is unset, it calls
     * the PGS login, sets uiIsExist to false and stores the flag, so the redirect happens only
     * once; this also applies in bind mode. Later calls open BindView or LoginView with params and
     * the current bind state.
     */
    private fun loginByUi(activity: Activity, params: String?, isBind:Boolean = false){
        if (LoginModule.getInstance().isLoginMethodExist("pgs") && !SharedPreferencesUtils.getBoolean(activity, "pgs")) {
            val jsonData = JSONObject()
            jsonData.put("loginType", "pgs")
            USdkSurface.getInstance().callFuncWithCallback("Login_login", jsonData.toString())
            UiLifecycle.getInstance().uiIsExist = false
            SharedPreferencesUtils.putBoolean(activity, "pgs", true)
            return
        }
        val bundle = Bundle()
        bundle.putString(UILoginConst.PARAMS, params)
        bundle.putInt(UILoginConst.BIND_STATE, mBindState)
        if (isBind){
            bundle.putBoolean(UILoginConst.IS_BIND, true)
            ViewGroupManager.getInstance().start(activity, BindView::class.java, bundle)
        }else{
            ViewGroupManager.getInstance().start(activity, LoginView::class.java, bundle)
        }
    }
    /**
     * Needs the guest flag plus any bit above bit 0. State 1 gives 1 shr 1 = 0, so the result is
     * false whatever CaUtils says. State 3 gives 1, so the result then rests on
     * CaUtils.isGuest(3).
     */
    private fun isBind(state: Int): Boolean {
        return CaUtils.isGuest(state) && state shr 1 > 0
    }

    /**
     * Key events go to the view stack, and its answer is returned unchanged.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return ViewGroupManager.getInstance().onKeyDown(keyCode, event)
    }

    /**
     * Holder's property is initialised when instance is first accessed, so a single LoginInterface
     * is built.
     */
    object Holder {
        val holder = LoginInterface()
    }
}
