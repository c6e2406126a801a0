package com.dh.usdk.ui.login.view.loginlist

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Fills the grid with a button for each way to sign in, in columns; a tap hands its name to the
 * LoginTypeListener. nestedScroll false lets the page around the grid scroll instead.
 */
class ThirdReLogins @JvmOverloads constructor(
    context: Context,
    private val list: List<LoginForm>,
    recyclerView: RecyclerView,
    columns: Int,
    nestedScroll: Boolean = true
) {
    private var loginTypeListener: LoginTypeListener? = null

    init {
        val adapter = ThirdLoginReAdapter(context, list)
        adapter.setOnItemClickListener(object : ThirdLoginReAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                loginTypeListener?.loginPlat(list[position].plat)
            }
        })
        recyclerView.layoutManager = GridLayoutManager(context, columns)
        recyclerView.isNestedScrollingEnabled = nestedScroll
        recyclerView.adapter = adapter
    }

    fun setLoginTypeListener(listener: LoginTypeListener) {
        loginTypeListener = listener
    }

    interface LoginTypeListener {
        fun loginPlat(type: Any)
    }
}
