/*
 * Holds process-wide SDK state in one singleton: weak references to the application and game
 * activity, plus role-info, URL-config and init-config maps that other code fills in. The getters
 * derive values from that state. The SDK id falls back from asset parameters to the activity's
 * package name, sandbox mode reads the "environment" init entry, and URL lookups add a trailing
 * slash. The application and activity must be stored before activity or getApplication is read,
 * because those getters throw otherwise.
 */
package com.dh.ulibrary

import android.app.Activity
import android.app.Application
import android.text.TextUtils
import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.internal.log.LogUtils
import java.lang.ref.WeakReference

class UsdkInfoManager private constructor() {

    object Holder {
        val holder = UsdkInfoManager()
    }

    companion object {
        @JvmField
        val instance: UsdkInfoManager = Holder.holder
        @JvmStatic fun getInstance() = instance
    }

    var application: WeakReference<Application>? = null
    var gameActivity: WeakReference<Activity>? = null
    var roleInfo: MutableMap<String, Any?> = mutableMapOf()
    var urlConfigs: MutableMap<String, Any?> = mutableMapOf()
    var initConfigs: MutableMap<String, Any?> = InitConfigsMap()


    val usdkId: String
        get() {
            // Starts as "" so an exception, or a null from both sources, still yields an empty
            // string at the return.
            var usdkId: String? = ""
            try {
                usdkId = ParameterManager.getInstance().assetsData.usdkId
                if (TextUtils.isEmpty(usdkId)) {
                    // Used only when the asset value is null or empty.
                    usdkId = gameActivity?.get()?.packageName
                }
            } catch (ex: Exception) {
                LogUtils.e("get usdk id error", ex)
            }
            return usdkId.orEmpty()
        }

    val isSandBox: Boolean
        get() = instance.initConfigs["environment"] == 0

    /**
     * Throws NullPointerException if gameActivity was never set or its activity has been
     * collected.
     */
    val activity: Activity
        get() = gameActivity?.get()!!

    fun getApplication(): Application = application?.get()!!

    val loginCenterUrl: String
        get() {
            // Removes every space, not just those at the ends. For example, "host/ api" becomes
            // "host/api/".
            val url = urlConfigs["vsn_addr"].toString().replace(" ", "")
            return if (!url.endsWith("/")) "$url/" else url
        }

    /**
     * Unlike loginCenterUrl, this keeps spaces. It returns null only when the key is absent.
     */
    fun getUrlConfigUrl(key: String): String? {
        if (!urlConfigs.containsKey(key)) {
            return null
        }
        val url = urlConfigs[key].toString()
        return if (!url.endsWith("/")) "$url/" else url
    }
}
