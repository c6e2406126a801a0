/*
 * Builds the email login screen inside a ViewContainer: onCreate inflates the layout and initView
 * wires the title, links, input fields and submit button. The fields are filled from the launch
 * bundle first, then from the first saved account in the local account table, then again from the
 * bundle's account. dhToken and mAccount remember which saved account is shown. Submit sends a
 * token-based fast login when the fields still show that account and the masked password, and a
 * normal login otherwise.
 */
package com.dh.usdk.ui.login.email.internal.view

import android.app.Activity
import android.os.Bundle
import android.text.InputFilter
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.ui.login.common.baseview.InputLayout
import com.dh.usdk.ui.login.common.baseview.ListPop
import com.dh.usdk.ui.login.common.baseview.SelectInputLayout
import com.dh.usdk.ui.login.common.baseview.TextFitButton
import com.dh.usdk.ui.login.common.baseview.text
import com.dh.usdk.ui.login.common.db.Account
import com.dh.usdk.ui.login.constants.UILoginConst
import com.dh.usdk.ui.login.email.EmailSurface
import com.dh.usdk.ui.login.email.internal.bean.ELoginMsg
import com.dh.usdk.ui.login.email.internal.utils.NoSpaceFilter
import com.dh.usdk.ui.login.utils.ResUtils
import com.dh.usdk.ui.login.utils.netToast
import com.dh.usdk.ui.login.viewcontainer.ViewContainer
import com.dh.usdk.ui.login.viewcontainer.manager.ViewGroupManager

