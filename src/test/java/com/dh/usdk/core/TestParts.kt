/*
 * Test doubles for SdkCoreTest. DemoModule answers each routed call with text naming the function
 * and its params, so tests can see where and how calls arrive. RecordingObserver logs every
 * lifecycle callback as a string, fails init on demand and consumes one chosen key.
 */
package com.dh.usdk.core

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import com.dh.ulibrary.common.exception.InitException
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.manager.LifecycleObserver

/** A module that exists only in the tests, to see where calls are routed. */
object DemoModule : BaseModule() {
    /**
     * Filled only by the internal call with a callback; SdkCoreTest clears it before use.
     */
    val internalCalls = mutableListOf<String>()

    override fun loadPlugin(pluginName: String, pluginId: String) {}

    /**
     * Echoes name and params so a test can check the name after camel-casing.
     */
    override fun callFunc(funcName: String?, params: String?): String = "$funcName:$params"

    override fun callFuncWithCallback(funcName: String?, params: String?) {
        // Reports the finish with the module prefix restored, so the func callback sees
        // Demo_showDialog for showDialog.
        ListenerNotifier.getInstance().funcFinished("Demo_$funcName", 0, params.orEmpty())
    }

    override fun callInternalFuncName(funcName: String, params: String): String = "internal $funcName:$params"

    override fun callInternalFuncNameWithCallback(funcName: String, params: String, callback: IInternalCallback?) {
        internalCalls += "$funcName:$params"
    }
}

/** Records what reaches it; fails its init with failWith when that is set. */
class RecordingObserver(private val priority: Int = 0) : LifecycleObserver() {
    val events = mutableListOf<String>()
    var failWith: InitException? = null
    /**
     * -1 matches no key code, so by default no key is consumed.
     */
    var consumeKey = -1

    /**
     * The observer with the higher value sees keys first, which SdkCoreTest's key test relies on.
     */
    override fun getGameLifecyclePriority() = priority

    override fun init(success: () -> Unit, failed: (InitException) -> Unit) {
        events += "init"
        failWith?.let(failed) ?: success()
    }

    override fun updateInitData() { events += "updateInitData" }
    override fun setConfigUrl(urls: Map<String, Any>) { events += "setConfigUrl $urls" }
    override fun createRole(roleInfo: Map<String, Any>) { events += "createRole $roleInfo" }
    override fun enterGame(roleInfo: Map<String, Any>) { events += "enterGame $roleInfo" }
    override fun levelUp(roleInfo: Map<String, Any>) { events += "levelUp $roleInfo" }
    override fun onCreate(activity: Activity) { events += "onCreate" }
    override fun onStart() { events += "onStart" }
    override fun onResume() { events += "onResume" }
    override fun onPause() { events += "onPause" }
    override fun onStop() { events += "onStop" }
    override fun onRestart() { events += "onRestart" }
    override fun onDestroy() { events += "onDestroy" }
    override fun onBackPressed() { events += "onBackPressed" }
    override fun onNewIntent(intent: Intent?) { events += "onNewIntent" }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { events += "onActivityResult $requestCode" }
    /**
     * Always records the key, and reports it consumed only when it equals consumeKey.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        events += "onKeyDown $keyCode"
        return keyCode == consumeKey
    }
}
