package com.dh.usdk.ui.login.common.baseview

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.PopupWindow
import com.dh.usdk.ui.login.common.db.Account
import com.dh.usdk.ui.login.email.EmailSurface
import com.dh.usdk.ui.login.email.internal.viewadapter.AccountListAdapter
import com.dh.usdk.ui.login.manager.R

/**
 * The drop-down of saved accounts under the mail field. A tap on an account goes to itemListener
 * when one is set, else to onSelect; its delete button asks first (AccountDelListener), then removes the
 * account from the list and the database.
 */
class ListPop(
    context: Context,
    private val accounts: MutableList<Account>,
    width: Int,
    height: Int,
    private val onSelect: (Account) -> Unit
) : PopupWindow(width, height) {
    var itemListener: ItemListener? = null

    init {
        val listView = LayoutInflater.from(context).inflate(R.layout.dhusdk_mail_account_list, null) as ListView
        listView.adapter = AccountListAdapter(context, accounts, AccountDelListener(context, this) {
            EmailSurface.getInstance().accountDao.delete(it)
        })
        listView.setOnItemClickListener { _, _, position, _ ->
            itemListener?.onItemClick(position) ?: onSelect(accounts[position])
            dismiss()
        }
        contentView = listView
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(context.getColor(R.color.dhusdk_email_list_bg_color)))
    }

    fun show(anchor: View) = showAsDropDown(anchor)

    fun interface ItemListener {
        fun onItemClick(position: Int)
    }
}
