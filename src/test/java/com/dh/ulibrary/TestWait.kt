package com.dh.ulibrary

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until get gives a value, for at most five seconds. */
fun <T> awaitMain(get: () -> T?): T {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(10)
    }
    fail("nothing arrived")
    throw IllegalStateException()
}
