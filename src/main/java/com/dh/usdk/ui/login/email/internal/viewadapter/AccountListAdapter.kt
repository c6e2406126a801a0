/*
 * Backs the saved-account drop-down. Each row shows an account's login name and a delete icon, and
 * a tap on the icon goes to the ItemDelListener. The listener receives this adapter, so it can
 * call remove to drop the entry and redraw the list.
 */
package com.dh.usdk.ui.login.email.internal.viewadapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.dh.usdk.ui.login.common.db.Account
import com.dh.usdk.ui.login.manager.R

/** The saved accounts of the drop-down, each with its delete button. */
class AccountListAdapter(
    private val context: Context,
    private val accounts: MutableList<Account>,
    private val itemDelListener: ItemDelListener
) : BaseAdapter() {
    override fun getCount() = accounts.size

    override fun getItem(position: Int) = accounts[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses a recycled row when given one. The click listener is set again on every bind, so
        // it points at this position's account rather than at the account the row last showed.
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.dhusdk_mail_account_item, parent, false)
        val account = accounts[position]
        view.findViewById<TextView>(R.id.accountTv)!!.text = account.loginAccount
        view.findViewById<View>(R.id.delIv)!!.setOnClickListener { itemDelListener.onDel(account, this) }
        return view
    }

    /**
     * Edits the list handed to the constructor itself and removes the entry by equality.
     */
    fun remove(account: Account) {
        accounts.remove(account)
        notifyDataSetChanged()
    }

    /** Asked to delete an account of the list. */
    abstract class ItemDelListener {
        abstract fun onDel(account: Account?, accountListAdapter: AccountListAdapter?)
    }
}
