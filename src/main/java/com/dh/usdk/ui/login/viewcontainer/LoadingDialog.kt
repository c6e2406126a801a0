/*
 * A non-cancelable spinner on a transparent window, shown over the login views during a request.
 */
package com.dh.usdk.ui.login.viewcontainer

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/** A spinner over the login views while a request runs. */
class LoadingDialog(private val activity: Activity) : Dialog(activity) {
    init {
        setContentView(ProgressBar(activity))
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun show() {
        // Does nothing once the activity is finishing, so a late request raises no dialog over a
        // closing screen.
        if (!activity.isFinishing) super.show()
    }
}
