/*
 * Connects a WebView helper to the SDK lifecycle and feeds it game, role and URL data. Every
 * BaseModule entry point does nothing; the real work sits in the inner WebViewLifecycle observer,
 * which the singleton registers with LifecycleManager when it is built. Role events and URL config
 * are copied key by key into JSONObjects and handed to DhWebViewData. Init and updateInitData
 * rebuild game data from the init configs plus device flags. Key presses go to DhWebViewManager.
 */
package com.dh.usdk.module.webview

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.exception.InitException
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.USdkSurface
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.manager.LifecycleObserver
import com.dh.usdk.core.internal.utils.DeviceUtil
import com.dh.usdk.function.webview.manager.DhWebViewData
import com.dh.usdk.function.webview.manager.DhWebViewManager
import org.json.JSONException
import org.json.JSONObject

class WebviewModule : BaseModule() {
    private object Holder {
        val holder = WebviewModule()
    }

    companion object {
        @JvmStatic
        val instance = Holder.holder
    }

    /**
     * This observer instance is the one registered in init, so every lifecycle callback this
     * module reacts to arrives through it.
     */
    private val lifecycle = WebViewLifecycle()

    /**
     * This runs once per WebviewModule, and the private Holder allows only one.
     */
    init {
        // 生命周期监听
        LifecycleManager.instance.registerObserver(lifecycle)
    }

    override fun loadPlugin(pluginName: String, pluginId: String) {
        // do nothing
    }

    override fun callFunc(funcName: String?, params: String?): String {
        // do nothing
        return ""
    }

    override fun callFuncWithCallback(funcName: String?, params: String?) {
        // do nothing
    }

    override fun callInternalFuncName(funcName: String, params: String): String {
        // do nothing
        return ""
    }

    override fun callInternalFuncNameWithCallback(
        funcName: String,
        params: String,
        callback: IInternalCallback?
    ) {
        // do nothing
    }

    private fun getActivity(): Activity {
        // The !! throws if the game activity was never set or its weak reference has been cleared.
        return UsdkInfoManager.instance.gameActivity?.get()!!
    }


    /**
     * 生命周期回调
     */
    inner class WebViewLifecycle : LifecycleObserver() {

        override fun attachBaseContext(context: Context) {
            super.attachBaseContext(context)
            // The WebView directory is handled after super, using the base context passed in
            // before the Activity is fully created.
            WebUtil.handleWebViewDir(context)
        }

        override fun enterGame(roleInfo: Map<String, Any>) {
            super.enterGame(roleInfo)
            LogUtils.d("enterGame")

            // Each role entry is copied with put. If put throws, the keys copied so far stay and
            // that partial object is still sent to updateUserData.
            val jsonObj = JSONObject()
            try {
                for (key in roleInfo.keys) {
                    jsonObj.put(key, roleInfo[key])
                }
            } catch (e: JSONException) {
                LogUtils.e("json error", e)
            }
            DhWebViewData.updateUserData(jsonObj)
        }

        override fun levelUp(roleInfo: Map<String, Any>) {
            super.levelUp(roleInfo)
            LogUtils.d("levelUp")

            // Same copy as enterGame; levelUp also overwrites the WebView user data.
            val jsonObj = JSONObject()
            try {
                for (key in roleInfo.keys) {
                    jsonObj.put(key, roleInfo[key])
                }
            } catch (e: JSONException) {
                LogUtils.e("json error", e)
            }
            DhWebViewData.updateUserData(jsonObj)
        }

        override fun createRole(roleInfo: Map<String, Any>) {
            super.createRole(roleInfo)
            LogUtils.d("createRole")

            // Same copy as enterGame, applied when a role is created.
            val jsonObj = JSONObject()
            try {
                for (key in roleInfo.keys) {
                    jsonObj.put(key, roleInfo[key])
                }
            } catch (e: JSONException) {
                LogUtils.e("json error", e)
            }
            DhWebViewData.updateUserData(jsonObj)
        }

        override fun init(success: () -> Unit, failed: (InitException) -> Unit) {
            super.init(success, failed)
            // Game data is pushed right after super.init, whether or not init later reports
            // success.
            internalUpdateInitData()
        }

        override fun setConfigUrl(urls: Map<String, Any>) {
            super.setConfigUrl(urls)

            // URL entries are copied the same way as role info, and the result replaces the
            // WebView URL data.
            val jsonObj = JSONObject()
            try {
                for (key in urls.keys) {
                    jsonObj.put(key, urls[key])
                }
            } catch (e: JSONException) {
                LogUtils.e("json error", e)
            }
            DhWebViewData.updateWebURLData(jsonObj)
        }


        override fun updateInitData() {
            super.updateInitData()

            // Called again so the WebView sees init configs that changed after startup.
            internalUpdateInitData()
        }

        override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
            // The call does not go to super. The manager's boolean decides whether the key press
            // counts as handled, using UsdkInfoManager.activity rather than the game activity.
            return DhWebViewManager.instance
                .onKeyDown(UsdkInfoManager.instance.activity, keyCode, event)
        }


        /**
         * Unlike the role handlers, the try block here also wraps updateWebGameData, so a failing
         * put skips the update entirely.
         */
        private fun internalUpdateInitData() {
            val jsonObj = JSONObject()
            try {
                for (key in UsdkInfoManager.instance.initConfigs.keys) {
                    jsonObj.put(key, UsdkInfoManager.instance.initConfigs[key])
                }

                // These keys are written after the init configs, so they replace any config
                // entries with the same name; for example, a config "bundleId" gives way to
                // usdkId.
                jsonObj.put("bundleId", UsdkInfoManager.instance.usdkId)
                jsonObj.put(
                    "isEmulator",
                    DeviceUtil.isEmulator(UsdkInfoManager.instance.activity.applicationContext)
                )

                val isChromeOS = USdkSurface.instance.callFunc("Chrome_isChromeOs", "")
                // isChromePc is true only when callFunc returns exactly "true"; null or any other
                // string gives false.
                jsonObj.put("isChromePc", isChromeOS == "true")
                DhWebViewData.updateWebGameData(jsonObj)
            } catch (e: JSONException) {
                LogUtils.e("json error", e)
            }
        }
    }
}
