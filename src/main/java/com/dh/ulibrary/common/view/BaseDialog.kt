/*
 * Builds a dialog in code, without layout resources: a title and a message stacked vertically
 * above a row of Cancel and OK buttons. Each button calls its DialogListener. The dialog dismisses
 * itself only when no listener is set, so a listener that wants the dialog closed must dismiss it.
 */
package com.dh.ulibrary.common.view

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** A dialog with a title, a message, and the answers OK and Cancel for its DialogListener. */
class BaseDialog(context: Context) : Dialog(context) {
    private val titleTv = TextView(context)
    private val messageTv = TextView(context)
    private var dialogListener: DialogListener? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // 16 dp of padding turned into pixels by the screen density, e.g. 48 px at density 3.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        val buttons = LinearLayout(context)
        // The Elvis branch runs only when no listener is set, because onCancel and onSure return
        // Unit, never null.
        buttons.addView(answer(android.R.string.cancel) { dialogListener?.onCancel() ?: dismiss() })
        buttons.addView(answer(android.R.string.ok) { dialogListener?.onSure() ?: dismiss() })
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(pad, pad, pad, pad)
        titleTv.textSize = 18f
        root.addView(titleTv)
        root.addView(messageTv)
        root.addView(buttons)
        setContentView(root)
    }

    private fun answer(text: Int, onClick: () -> Unit) = Button(context).apply {
        setText(text)
        setOnClickListener { onClick() }
    }

    override fun setTitle(title: CharSequence?) {
        titleTv.text = title
    }

    fun setMessage(message: String) {
        messageTv.text = message
    }

    fun setDialogListener(listener: DialogListener) {
        dialogListener = listener
    }

    interface DialogListener {
        fun onSure()
        fun onCancel()
    }
}
