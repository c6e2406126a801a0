/*
 * Runs an email password-reset screen inside a ViewContainer: onCreate inflates the layout, then
 * initView looks up the four input fields, sets their localized hints and filters, and wires the
 * submit and get-code buttons. Submit builds an ELoginMsg from the fields, checks it in a fixed
 * order, and hands it to EmailSurface only when every check passes. The get-code button sends its
 * own request through LoginNet, and the shared reqCode flag keeps a second request from starting
 * while one is pending.
 */
package com.dh.usdk.ui.login.email.internal.view

import android.app.Activity
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.ulibrary.common.utils.ToastUtils
import com.dh.usdk.module.login.internal.utils.LoginNet
import com.dh.usdk.ui.login.common.baseview.CodeInputLayout
import com.dh.usdk.ui.login.common.baseview.InputLayout
import com.dh.usdk.ui.login.common.baseview.TextFitButton
import com.dh.usdk.ui.login.constants.UILoginConst
import com.dh.usdk.ui.login.email.EmailSurface
import com.dh.usdk.ui.login.email.internal.bean.ELoginMsg
import com.dh.usdk.ui.login.email.internal.utils.LengthFilter
import com.dh.usdk.ui.login.email.internal.utils.LetterFilter
import com.dh.usdk.ui.login.email.internal.utils.NoSpaceFilter
import com.dh.usdk.ui.login.utils.ResUtils
import com.dh.usdk.ui.login.utils.netToast
import com.dh.usdk.ui.login.viewcontainer.LoadingDialog
import com.dh.usdk.ui.login.viewcontainer.ViewContainer
import kotlin.text.Regex

/**
 * Holds the reset form; the input fields below exist only after onCreate has run.
 */