class EmailLoginView(activity: Activity) : ViewContainer(activity) {
    /**
     * Token of the saved account shown in the fields; empty means no fast login is possible.
     */
    var dhToken: String = ""
    /**
     * Login account that dhToken belongs to; it must equal the typed account for fast login.
     */
    var mAccount: String = ""
    private lateinit var accountSil: SelectInputLayout
    private lateinit var passwordIl: InputLayout
    /**
     * Created on the first selector click and reused afterwards.
     */
    private var listPop: ListPop? = null
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val parentView = LayoutInflater.from(
            mActivity
        ).inflate(
            ResUtils.getResId(
                mActivity,
                "layout",
                "dhusdk_mail_login_frame"
            ), null, false
        ) as ViewGroup
        addRootView(parentView)
        // The root view must be added before initView, because every findViewById there looks
        // inside it.
        initView()
    }

    private fun initView() {
        titleButtons()
        val resetTv =
            findViewById<TextView>(ResUtils.getResId(mActivity, "id", "resetTv"))
        resetTv.text = LanguageManager.getInstance().getString("dhu_overseas_login_email_login_forget_pwd")
        // Passes the current account text, so the reset screen can start with it.
        resetTv.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(UILoginConst.ACCOUNT, accountSil.text)
            ViewGroupManager.getInstance().start(
                mActivity, EmailResetView::class.java, bundle
            )
        }
        val registerTv =
            findViewById<TextView>(ResUtils.getResId(mActivity, "id", "registerTv"))
        registerTv.text = LanguageManager.getInstance().getString("dhu_overseas_login_email_login_register")
        registerTv.setOnClickListener {
            ViewGroupManager.getInstance().start(
                mActivity, EmailRegisterView::class.java
            )
        }
        accountSil =
            findViewById<SelectInputLayout>(ResUtils.getResId(mActivity, "id", "accountSil"))
        accountSil.mInputView.filters = arrayOf<InputFilter>(NoSpaceFilter())
        accountSil.mInputView.hint = LanguageManager.getInstance().getString("dhu_overseas_login_email_login_input_email")
        passwordIl =
            findViewById<InputLayout>(ResUtils.getResId(mActivity, "id", "passwordIl"))
        passwordIl.mInputView.hint = LanguageManager.getInstance().getString("dhu_overseas_login_email_login_input_pwd")
        accountSil.mInputView.hint = LanguageManager.getInstance().getString("dhu_overseas_login_email_login_input_email")
        passwordIl.mInputView.hint = LanguageManager.getInstance().getString("dhu_overseas_login_email_login_input_pwd")
        passwordIl.mInputView.transformationMethod = PasswordTransformationMethod.getInstance()
        // A bundle account replaces any token, so these fields start as a plain login.
        if (mBundle != null) {
            mAccount = mBundle!!.getString(UILoginConst.ACCOUNT, "")
            if (mAccount != "") {
                dhToken = ""
                accountSil.text = mAccount
                // This password is later cleared when the bundle account is applied again below.
                val password: String = mBundle!!.getString(UILoginConst.PASSWORD, "")
                passwordIl.text = password
            }
        }
        // With saved accounts, this overwrites the bundle values with the first saved account and
        // the mask.
        accountSelectListInit()
        val account = mBundle?.getString(UILoginConst.ACCOUNT, "")
        // The bundle account wins over the saved one in the field, with an empty password. dhToken
        // and mAccount keep the saved account's values.
        if (!account.isNullOrEmpty()) {
            accountSil.text = account
            passwordIl.text = ""
        }

        val submitTv =
            findViewById<TextFitButton>(ResUtils.getResId(mActivity, "id", "submitTv"))
        submitTv.text = LanguageManager.getInstance().getString("dhu_overseas_login_email_login_login")
        submitTv.setOnClickListener {
            val msg = ELoginMsg()
            msg.account = accountSil.text
            msg.password = passwordIl.text
            msg.step = 2

            // Empty account or password stops the request with a toast; the account is checked
            // first.
            if (msg.account.isNullOrEmpty()) {
                netToast(mActivity,LanguageManager.getInstance().getString("dhu_overseas_login_email_email_empty"))
                return@setOnClickListener
            }
            if (msg.password.isNullOrEmpty()) {
                netToast(mActivity,LanguageManager.getInstance().getString("dhu_overseas_login_email_password_empty"))
                return@setOnClickListener
            }
            if (
                dhToken != "" &&
                mAccount == msg.account &&
                UILoginConst.PASSWORD_TEXT == msg.password
            ) {
                msg.dhToken = dhToken
                EmailSurface.getInstance().fastLoginReq(mActivity, msg)
                // After clearing these, later taps use loginReq until an account is picked again.
                dhToken = ""
                mAccount = ""
            } else {
                EmailSurface.getInstance().loginReq(mActivity, msg)
            }
        }
    }

    private fun titleButtons() {
        val closeIv =
            findViewById<ImageView>(ResUtils.getResId(mActivity, "id", "closeIv"))
        // Closing tears the container down directly through onDestroy.
        closeIv.setOnClickListener { onDestroy() }
        findViewById<ImageView>(ResUtils.getResId(mActivity, "id", "backIv")).visibility = View.GONE
        val titleTV = findViewById<TextView>(ResUtils.getResId(mActivity, "id", "titleTV"))
        titleTV.text = LanguageManager.getInstance().getString("dhu_overseas_login_email_login_title")
    }

    private fun accountSelectListInit() {
        // The list is read once here; the popup and the item listener index into this same
        // snapshot.
        val accounts = EmailSurface.getInstance().accountDao.allAccounts
        if (accounts.isNotEmpty()) {
            val account = accounts[0]
            dhToken = account.token
            mAccount = account.loginAccount
            accountSil.text = account.loginAccount
            // The real password is never shown; the mask stands in for the stored token.
            passwordIl.text = UILoginConst.PASSWORD_TEXT
        }
        // Each click flips the selector arrow up, and dismissing the popup flips it back down.
        accountSil.onSelectViewClickListener = {
            LogUtils.d("点击输入选择按钮")
            accountSil.setSelectBg(SelectInputLayout.SelectType.UP)
            if (listPop == null) {
                listPop = ListPop(
                    mActivity, accounts,
                    accountSil.width, ViewGroup.LayoutParams.WRAP_CONTENT
                ) { selected: Account ->
                    dhToken = selected.token
                    mAccount = selected.loginAccount
                    accountSil.text = selected.loginAccount
                    passwordIl.text = UILoginConst.PASSWORD_TEXT
                }
            }
            listPop?.setOnDismissListener {
                accountSil.setSelectBg(SelectInputLayout.SelectType.DOWN)
            }
            listPop?.itemListener = ListPop.ItemListener { pos ->
                dhToken = accounts[pos].token
                mAccount = accounts[pos].loginAccount
                accountSil.text = accounts[pos].loginAccount
                passwordIl.text = UILoginConst.PASSWORD_TEXT
            }
            listPop?.show(accountSil)
        }
    }
}
