package com.dh.ulibrary.common.utils

import android.content.Context
import android.content.pm.PackageManager

object MetaDataUtils {
    /** The manifest's application meta-data value for key, or "". */
    @JvmStatic
    fun getValue(context: Context, key: String): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString().orEmpty()
}
