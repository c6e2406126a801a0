package com.dh.usdk.module.login.internal.utils

import android.content.Context
import android.provider.Settings
import com.dh.ulibrary.R
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.GetInternalCallback
import com.dh.ulibrary.common.utils.IHttpCallback
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.ulibrary.common.utils.OkhttpPlugin
import com.dh.ulibrary.common.utils.PostInternalCallback
import com.dh.usdk.module.login.internal.entity.LoginNetResultEntity

/**
 * The requests to the login centre (url config "vsn_addr"). Each answers a LoginNetResultEntity:
 * code 0, or the centre's error code and errmsg. A request with a step sends its mail a code at
 * step 0 and does its work with that code at step 1 (step 2 of a mail login: by password).
 */
object LoginNet {
    const val ERR_CODE = -20010401
    const val ERR_NO_ACCOUNT = -20010402
    const val ERR_PASSWORD = -20010403
    const val ERR_TOKEN = -20010404
    const val ERR_TOKEN_EXPIRED = -20010405
    const val ERR_CODE_OFTEN = -20010408
    const val ERR_REGISTERED = -20010409
    const val ERR_BIND_ALREADY = -20010415
    const val ERR_BIND_EXPIRED = -20010450
    const val ERR_MAIL_BOUND = -20010455

    private val http by lazy { OkhttpPlugin() }

    private fun post(path: String, body: Map<String, Any?>, callback: IHttpCallback<LoginNetResultEntity>) {
        val params = HashMap<String, Any>()
        body.forEach { (key, value) -> if (value != null) params[key] = value }
        params["usdk_id"] = UsdkInfoManager.instance.usdkId
        http.post(UsdkInfoManager.instance.loginCenterUrl + path, null, params, PostInternalCallback(callback))
    }

    /** Register (step 0 code, step 1 with code and password) or log in by password (step 2). */
    @JvmStatic
    fun loginByMailReq(context: Context, step: Int, account: String, code: String, password: String,
                       extendData: String?, callback: IHttpCallback<LoginNetResultEntity>) =
        post("login/mail", mapOf("step" to step, "account" to account, "code" to code,
            "password" to password, "extend_data" to extendData), callback)

    @JvmStatic
    fun fastLoginReq(context: Context, token: String, callback: IHttpCallback<LoginNetResultEntity>) =
        http.get(UsdkInfoManager.instance.loginCenterUrl + "login/token", null,
            mapOf("dh_token" to token, "usdk_id" to UsdkInfoManager.instance.usdkId), GetInternalCallback(callback))

    /** A guest of this device (deviceId, else the device's own id); the same device, the same guest. */
    @JvmStatic
    fun visitorAutoLoginReq(context: Context, deviceId: String?, nick: String?, isRegister: Boolean, isBind: Boolean,
                            callback: IHttpCallback<LoginNetResultEntity>) =
        post("login/visitor", mapOf("device_id" to (deviceId
            ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)),
            "nick" to nick, "register" to isRegister, "bind" to isBind), callback)

    /** A new password for the mail account: step 0 code, step 1 with code and password. */
    @JvmStatic
    fun resetPasswordReq(context: Context, source: Int, dhToken: String, account: String, code: String, step: Int,
                         password: String, extendData: String?, callback: IHttpCallback<LoginNetResultEntity>) =
        post("password/reset", mapOf("source" to source, "dh_token" to dhToken, "account" to account,
            "code" to code, "step" to step, "password" to password, "extend_data" to extendData), callback)

    /**
     * Binds to the account of dhToken: bindType 0 a mail (step 0 code, step 1 with code and
     * password), 2 the player's Play Games account (thirdUid, thirdToken).
     */
    @JvmStatic
    fun bindDhAccountReq(context: Context, step: Int, account: String?, code: String?, dhToken: String, source: Int,
                         bindType: Int, password: String?, accessToken: String?, thirdUid: String?,
                         thirdToken: String?, thirdName: String?, callback: IHttpCallback<LoginNetResultEntity>) =
        post("bind/dh", mapOf("step" to step, "account" to account, "code" to code, "dh_token" to dhToken,
            "source" to source, "bind_type" to bindType, "password" to password, "access_token" to accessToken,
            "third_uid" to thirdUid, "third_token" to thirdToken, "third_name" to thirdName), callback)

    /** Binds a third-party account (a sign-in plugin's) to the account of dhToken. */
    @JvmStatic
    fun bindThirdReq(context: Context, thirdPlat: String, thirdUid: String, thirdToken: String, accessToken: String,
                     dhToken: String, accType: Int, thirdName: String, thirdEmail: String, extendData: String?,
                     callback: IHttpCallback<LoginNetResultEntity>) =
        post("bind/third", mapOf("third_plat" to thirdPlat, "third_uid" to thirdUid, "third_token" to thirdToken,
            "access_token" to accessToken, "dh_token" to dhToken, "acc_type" to accType,
            "third_name" to thirdName, "third_email" to thirdEmail, "extend_data" to extendData), callback)

    /** The texts of the login centre's error codes. */
    @JvmStatic
    fun getErrCodeMap(context: Context): Map<Int, String?> = mapOf(
        ERR_CODE to context.getString(R.string.dhusdk_login_err_code),
        ERR_NO_ACCOUNT to context.getString(R.string.dhusdk_login_err_no_account),
        ERR_PASSWORD to context.getString(R.string.dhusdk_login_err_password),
        ERR_TOKEN to LanguageManager.instance.getString("dhu_overseas_login_has_expired"),
        ERR_TOKEN_EXPIRED to LanguageManager.instance.getString("dhu_overseas_login_has_expired"),
        ERR_CODE_OFTEN to context.getString(R.string.dhusdk_login_err_code_often),
        ERR_REGISTERED to context.getString(R.string.dhusdk_login_err_registered),
        ERR_BIND_ALREADY to LanguageManager.instance.getString("dhu_overseas_login_bind_already"),
        ERR_BIND_EXPIRED to LanguageManager.instance.getString("dhu_overseas_login_has_expired"),
        ERR_MAIL_BOUND to context.getString(R.string.dhusdk_login_err_registered)
    )
}
