/*
 * Turns ad lifecycle events from plugins into two outputs: an event point sent through
 * EventLogUtil, and a completion notice sent to ListenerNotifier under the module's full function
 * name. Each handler writes method_name into the JSON it is given, changing the caller's object,
 * then reports and notifies with that same object. Load events complete addAd, while impression,
 * click, open, close and reward events all complete showAd, so a listener tells them apart by
 * method_name.
 */
package com.dh.usdk.module.advertising.internal

import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.utils.UsdkClassLoader
import com.dh.usdk.module.advertising.AdvertisingModule
import org.json.JSONObject

object AdCallback {

    /**
     * 广告加载成功的时候调用，广告加载失败调用需要传入code
     */
    fun onAdLoaded(params: JSONObject, code: Int = 0) {
        LogUtils.d("AdvertisingModule:onAdLoaded")
        params.put("method_name", "onAdLoaded")
        // A code of -1 reports action type 9 instead of 2. Any other code, including the default
        // 0, reports 2, and the code itself reaches the listener unchanged.
        if (code == -1) {
            reportAdEventPoint(params, 9)
        } else {
            reportAdEventPoint(params, 2)
        }
        ListenerNotifier.getInstance().funcFinished(
            getFullFuncName("addAd"),
            code,
            params.toString()
        )
    }

    /**
     * 广告展示成功的时候调用，广告失败调用需要传入code
     */
    fun onAdImpression(params: JSONObject, code: Int = 0) {
        LogUtils.d("AdvertisingModule:onAdImpression")
        params.put("method_name", "onAdImpression")
        // The action type here stays 3 whatever the code, though the code is still passed on to
        // the listener.
        reportAdEventPoint(params, 3)
        ListenerNotifier.getInstance().funcFinished(
            getFullFuncName("showAd"),
            code,
            params.toString()
        )
    }

    /**
     * 用户点击广告的时候调用
     */
    fun onAdClicked(params: JSONObject, code: Int = 0) {
        LogUtils.d("AdvertisingModule:onAdClicked")
        params.put("method_name", "onAdClicked")
        reportAdEventPoint(params, 6)
        ListenerNotifier.getInstance().funcFinished(
            getFullFuncName("showAd"),
            code,
            params.toString()
        )
    }

    /**
     * 广告打开的时候调用
     */
    fun onAdOpened(params: JSONObject, code: Int = 0) {
        LogUtils.d("AdvertisingModule:onAdOpened")
        params.put("method_name", "onAdOpened")
        // Same -1 rule as onAdLoaded: -1 gives action type 9, and any other code gives 5.
        if (code == -1) {
            reportAdEventPoint(params, 9)
        } else {
            reportAdEventPoint(params, 5)
        }
        ListenerNotifier.getInstance().funcFinished(
            getFullFuncName("showAd"),
            code,
            params.toString()
        )
    }

    /**
     * 广告关闭的时候调用
     */
    fun onAdClosed(params: JSONObject, code: Int = 0) {
        LogUtils.d("AdvertisingModule:onAdClosed")
        params.put("method_name", "onAdClosed")
        reportAdEventPoint(params, 7)
        ListenerNotifier.getInstance().funcFinished(
            getFullFuncName("showAd"),
            code,
            params.toString()
        )
    }

    /**
     * 获取奖励后需要调用
     */
    fun onEarnedReward(params: JSONObject, code: Int = 0) {
        LogUtils.d("AdvertisingModule:onEarnedReward")
        params.put("method_name", "onEarnedReward")
        reportAdEventPoint(params, 8)
        ListenerNotifier.getInstance().funcFinished(
            getFullFuncName("showAd"),
            code,
            params.toString()
        )
    }

    /**
     * Joins the function name with the singleton module's moduleName through UsdkClassLoader,
     * giving the name passed to funcFinished.
     */
    private fun getFullFuncName(funcName: String) : String {
        return UsdkClassLoader.getFullFuncNameByModuleName(
            funcName,
            AdvertisingModule.instance.moduleName
        )
    }

    private fun reportAdEventPoint(params: JSONObject, actionType: Int) {
        // Missing fields become empty strings via optString. capitalize upper-cases only the first
        // character, so "abc" becomes "Abc". The ad id is sent as action_id, and button_id is left
        // empty.
        val adType = params.optString("advertising_name").capitalize()
        val adId = params.optString("advertising_id")
        EventLogUtil.reportEventPoint(actionType, adId, adType)
    }
}