class EmailResetView(activity: Activity) : ViewContainer(activity) {
    /**
     * Assigned in initView; reading any of these four fields before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var accountIl: InputLayout
    private lateinit var verCodeCil: CodeInputLayout
    private lateinit var passwordIl: InputLayout
    private lateinit var passwordRpIl: InputLayout

    // Set while a verification code request is in flight to prevent duplicate requests
    var reqCode = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        addRootView(
            LayoutInflater.from(mActivity)
                .inflate(ResUtils.getResId(mActivity, "layout", "dhusdk_mail_reset_frame"), null, false) as ViewGroup
        )
        // initView looks views up by id inside the inflated layout, so it has to run after
        // addRootView.
        initView()
    }

    private fun initView() {
        titleButtons()
        // mBundle or the ACCOUNT entry may be missing, which leaves account null; isNullOrEmpty
        // below covers both null and an empty value.
        val account = mBundle?.getString(UILoginConst.ACCOUNT, "")
        accountIl = findViewById(ResUtils.getResId(mActivity, "id", "accountIl"))
        // Assigning the array replaces any filters the input already had with NoSpaceFilter alone.
        accountIl.mInputView.filters = arrayOf(NoSpaceFilter())
        accountIl.mInputView.hint =
            LanguageManager.getInstance().getString("dhu_overseas_login_email_login_input_email")
        if (!account.isNullOrEmpty()) {
            accountIl.setText(account)
        }

        verCodeCil = findViewById(ResUtils.getResId(mActivity, "id", "verCodeCil"))
        verCodeCil.mInputView.hint = LanguageManager.getInstance().getString("dhu_overseas_login_email_code")

        passwordIl = findViewById(ResUtils.getResId(mActivity, "id", "passwordIl"))
        passwordIl.mInputView.hint =
            LanguageManager.getInstance().getString("dhu_overseas_login_email_login_input_new_pwd")
        passwordIl.mInputView.transformationMethod = PasswordTransformationMethod.getInstance()

        passwordRpIl = findViewById(ResUtils.getResId(mActivity, "id", "passwordRpIl"))
        passwordRpIl.mInputView.hint =
            LanguageManager.getInstance().getString("dhu_overseas_login_email_input_ensure_pwd")
        passwordRpIl.mInputView.transformationMethod = PasswordTransformationMethod.getInstance()

        val submitTv = findViewById<TextFitButton>(ResUtils.getResId(mActivity, "id", "submitTv"))
        submitTv.text = LanguageManager.getInstance().getString("dhu_overseas_login_email_reset_btn")
        submitTv.setOnClickListener {
            val eLoginMsg = ELoginMsg()
            eLoginMsg.account = accountIl.getText()
            eLoginMsg.verCode = verCodeCil.getText()
            eLoginMsg.password = passwordIl.getText()
            eLoginMsg.source = 1
            eLoginMsg.step = 1
            // Only the first failing check shows a toast. For example, an empty account together
            // with mismatched passwords shows just the empty-email message.
            when {
                eLoginMsg.account.isEmpty() -> netToast(
                    mActivity,
                    LanguageManager.getInstance().getString("dhu_overseas_login_email_email_empty")
                )

                eLoginMsg.verCode.isEmpty() -> netToast(
                    mActivity,
                    LanguageManager.getInstance().getString("dhu_overseas_login_email_code_empty")
                )

                eLoginMsg.password.isEmpty() -> netToast(
                    mActivity,
                    LanguageManager.getInstance().getString("dhu_overseas_login_email_password_empty")
                )

                // The repeat password is compared before its format is checked, so a mismatched
                // pair never reaches the regex.
                passwordRpIl.getText() != passwordIl.getText() -> {
                    netToast(
                        mActivity,
                        LanguageManager.getInstance().getString("dhu_overseas_login_email_password_not_equal")
                    )
                }

                // Because of ^ and $, the whole password must be 8 to 15 ASCII letters or digits.
                // "abc12345" passes; "abc1234" (7 characters) and "pass_word1" (underscore) fail.
                !Regex("^[A-Za-z0-9]{8,15}$").containsMatchIn(eLoginMsg.password) -> netToast(
                    mActivity,
                    LanguageManager.getInstance().getString("dhu_overseas_login_email_pwd_format_error_toast")
                )

                else -> EmailSurface.getInstance().resetReq(mActivity, eLoginMsg)
            }
        }
        // Both filters go on the code input; the array replaces any filters set earlier.
        verCodeCil.setFilters(arrayOf(LengthFilter(10), LetterFilter()))
        verCodeCil.onGetCodeClickListener = {
            val textAccount = accountIl.getText()
            // While reqCode is true, further taps send nothing. ResetCodeCallback clears it on
            // either answer.
            if (textAccount.isNotEmpty() && !reqCode) {
                reqCode = true
                // Passing this lets the callback reach the view's reqCode flag.
                LoginNet.resetPasswordReq(
                    mActivity,
                    1,
                    "",
                    textAccount,
                    "",
                    0,
                    "",
                    null,
                    ResetCodeCallback(LoadingDialog(mActivity), verCodeCil, this)
                )
            } else {
                // This branch runs when the account is empty or a request is pending. The toast
                // appears only when no request is pending, so an empty account during a request
                // shows nothing.
                if (!reqCode)
                    ToastUtils.show(
                        mActivity,
                        LanguageManager.getInstance().getString("dhu_overseas_login_email_email_empty")
                    )
            }
        }
    }

    private fun titleButtons() {
        // The close and back icons both end the screen through onDestroy; neither keeps the form's
        // contents.
        findViewById<ImageView>(ResUtils.getResId(mActivity, "id", "closeIv")).setOnClickListener { onDestroy() }
        findViewById<ImageView>(ResUtils.getResId(mActivity, "id", "backIv")).setOnClickListener { onDestroy() }
        findViewById<TextView>(ResUtils.getResId(mActivity, "id", "titleTV")).text =
            LanguageManager.getInstance().getString("dhu_overseas_login_email_reset_reset")

    }

}
