package com.dh.usdk.interactive.unity

import android.app.Activity
import com.dh.ulibrary.common.utils.NetStatus
import com.dh.usdk.core.internal.ListenerNotifier
import java.lang.ref.WeakReference

/**
 * The device calls Unity makes as "Utils_" functions; only Utils_getNetSignal (the network signal
 * JSON of NetStatus) is served.
 */
object DeviceUtilForUnity {
    private const val GET_NET_SIGNAL = "Utils_getNetSignal"
    private var activity: WeakReference<Activity>? = null

    @JvmStatic
    fun Init(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    /** "" for a name that is not served. */
    @JvmStatic
    fun callFunc(funcName: String, params: String?): String =
        if (funcName == GET_NET_SIGNAL) NetStatus.instance.getSignal() else ""

    /** Answers through ListenerNotifier; a name that is not served gets -100, as in USdkSurface. */
    @JvmStatic
    fun callFuncWithCallback(funcName: String, params: String?) {
        if (funcName == GET_NET_SIGNAL) {
            ListenerNotifier.getInstance().funcFinished(funcName, 0, callFunc(funcName, params))
        } else {
            ListenerNotifier.getInstance().funcFinished(funcName, -100, "func $funcName does not support")
        }
    }
}
