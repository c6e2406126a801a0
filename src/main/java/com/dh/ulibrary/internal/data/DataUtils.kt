/*
 * Stores a key and value in ParameterManager's shared synchronized data map.
 */
package com.dh.ulibrary.internal.data

import com.dh.ulibrary.internal.ParameterManager

object DataUtils {
    @JvmStatic
    fun putValue(key: String, value: Any?) = ParameterManager.putData(key, value)
}
