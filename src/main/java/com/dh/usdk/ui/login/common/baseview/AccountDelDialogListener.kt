package com.dh.usdk.ui.login.common.baseview

import com.dh.ulibrary.common.view.BaseDialog
import com.dh.usdk.ui.login.common.db.Account
import com.dh.usdk.ui.login.email.internal.viewadapter.AccountListAdapter

/**
 * The answer to AccountDelListener's "delete this account?": on sure the account leaves the list and goes
 * to deleteCallback, and the drop-down closes once empty.
 */
class AccountDelDialogListener(
    private val dialog: BaseDialog,
    private val account: Account?,
    private val pop: ListPop,
    private val accountListAdapter: AccountListAdapter?,
    private val deleteCallback: (Account) -> Unit
) : BaseDialog.DialogListener {
    override fun onSure() {
        dialog.dismiss()
        if (account == null) return
        accountListAdapter?.remove(account)
        deleteCallback(account)
        if (accountListAdapter?.count == 0) pop.dismiss()
    }

    override fun onCancel() = dialog.dismiss()
}
