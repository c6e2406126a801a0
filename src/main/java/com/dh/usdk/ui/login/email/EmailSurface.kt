/*
 * A single shared instance opens the mail views through ViewGroupManager and runs their network
 * requests through LoginNet. Each request shows a LoadingDialog first and dismisses it at the
 * start of every callback. A sign-in that returns code 0 is saved to the Room account table
 * through accountDao and then handed to LoginInterface. Failed sign-ins and resets share failed(),
 * which logs and toasts, while bind answers go straight to LoginInterface.
 */
package com.dh.usdk.ui.login.email

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.ApiException
import com.dh.ulibrary.common.utils.IHttpCallback
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.usdk.module.login.internal.entity.LoginNetResultEntity
import com.dh.usdk.module.login.internal.utils.LoginNet
import com.dh.usdk.module.login.internal.utils.SpUtils
import com.dh.usdk.ui.login.common.db.Account
import com.dh.usdk.ui.login.common.db.AccountDao
import com.dh.usdk.ui.login.common.db.DbManager
import com.dh.usdk.ui.login.email.internal.bean.ELoginMsg
import com.dh.usdk.ui.login.email.internal.view.EmailLoginView
import com.dh.usdk.ui.login.email.internal.view.EmailRegisterView
import com.dh.usdk.ui.login.log.LoginLogTools
import com.dh.usdk.ui.login.manager.LoginInterface
import com.dh.usdk.ui.login.manager.R
import com.dh.usdk.ui.login.utils.netToast
import com.dh.usdk.ui.login.viewcontainer.LoadingDialog
import com.dh.usdk.ui.login.viewcontainer.manager.ViewGroupManager

/**
 * The mail sign-in: its views, and their requests to the login centre. A mail that signs in is
 * saved with its token, for the login view's drop-down.
 */
class EmailSurface private constructor() {
    /**
     * The holder class is initialised on the first read of instance, so the one EmailSurface is
     * built lazily and once.
     */
    private object Holder {
        val holder = EmailSurface()
    }

    companion object {
        @JvmField
        val instance = Holder.holder
        @JvmStatic fun getInstance() = instance
    }

    /**
     * Every read first inits DbManager with the current activity from UsdkInfoManager, so callers
     * need no set-up step before using the dao.
     */
    val accountDao: AccountDao
        get() {
            DbManager.getInstance().init(UsdkInfoManager.instance.activity)
            return DbManager.getInstance().db.accountDao()
        }

    fun login(activity: Activity, bundle: Bundle?) =
        ViewGroupManager.getInstance().start(activity, EmailLoginView::class.java, bundle)

    /** The register view in bind mode: the mail is bound to the account signed in. */
    fun bind(activity: Activity, bundle: Bundle?) =
        ViewGroupManager.getInstance().start(activity, EmailRegisterView::class.java, bundle)

    /** Registers (step 1, with the code) or signs in by password (step 2). */
    fun loginReq(activity: Activity, msg: ELoginMsg) {
        // Shown before the request; each onSuccess and onFailed path below dismisses it before
        // doing anything else.
        val loadingDialog = LoadingDialog(activity)
        loadingDialog.show()
        LoginNet.loginByMailReq(activity, msg.step, msg.account, msg.verCode, msg.password, null,
            object : IHttpCallback<LoginNetResultEntity> {
                override fun onSuccess(result: LoginNetResultEntity) {
                    loadingDialog.dismiss()
                    // false marks a password or code sign-in for LoginInterface, as opposed to the
                    // token sign-in below.
                    loginResult(activity, msg, result, false)
                }

                override fun onFailed(e: ApiException) = failed(activity, loadingDialog, e)
            })
    }

    /** Signs a saved account in by its token. */
    fun fastLoginReq(activity: Activity, msg: ELoginMsg) {
        val loadingDialog = LoadingDialog(activity)
        loadingDialog.show()
        // Only dhToken goes out, but loginResult saves msg.account with the returned token, so the
        // caller must fill account too or the row is keyed by an empty mail.
        LoginNet.fastLoginReq(activity, msg.dhToken, object : IHttpCallback<LoginNetResultEntity> {
            override fun onSuccess(result: LoginNetResultEntity) {
                loadingDialog.dismiss()
                loginResult(activity, msg, result, true)
            }

            override fun onFailed(e: ApiException) = failed(activity, loadingDialog, e)
        })
    }

    private fun loginResult(activity: Activity, msg: ELoginMsg, result: LoginNetResultEntity, isFast: Boolean) {
        // Only code 0 is a success; any other code arrives through onSuccess too and is treated
        // here as a refusal.
        if (result.code == 0) {
            // With REPLACE on the mail key, signing in again as the same mail overwrites its token
            // and resets time to now, which moves it to the top of the time DESC list.
            accountDao.insert(Account(msg.account, result.dh_token))
            LoginInterface.instance.loginNetResultSucceedCallBack(activity, result, isFast)
        } else {
            // The whole result is logged under "102", and the server's own errmsg is toasted.
            LoginLogTools.sendWarningLoginLog(result.toString(), "102")
            netToast(activity, result.code, result.errmsg)
        }
    }

    private fun failed(activity: Activity, loadingDialog: LoadingDialog, e: ApiException) {
        loadingDialog.dismiss()
        // The log is sent only when netIsWork() is true; the toast always shows the fixed
        // localized failure text, not e.msg.
        if (e.netIsWork()) LoginLogTools.sendWarningLoginLog(e.msg, "102")
        netToast(activity, e.code, LanguageManager.instance.getString("dhu_overseas_login_failed_tips"))
    }

    /** Binds the mail, with its code and password, to the account signed in. */
    fun bindReq(activity: Activity, msg: ELoginMsg) {
        val loadingDialog = LoadingDialog(activity)
        loadingDialog.show()
        // The token comes from SpUtils, the account currently signed in, not from msg.dhToken.
        LoginNet.bindDhAccountReq(activity, msg.step, msg.account, msg.verCode, SpUtils.getSpDhToken(activity),
            msg.source, 0, msg.password, null, null, null, null, object : IHttpCallback<LoginNetResultEntity> {
                override fun onSuccess(result: LoginNetResultEntity) {
                    loadingDialog.dismiss()
                    LoginInterface.instance.bindNetResultSucceed(activity, result)
                }

                override fun onFailed(e: ApiException) {
                    loadingDialog.dismiss()
                    // Bind failures skip failed(), so nothing is logged or toasted here;
                    // LoginInterface handles them.
                    LoginInterface.instance.bindNetResultFailed(activity, e)
                }
            })
    }

    /** Sets the mail's new password; on success the reset view closes, back to the sign-in. */
    fun resetReq(activity: Activity, msg: ELoginMsg) {
        val loadingDialog = LoadingDialog(activity)
        loadingDialog.show()
        LoginNet.resetPasswordReq(activity, msg.source, "", msg.account, msg.verCode, msg.step, msg.password, null,
            object : IHttpCallback<LoginNetResultEntity> {
                override fun onSuccess(result: LoginNetResultEntity) {
                    loadingDialog.dismiss()
                    if (result.code == 0) {
                        netToast(activity, activity.getString(R.string.dhusdk_login_reset_success))
                        // The reset view is closed by sending KEYCODE_BACK with a null event to
                        // ViewGroupManager.
                        ViewGroupManager.getInstance().onKeyDown(KeyEvent.KEYCODE_BACK, null)
                    } else {
                        // Unlike loginResult, a refused reset is only toasted, not logged.
                        netToast(activity, result.code, result.errmsg)
                    }
                }

                override fun onFailed(e: ApiException) = failed(activity, loadingDialog, e)
            })
    }
}
