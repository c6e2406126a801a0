/*
 * Static entry points that pass an activity's network registration, and its undoing, to
 * NetStatus.instance.
 */
package com.dh.ulibrary.common.utils

import android.app.Activity

object NetStatusUtil {
    @JvmStatic
    fun registerNetwork(activity: Activity) = NetStatus.instance.registerNetwork(activity)

    @JvmStatic
    fun unRegisterNetwork() = NetStatus.instance.unRegisterNetwork()
}
