package com.dh.usdk.module.webview

import android.app.Application
import android.content.Context
import android.os.Build
import android.webkit.WebView

object WebUtil {
    /**
     * From Android 9 a WebView's data folder belongs to one process: a process other than the
     * app's main one takes its own, named after the process.
     */
    @JvmStatic
    fun handleWebViewDir(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val process = Application.getProcessName()
        if (process != context.packageName) WebView.setDataDirectorySuffix(process)
    }
}
