/*
 * Shows a confirmation dialog before an account row is deleted from the account list. The title
 * and message strings are looked up by name through ResUtils, and the message is formatted with
 * the account's login account. The dialog, account, pop, adapter and delete callback are then
 * handed to AccountDelDialogListener, so this class itself removes nothing.
 */
package com.dh.usdk.ui.login.common.baseview

import android.content.Context

import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.getString
import com.dh.ulibrary.common.view.BaseDialog
import com.dh.usdk.ui.login.common.db.Account
import com.dh.usdk.ui.login.email.internal.viewadapter.AccountListAdapter
import com.dh.usdk.ui.login.utils.ResUtils

/**
 * 账号列表条目删除监听，删除前弹出确认对话框
 *
 */
class AccountDelListener(
    private val context: Context,
    private val pop: ListPop,
    private val deleteCallback: (Account) -> Unit
) :
    AccountListAdapter.ItemDelListener() {
    /**
     * The dialog is built on UsdkInfoManager's current activity; the passed context is used only
     * to resolve resource ids.
     */
    override fun onDel(account: Account?, accountListAdapter: AccountListAdapter?) {
        //弹出确认TIPS
        var dialog = BaseDialog(UsdkInfoManager.instance.activity)
        dialog.setTitle(ResUtils.getResId(context, "string",  "dhusdk_email_notice_title").getString())
        dialog.setMessage( String.format(
            ResUtils.getResId(
                context,
                "string",
                "dhusdk_email_del_notice_message"
            ).getString(), account?.loginAccount

        ))
        // The listener is attached before show(), so it is in place by the time the dialog
        // appears.
        dialog.setDialogListener(
            AccountDelDialogListener(dialog, account, pop, accountListAdapter, deleteCallback)
        )
        dialog.show()
    }

}
