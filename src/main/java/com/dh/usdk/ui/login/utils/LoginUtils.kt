package com.dh.usdk.ui.login.utils

import android.content.Context
import com.dh.ulibrary.common.utils.SharedPreferencesUtils
import com.dh.ulibrary.common.utils.ToastUtils
import com.dh.usdk.ui.login.constants.UILoginConst

/** The texts of the login centre's error codes while the login views show; null when they close. */
private var mapNetCode: Map<Int, String?>? = null

fun setMapNetCode(map: Map<Int, String?>?) {
    mapNetCode = map
}

fun netToast(context: Context, msg: String) = ToastUtils.show(context, msg)

/** Shows the text of the error code when there is one, else msg. */
fun netToast(context: Context, code: Int, msg: String) = netToast(context, mapNetCode?.get(code) ?: msg)

/** Whether this device's guest has bound an account, which hides the guest button. */
fun getSpIsBind(context: Context): Boolean = SharedPreferencesUtils.getBoolean(context, UILoginConst.Sp.IS_BOUND)

fun putSpIsBind(context: Context, isBind: Boolean) =
    SharedPreferencesUtils.putBoolean(context, UILoginConst.Sp.IS_BOUND, isBind)
