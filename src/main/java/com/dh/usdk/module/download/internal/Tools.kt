/*
 * Helpers shared by the download module: running code on the main thread, formatting numbers and
 * speeds, checking SDK levels, opening the system installer for an APK, and sending one message
 * both to ULogUtils and to the debug log.
 */
package com.dh.usdk.module.download.internal

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.interfaces.module.IPlugin
import java.io.File
import java.text.DecimalFormat

/**
 * 主线程运行 处理
 *
 */
internal inline fun switchUiThreadIfNeeded(crossinline action: () -> Unit) {
    // On the main thread the action runs at once. From any other thread it is posted and runs
    // later, after this call has returned.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        action()
    } else {
        mainHandler.post {
            action()
        }
    }
}


val mainHandler = Handler(Looper.getMainLooper())


/**
 * 小数点格式化
 *
 */
var decimalFormat = DecimalFormat("#0.00")


/**
 * 系统版本判断
 *
 */
fun versionCheck(target: Int = 0, build: Int = 0): Boolean {
    // A zero argument skips that check, and both checks must pass. For example,
    // versionCheck(target = 24) only compares the app's targetSdkVersion with 24.
    if (target == 0 ||
        UsdkInfoManager.instance.activity.applicationInfo.targetSdkVersion >= target
        ) {
        return build == 0 || Build.VERSION.SDK_INT >= build
    }
    return false
}

/**
 * 获取格式化大小
 *
 */
fun getFormatSpeed(byteSpeed: Long): String {
    // Each unit divides the previous one by 1024, and the largest unit that reaches 1 is chosen.
    // For example, 1536 gives "1.50 KB/S" and 500 gives "500.00 B/S".
    val kbSpeed = byteSpeed / 1024f
    val mbSpeed = kbSpeed / 1024f
    val gbSpeed = mbSpeed / 1024f

    return when {
        gbSpeed >= 1 -> {
            "${decimalFormat.format(gbSpeed)} GB/S"
        }
        mbSpeed >= 1 -> {
            "${decimalFormat.format(mbSpeed)} MB/S"
        }
        kbSpeed >= 1 -> {
            "${decimalFormat.format(kbSpeed)} KB/S"
        }
        else -> "${decimalFormat.format(byteSpeed)} B/S"
    }
}

/**
 * 安装apk
 *
 */
fun installApk(apkPath: String): Boolean {
    return try {
        "install apk $apkPath".sendLogAndDebugLog()
        val apkFile = File(apkPath)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val apkUri = FileProvider.getUriForFile(
                UsdkInfoManager.instance.activity.applicationContext,
                UsdkInfoManager.instance.activity.applicationContext.packageName + ".udownload.provider",
                apkFile)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
        }

        UsdkInfoManager.instance.activity.startActivity(intent)
        true
    } catch (e: Exception) {
        "install apk failed, ${e.message}".sendLogAndDebugLog()
        LogUtils.e("install apk failed", e)
        false
    }
}


fun String.sendLogAndDebugLog() {
    // The anonymous IPlugin only supplies fixed channel and plugin version strings for the log
    // entry.
    ULogUtils.sendLog("download", object : IPlugin {
        override fun setPluginName(pluginName: String) {
        }

        override fun getChannelVersion(): String {
            return "1.1.2"
        }

        override fun getPluginVersion(): String {
            return "1.1.2"
        }

    }, this)

    LogUtils.d(this)
}
