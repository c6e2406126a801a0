/*
 * Builds an email screen that collects an address, a verification code and a password entered
 * twice, checks them locally, then passes them to EmailSurface as a bind request or a login
 * request, chosen by the bundle's bind flag. onCreate reads the bind flag and bind state from the
 * bundle before initView runs, because the title, the button label and both request paths branch
 * on those values. A get-code tap goes to reqCodeLogin or reqCodeBind. Each sends a step-0 network
 * request and starts the code countdown when the result code is zero. The reqCode flag blocks
 * overlapping code requests and is cleared at the end of every callback.
 */
package com.dh.usdk.ui.login.email.internal.view

import android.app.Activity
import android.os.Bundle
import android.text.InputFilter
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dh.ulibrary.common.utils.ApiException
import com.dh.ulibrary.common.utils.IHttpCallback
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.ulibrary.common.utils.ToastUtils
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.module.login.internal.entity.LoginNetResultEntity
import com.dh.usdk.module.login.internal.utils.CaUtils
import com.dh.usdk.module.login.internal.utils.LoginNet
import com.dh.usdk.module.login.internal.utils.SpUtils
import com.dh.usdk.ui.login.common.baseview.CodeInputLayout
import com.dh.usdk.ui.login.common.baseview.InputLayout
import com.dh.usdk.ui.login.common.baseview.TextFitButton
import com.dh.usdk.ui.login.common.baseview.text
import com.dh.usdk.ui.login.constants.UILoginConst
import com.dh.usdk.ui.login.email.EmailSurface
import com.dh.usdk.ui.login.email.internal.bean.ELoginMsg
import com.dh.usdk.ui.login.email.internal.utils.LengthFilter
import com.dh.usdk.ui.login.email.internal.utils.LetterFilter
import com.dh.usdk.ui.login.email.internal.utils.NoSpaceFilter
import com.dh.usdk.ui.login.log.LoginLogTools
import com.dh.usdk.ui.login.manager.LoginInterface
import com.dh.usdk.ui.login.manager.R
import com.dh.usdk.ui.login.utils.ResUtils
import com.dh.usdk.ui.login.utils.netToast
import com.dh.usdk.ui.login.viewcontainer.LoadingDialog
import com.dh.usdk.ui.login.viewcontainer.ViewContainer

class EmailRegisterView(activity: Activity) : ViewContainer(activity) {

