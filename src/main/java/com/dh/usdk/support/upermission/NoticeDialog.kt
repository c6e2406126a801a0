/*
 * Shows a centered confirmation dialog with caller-supplied title, content and two button labels.
 * It reports the user's choice through onClickListener: true for the ensure button, and false for
 * cancel or back. Each button dismisses the dialog before it reports.
 */
package com.dh.usdk.support.upermission

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

class NoticeDialog(
    private val title: String,
    private val content: String,
    private val ensure: String,
    private val cancel: String,
    private val activity: Activity,
) :
    Dialog(activity) {

    /**
     * The click handlers read this property only when a button is pressed, so callers may assign
     * it after show().
     */
    var onClickListener: (isEnsure: Boolean) -> Unit = {}


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upermission_notice_layout)

        window?.apply {
            setGravity(Gravity.CENTER)
            decorView.setBackgroundResource(android.R.color.transparent)
        }
        // Outside taps do nothing, so the dialog closes only through a button or back, and each of
        // these reports a choice.
        setCanceledOnTouchOutside(false)

        findViewById<TextView>(R.id.tv_title)!!.apply {
            text = title
        }
        findViewById<TextView>(R.id.tv_content)!!.apply {
            text = content
        }
        findViewById<TextView>(R.id.tv_ensure)!!.apply {
            text = ensure
            setOnClickListener {
                dismiss()
                onClickListener(true)
            }
        }
        findViewById<TextView>(R.id.tv_cancel)!!.apply {
            text = cancel
            setOnClickListener {
                dismiss()
                onClickListener(false)
            }
        }
    }

    /**
     * Back counts as cancel: super cancels the dialog, and then false is reported.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        onClickListener(false)
    }
}
