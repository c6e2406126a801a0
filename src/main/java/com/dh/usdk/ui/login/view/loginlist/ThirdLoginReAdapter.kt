/*
 * Binds a list of LoginForm entries to a RecyclerView, showing each entry's id as an image
 * resource. One optional click listener, set through setOnItemClickListener, is told the position
 * of the tapped image.
 */
package com.dh.usdk.ui.login.view.loginlist

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dh.usdk.ui.login.manager.R

class ThirdLoginReAdapter(
    var context: Context,
    var list: List<LoginForm>
) : RecyclerView.Adapter<ThirdLoginReAdapter.ViewHolder>() {
    /**
     * Read at bind time, so it must be set before rows are bound for their images to respond.
     */
    private var mOnItemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.dhusdk_login_overseas_list_item_third_login, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val loginForm: LoginForm = list[position]

        holder.imageView!!.setImageResource(loginForm.id)


        // With no listener set, images get no click handler.
        if (mOnItemClickListener != null) {
            holder.imageView!!.setOnClickListener { v ->
                mOnItemClickListener!!.onItemClick(
                    v,
                    position
                )
            }
        }


    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Finds the image view once, when the row is created, so binding does not search for it again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var imageView: ImageView? = null

        init {
            imageView = view.findViewById(R.id.loginItemIv)
        }
    }


    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }
}