    private lateinit var accountIl: InputLayout
    private lateinit var verCodeCil: CodeInputLayout
    private lateinit var passwordIl: InputLayout
    private lateinit var passwordRpIl: InputLayout
    /**
     * When true, the title, submit label, code request and submit call all use the bind flow, and
     * onDestroy also calls bindingEnd. It stays false when no bundle was given.
     */
    private var isBind = false
    /**
     * Only read through CaUtils.isThird, which turns it into the 1 or 0 sent as source on submit
     * and as isThirdParty in the bind code request.
     */
    private var mBindState = 0
    /**
     * Set to true when a code request is sent and reset in both callbacks. While it is true,
     * further get-code taps do nothing, so only one request is in flight at a time.
     */
    var reqCode = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val view = LayoutInflater.from(mActivity).inflate(
            ResUtils.getResId(
                mActivity,
                "layout",
                "dhusdk_mail_register_frame"
            ), null, false
        )
        // This must run before initView, since the texts and listeners set there read isBind and
        // mBindState once.
        if (mBundle != null) {
            isBind = mBundle!!.getBoolean(UILoginConst.IS_BIND)
            mBindState = mBundle!!.getInt(UILoginConst.BIND_STATE)
        }
        addRootView(view as ViewGroup)
        initView()
    }

    private fun initView() {
        titleButtons()
        accountIl = findViewById<InputLayout>(ResUtils.getResId(mActivity, "id", "accountIl"))
        // Assigning a new array replaces any filters the layout had on the account field, so only
        // NoSpaceFilter applies.
        accountIl.mInputView.filters = arrayOf<InputFilter>(NoSpaceFilter())
        accountIl.mInputView.hint =
            LanguageManager.instance.getString("dhu_overseas_login_email_login_input_email")
        verCodeCil =
            findViewById<CodeInputLayout>(ResUtils.getResId(mActivity, "id", "verCodeCil"))
        verCodeCil.mInputView.hint =
            LanguageManager.instance.getString("dhu_overseas_login_email_code")
        passwordIl =
            findViewById<InputLayout>(ResUtils.getResId(mActivity, "id", "passwordIl"))
        passwordIl.mInputView.hint =
            LanguageManager.instance.getString("dhu_overseas_login_email_login_input_pwd")
        passwordIl.mInputView.transformationMethod = PasswordTransformationMethod.getInstance()
        passwordRpIl =
            findViewById<InputLayout>(ResUtils.getResId(mActivity, "id", "passwordRpIl"))
        passwordRpIl.mInputView.hint =
            LanguageManager.instance.getString("dhu_overseas_login_email_input_ensure_pwd")
        passwordRpIl.mInputView.transformationMethod = PasswordTransformationMethod.getInstance()
        val submitTv =
            findViewById<TextFitButton>(ResUtils.getResId(mActivity, "id", "submitTv"))
        submitTv.text = if (isBind) {
            LanguageManager.instance.getString("dhu_overseas_login_bind_btn")
        } else {
            LanguageManager.instance.getString("dhu_overseas_login_email_reset_btn")
        }
        // The checks run in a fixed order: account, code, password, repeat match, then format. The
        // first failure shows its toast and returns, so the user sees one message at a time and
        // nothing is sent.
        submitTv.setOnClickListener {
            val elm = ELoginMsg()
            elm.account = accountIl.text
            elm.verCode = verCodeCil.text
            elm.password = passwordIl.text
            // This flag uses the same rule as isThirdParty in reqCodeBind, so the code request and
            // the submit report the same origin.
            elm.source = if (CaUtils.isThird(mBindState)) 1 else 0
            if (elm.account.isEmpty()) {
                netToast(
                    mActivity,
                    LanguageManager.instance.getString("dhu_overseas_login_email_email_empty")
                )
                return@setOnClickListener
            }
            if (elm.verCode.isEmpty()) {
                netToast(
                    mActivity,
                    LanguageManager.instance.getString("dhu_overseas_login_email_code_empty")
                )
                return@setOnClickListener
            }
            if (elm.password.isEmpty()) {
                netToast(
                    mActivity,
                    LanguageManager.instance.getString("dhu_overseas_login_email_password_empty")
                )
                return@setOnClickListener
            }
            // Equality is checked before format. For example, "abc12345" against "abc12346" gives
            // the not-equal toast even though both would pass the format check.
            if (passwordRpIl.text != passwordIl.text) {
                netToast(
                    mActivity,
                    LanguageManager.instance.getString("dhu_overseas_login_email_password_not_equal")
                )
                return@setOnClickListener
            }
            // The pattern is anchored at both ends, so the whole password must be 8 to 15 ASCII
            // letters or digits. "abc12345" passes, "abc1234" fails on length, and "abc_12345"
            // fails on the underscore.
            if (!Regex("^[A-Za-z0-9]{8,15}$").containsMatchIn(elm.password)) {
                netToast(
                    mActivity,
                    LanguageManager.instance.getString("dhu_overseas_login_email_pwd_format_error_toast")
                )
                return@setOnClickListener
            }

            // Both branches set step 1. Only the EmailSurface entry point differs between bind and
            // login.
            if (isBind) {
                elm.step = 1
                EmailSurface.instance.bindReq(mActivity, elm)
            } else {
                elm.step = 1
                EmailSurface.instance.loginReq(mActivity, elm)
            }
        }
        // The code field accepts at most 10 characters, and LetterFilter also applies.
        verCodeCil.setFilters(arrayOf(LengthFilter(10),LetterFilter()))
        verCodeCil.onGetCodeClickListener = {
            val account = accountIl.text
            if (account.isNotEmpty()) {
                // The flag is set before the call is made, so a second tap arriving before the
                // callback is ignored.
                if (!reqCode) {
                    reqCode = true
                    if (isBind) {
                        reqCodeBind(mActivity,verCodeCil,account)
                    } else {
                        reqCodeLogin(mActivity,verCodeCil,account)
                    }
                }
            } else {
                // An empty account shows a plain toast and leaves reqCode untouched, so the user
                // can retry right away.
                ToastUtils.show(
                    verCodeCil.context,
                    LanguageManager.instance.getString("dhu_overseas_login_email_email_empty")
                )
            }
        }
    }

    private fun titleButtons() {
        // Close and back both go through onDestroy, so leaving either way also ends a pending
        // bind.
        findViewById<ImageView>(ResUtils.getResId(mActivity, "id", "closeIv")).setOnClickListener {
            onDestroy()
        }
        findViewById<ImageView>(ResUtils.getResId(mActivity, "id", "backIv")).setOnClickListener {
            onDestroy()
        }
        val title = findViewById<TextView>(ResUtils.getResId(mActivity, "id", "titleTV"))
        title.text = if (isBind) {
            LanguageManager.instance.getString("dhu_overseas_login_bind_title")
        } else {
            LanguageManager.instance.getString("dhu_overseas_login_email_register_register")
        }
    }


    private fun reqCodeLogin(
        activity: Activity, verCodeCil: CodeInputLayout, account: String
    ) {
        val loadingDialog = LoadingDialog(activity)
        // The request carries mode 0 with an empty code and password, which asks the server to
        // send a code to the account. A result code of 0 starts the countdown on verCodeCil.
        LoginNet.loginByMailReq(
            activity,0,account,"","",null,object :IHttpCallback<LoginNetResultEntity>{
                override fun onSuccess(data: LoginNetResultEntity) {
                    loadingDialog.dismiss()
                    if (data.code == 0) {
                        verCodeCil.startCountDown()
                    } else {
                        // Frequency errors are not sent as warning logs. Every other nonzero code
                        // is logged with the errmsg under tag "103".
                        if (data.code != LoginNet.ERR_CODE_OFTEN){
                            LoginLogTools.sendWarningLoginLog(data.errmsg, "103")
                        }
                        // A code found in the error map uses its mapped text, and a mapped but
                        // null entry shows no toast. A code missing from the map falls back to the
                        // generic get-code-failed string.
                        if (LoginNet.getErrCodeMap(mActivity).containsKey(data.code)){
                            val s = LoginNet.getErrCodeMap(mActivity)[data.code]
                            if (s != null) {
                                netToast(mActivity,data.code,s)
                            }
                        }else{
                            netToast(mActivity,data.code,mActivity.getString(R.string.dhusdk_login_remind_sms_get_code_failed))
                        }
                    }
                    // Cleared after any server result, success or not, so the get-code button
                    // works again.
                    reqCode = false
                }

                override fun onFailed(apiException: ApiException) {
                    loadingDialog.dismiss()
                    // The warning log is sent only when netIsWork is true, but the debug log and
                    // the toast happen for every failure.
                    if (apiException.netIsWork()) {
                        LoginLogTools.sendWarningLoginLog(apiException.msg, "103")
                    }
                    LogUtils.d("获取验证码失败：" + apiException.code + " msg:" + apiException.msg)
                    netToast(
                        mActivity, apiException.code,
                        LanguageManager.instance.getString("dhu_overseas_login_failed_tips")
                    )
                    reqCode = false
                }

            }
        )
    }

    private fun reqCodeBind(
        activity: Activity, verCodeCil: CodeInputLayout, account: String
    ) {
        // The dialog is dismissed at the start of each callback branch before any toast is shown.
        val loadingDialog = LoadingDialog(activity)
        val isThirdParty = if (CaUtils.isThird(mBindState)) 1 else 0
        // The stored token goes into the bind request alongside the account, so the server can tie
        // the code to the current session.
        val dhToken =SpUtils.getSpDhToken(activity)
        // This mirrors reqCodeLogin: mode 0 and an empty code request a code only, and the
        // trailing nulls leave the other bind fields empty.
        LoginNet.bindDhAccountReq(
            activity,0,account,"",dhToken,isThirdParty,0,null,null,null,null,null,object :IHttpCallback<LoginNetResultEntity>{
                override fun onSuccess(data: LoginNetResultEntity) {
                    loadingDialog.dismiss()
                    if (data.code == 0) {
                        verCodeCil.startCountDown()
                    } else {
                        if (data.code != LoginNet.ERR_CODE_OFTEN){
                            LoginLogTools.sendWarningLoginLog(data.errmsg, "103")
                        }
                        // Unlike the submit path, lookups here use the activity passed in. It is
                        // the same mActivity, since initView passes mActivity.
                        if (LoginNet.getErrCodeMap(activity).containsKey(data.code)){
                            val s = LoginNet.getErrCodeMap(activity)[data.code]
                            if (s != null) {
                                netToast(activity,data.code,s)
                            }
                        }else{
                            netToast(activity,data.code,activity.getString(R.string.dhusdk_login_remind_sms_get_code_failed))
                        }
                    }
                    reqCode = false
                }

                override fun onFailed(apiException: ApiException) {
                    loadingDialog.dismiss()
                    if (apiException.netIsWork()) {
                        LoginLogTools.sendWarningLoginLog(apiException.msg, "103")
                    }
                    LogUtils.d("获取验证码失败：" + apiException.code + " msg:" + apiException.msg)
                    netToast(
                        mActivity, apiException.code,
                        LanguageManager.instance.getString("dhu_overseas_login_failed_tips")
                    )
                    // The flag is reset after a network failure too, so a failed request never
                    // locks the get-code button.
                    reqCode = false
                }

            }
        )
    }

    /**
     * In bind mode the login interface is told binding has ended before the container is torn down
     * by super.onDestroy().
     */
    override fun onDestroy() {
        if (isBind) {
            LoginInterface.instance.bindingEnd()
        }
        super.onDestroy()
    }
}
