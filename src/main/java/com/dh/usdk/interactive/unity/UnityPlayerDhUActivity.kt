/*
 * Bridges a Unity game to DhUSdk. Unity calls the public entry points, and most of them are posted
 * to the UI thread and passed on to the SDK. The activity lifecycle, result, permission, key and
 * intent events are also passed on. Replies come back through the ListenerNotifier callbacks
 * installed in onCreate and are sent on to sendMessageToUnity. That method looks up the Unity game
 * object and method in callbackFuncs, builds a JSON payload and calls UnitySendMessage. A reply
 * can only be delivered after init or callFuncWithCallback has stored an entry under its function
 * name.
 */
package com.dh.usdk.interactive.unity

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent

import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.NetStatusUtil
import com.dh.ulibrary.common.utils.getResString
import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.internal.data.DataUtils
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.DhUSdk
import com.dh.usdk.core.internal.ListenerNotifier
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity

import org.json.JSONException
import org.json.JSONObject

open class UnityPlayerDhUActivity : UnityPlayerActivity() {
    /**
     * Maps an SDK function name to the Unity game object and method that receive its reply. It is
     * written on the UI thread by init and callFuncWithCallback, and a new entry under the same
     * name replaces the old one.
     */
    private val callbackFuncs: MutableMap<String, UnityCallbackEntity> = LinkedHashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The open flag is stored before DhUSdk receives onCreate.
        setOpenFlag()
        DeviceUtilForUnity.Init(this)
        DhUSdk.getInstance().onCreate(this)
        setInitNotifier()
        // The URI is stored only when the launching intent carries data. Intents that arrive later
        // through onNewIntent are not stored here.
        intent.data?.let { DataUtils.putValue("deeplink_uri", it) }
    }

    /**
     * Observer events go to a fixed Unity game object. Init replies use the "init" key, and other
     * function replies are matched by their own name in callbackFuncs.
     */
    private fun setInitNotifier() {
        ListenerNotifier.getInstance()
            .setObserverCallback { unityFuncName: String, code: Int, msg: String ->
                observerCallback(
                    unityFuncName, code, msg
                )
            }
        ListenerNotifier.getInstance()
            .setInitCallback { code: Int, msg: String ->
                funcCallback(
                    "init", code, msg
                )
            }
        ListenerNotifier.getInstance()
            .setFuncCallback { funcName: String, code: Int, params: String ->
                funcCallback(
                    funcName, code, params
                )
            }
    }

    fun init(params: String, callbackGameObject: String, callbackFunc: String) {
        this.runOnUiThread {
            LogUtils.d(
                TAG,
                "Init ,params is " + params + ",callbackGameObject is " + callbackGameObject + ",callbackFunc is " + callbackFunc
            )
            // Logout replies reuse the init game object with a fixed method name, so they can be
            // routed without a separate callFuncWithCallback.
            callbackFuncs["Login_logout"] =
                UnityCallbackEntity(callbackGameObject, "Login_logoutCallback")
            callbackFuncs["init"] = UnityCallbackEntity(callbackGameObject, callbackFunc)
            DhUSdk.getInstance().init(params)
            // Network monitoring starts only when the string resource is exactly "true". onDestroy
            // unregisters it either way.
            if ("true" == "use_netwok_signal".getResString(this)) {
                NetStatusUtil.registerNetwork(this)
            }
        }
    }

    fun updateInitData(params: String?) {
        this.runOnUiThread {
            LogUtils.d(TAG, "updateInitData ,params is $params")
            DhUSdk.getInstance().updateInitData(params)
        }
    }

    fun createRole(roleInfo: String) {
        this.runOnUiThread {
            LogUtils.d(TAG, "createRole, roleInfo: $roleInfo")
            DhUSdk.getInstance().createRole(roleInfo)
        }
    }

    fun enterGame(roleInfo: String) {
        this.runOnUiThread {
            LogUtils.d(TAG, "enterGame, roleInfo: $roleInfo")
            DhUSdk.getInstance().enterGame(roleInfo)
        }
    }

    fun levelUp(roleInfo: String) {
        this.runOnUiThread {
            LogUtils.d(TAG, "roleInfo, roleInfo: $roleInfo")
            DhUSdk.getInstance().levelUp(roleInfo)
        }
    }

    fun setConfigUrl(urls: String) {
        this.runOnUiThread {
            LogUtils.d(TAG, "setConfigUrl, urls: $urls")
            DhUSdk.getInstance().setConfigUrl(urls)
        }
    }

    /**
     * Unlike the other entry points, this one is not posted to the UI thread, because its result
     * goes straight back to the calling thread. For example, "Utils_x" is answered by
     * DeviceUtilForUnity and any other name by DhUSdk.
     */
    fun callFunc(funcName: String, params: String): String? {
        LogUtils.d(TAG, "callFunc, funcName: $funcName,params:$params")
        if (funcName.startsWith("Utils_")) return DeviceUtilForUnity.callFunc(funcName, params)
        return DhUSdk.getInstance().callFunc(funcName, params)
    }

    fun callFuncWithCallback(
        funcName: String,
        params: String,
        callbackGameObject: String,
        callbackFunc: String
    ) {
        this.runOnUiThread {
            LogUtils.d(
                TAG,
                "callFuncWithCallback ,funcName is " + funcName + ",params is " + params + ","
                        + "callbackGameObject is " + callbackGameObject + ",callbackFunc is " + callbackFunc
            )
            // The entry is stored before dispatch, so a reply coming back from either handler can
            // find its Unity target.
            callbackFuncs[funcName] = UnityCallbackEntity(callbackGameObject, callbackFunc)
            if (funcName.startsWith("Utils_")) {
                DeviceUtilForUnity.callFuncWithCallback(funcName, params)
                // This label returns from the lambda only, which keeps the SDK call from also
                // running.
                return@runOnUiThread
            }
            DhUSdk.getInstance().callFuncWithCallback(funcName, params)
        }
    }

    /**
     * Observer events skip callbackFuncs. The caller supplies the Unity method name, and the game
     * object is always "EventServiceCallback".
     */
    open fun observerCallback(unityFuncName: String, code: Int, msg: String) {
        sendMessageToUnity(
            unityFuncName = unityFuncName,
            gameObject = "EventServiceCallback",
            statusCode = code,
            msg = msg
        )
    }

    open fun funcCallback(funcName: String, code: Int, msg: String) {
        sendMessageToUnity(funcName = funcName, statusCode = code, msg = msg)
    }

    /**
     * The method has two modes. With a non-empty funcName, the Unity method and game object come
     * from callbackFuncs, and a missing entry logs an error and drops the reply. With an empty
     * funcName, the unityFuncName and gameObject passed in are used as given.
     */
    private fun sendMessageToUnity(
        funcName: String = "",
        unityFuncName: String = "",
        gameObject: String = "",
        statusCode: Int,
        msg: String
    ) {
        var unityFuncName = unityFuncName
        var gameObject = gameObject
        if (!TextUtils.isEmpty(funcName)) {
            val unityCallbackEntity = callbackFuncs[funcName]
            if (unityCallbackEntity != null) {
                unityFuncName = unityCallbackEntity.callbackFunc
                gameObject = unityCallbackEntity.callbackGameObject
            } else {
                Log.e(TAG, "do not find func $funcName unity callback")
                return
            }
        }
        val message = JSONObject()
        val argsJson = JSONObject()
        try {
            argsJson.put("statusCode", statusCode)
            // "message" carries the text only on failure, but "data" always carries it. For
            // example, status 0 with "ok" under method "M" gives
            // {"argsJson":{"statusCode":0,"message":"","data":"ok"},"method":"M"}. Status 3 with
            // "err" sets both message and data to "err".
            if (statusCode != 0) {
                argsJson.put("message", msg)
            } else {
                argsJson.put("message", "")
            }
            argsJson.put("data", msg)
            message.put("argsJson", argsJson)
            message.put("method", unityFuncName)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        LogUtils.d(TAG, "sendMessageToUnity data:$message")
        // The Unity game object must have a method named NativeNotifyCallback to receive the
        // payload.
        UnityPlayer.UnitySendMessage(gameObject, "NativeNotifyCallback", message.toString())
    }

    /**
     * The flag is reset to 0 on every create, then set to 1 when the extras hold a string under
     * "dh_message_openFlag", whatever its value, including an empty string.
     */
    private fun setOpenFlag(){
        var extras = intent.extras
        ParameterManager.putData("intent_activity_flag",0)
        if(extras!=null){
            if (extras.getString("dh_message_openFlag") != null) {
                ParameterManager.putData("intent_activity_flag",1)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        DhUSdk.getInstance().onStart()
    }

    override fun onResume() {
        super.onResume()
        DhUSdk.getInstance().onResume()
    }

    override fun onPause() {
        super.onPause()
        DhUSdk.getInstance().onPause()
    }

    override fun onStop() {
        super.onStop()
        DhUSdk.getInstance().onStop()
    }

    override fun onRestart() {
        super.onRestart()
        DhUSdk.getInstance().onRestart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Network monitoring is unregistered before the SDK is told about destruction.
        NetStatusUtil.unRegisterNetwork()
        DhUSdk.getInstance().onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        DhUSdk.getInstance().onNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        DhUSdk.getInstance().onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        DhUSdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        // The default back handling runs before the SDK is notified.
        super.onBackPressed()
        DhUSdk.getInstance().onBackPressed()
    }

    override fun onPictureInPictureRequested(): Boolean {
        LogUtils.d("onPictureInPictureRequested")
        return super.onPictureInPictureRequested()
    }

    private fun showPip() {
        // The feature check uses the activity held by UsdkInfoManager, not this instance. Devices
        // without picture-in-picture are left unchanged.
        if (UsdkInfoManager.getInstance().activity.packageManager
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) {
            updatePictureInPictureParams()
        }
    }

    /**
     * Below Android 8.0 nothing happens. From Android 12 the params also allow automatic entry,
     * and in both cases the decor view's visible area serves as the source rect hint.
     */
    private fun updatePictureInPictureParams() {
        // 8.0 以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val rect = Rect()
            window.decorView.getGlobalVisibleRect(rect)
            val params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PictureInPictureParams.Builder()
                    .setSourceRectHint(rect)
                    .setAutoEnterEnabled(true) // 是否自动进入画中画
                    .build()
            } else {
                PictureInPictureParams.Builder().setSourceRectHint(rect).build()
            }

            // An IllegalStateException while setting or entering picture-in-picture is only
            // logged, so the activity continues normally.
            try {
                // 将此 Activity 的 Picture-in-Picture 外形调整为所提供的参数。
                setPictureInPictureParams(params)
                // 进入画中画
                enterPictureInPictureMode(params)
            } catch (e: IllegalStateException) {
                LogUtils.d(e.message)
            }
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The SDK sees the key first. When it returns true, the key counts as handled and the
        // activity's default handling is skipped.
        return if (!DhUSdk.getInstance().onKeyDown(keyCode, event)) {
            super.onKeyDown(keyCode, event)
        } else true
    }

    companion object {
        const val TAG = "dhu_android_to_unity"
    }
}
