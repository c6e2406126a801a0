/*
 * Handles the reply to a reset view's verification-code request. Both outcomes close the loading
 * dialog and clear the view's reqCode flag, so Get code can be pressed again. A zero result code
 * then starts the input's countdown. Any other code, or a failed request, shows a toast instead.
 */
package com.dh.usdk.ui.login.email.internal.view

import com.dh.ulibrary.common.utils.ApiException
import com.dh.ulibrary.common.utils.IHttpCallback
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.usdk.module.login.internal.entity.LoginNetResultEntity
import com.dh.usdk.module.login.internal.utils.LoginNet
import com.dh.usdk.ui.login.common.baseview.CodeInputLayout
import com.dh.usdk.ui.login.manager.R
import com.dh.usdk.ui.login.utils.netToast
import com.dh.usdk.ui.login.viewcontainer.LoadingDialog

/**
 * The answer to a reset view's code request: the countdown starts, or the error shows. Either
 * answer frees Get code.
 */
class ResetCodeCallback(
    private val loadingDialog: LoadingDialog,
    private val verCodeCil: CodeInputLayout,
    private val view: EmailResetView
) : IHttpCallback<LoginNetResultEntity> {
    override fun onSuccess(result: LoginNetResultEntity) {
        loadingDialog.dismiss()
        view.reqCode = false
        val activity = view.getMActivity()
        // Only code 0 counts as sent. Any other code looks up its text in the error-code map and
        // falls back to the generic code-failed string when the map has none.
        if (result.code == 0) {
            verCodeCil.startCountDown()
        } else {
            netToast(activity, result.code, LoginNet.getErrCodeMap(activity)[result.code]
                ?: activity.getString(R.string.dhusdk_login_remind_sms_get_code_failed))
        }
    }

    override fun onFailed(e: ApiException) {
        loadingDialog.dismiss()
        view.reqCode = false
        netToast(view.getMActivity(), e.code, LanguageManager.instance.getString("dhu_overseas_login_failed_tips"))
    }
}
