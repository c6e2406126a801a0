/*
 * Tells an emulator from a device by matching the static Build fields against names that emulator
 * images carry; any single match is enough.
 */
package com.dh.usdk.core.internal.utils

import android.content.Context
import android.os.Build

/**
 * Holds no state, so the check gives the same answer for the whole process.
 */
object DeviceUtil {
    /** True on an emulator image, told by its build properties. */
    @JvmStatic
    fun isEmulator(context: Context): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT == "google_sdk" || Build.HARDWARE in setOf("goldfish", "ranchu")
}
