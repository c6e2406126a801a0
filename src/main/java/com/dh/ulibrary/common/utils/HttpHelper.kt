package com.dh.ulibrary.common.utils

import java.util.concurrent.ConcurrentHashMap

object HttpHelper {
    private val addressMap = ConcurrentHashMap<String, String>()

    /** Host name to the IP address of its last connection. */
    @JvmStatic
    fun getAddressMap(): MutableMap<String, String> = addressMap
}
