/*
 * Resolves the app's label resource from its own package info to a string, printing the stack
 * trace and returning null if any step throws.
 */
package com.dh.ulibrary.common.utils

import android.content.Context

/**
 * 获取应用的名称
 */
@Synchronized
fun Context.getAppName(): String? {
    try {
        val packageInfo = packageManager.getPackageInfo(
            packageName, 0
        )
        val labelRes = packageInfo.applicationInfo!!.labelRes
        return resources.getString(labelRes)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
    return null
}
