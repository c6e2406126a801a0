/*
 * A single process-wide instance that the host calls into, with one method per application,
 * activity or game event. It keeps no state of its own beyond the USdkSurface it captured when it
 * was built. Each method returns whatever the surface returns. The Holder object creates the
 * instance on the first getInstance call, and the JVM's class initialization makes that creation
 * thread-safe.
 */
package com.dh.usdk.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.KeyEvent
import com.dh.usdk.core.internal.USdkSurface

/**
 * The SDK's entry for the host: every call goes to USdkSurface.
 */
class DhUSdk private constructor() {
    private object Holder {
        val holder = DhUSdk()
    }

    companion object {
        @JvmStatic
        fun getInstance(): DhUSdk = Holder.holder
    }

    /**
     * Read once, when the single instance is built, so USdkSurface.instance must be ready by the
     * first getInstance call.
     */
    private val surface = USdkSurface.instance

    fun attachBaseContext(base: Context) = surface.attachBaseContext(base)
    fun appOnCreate(application: Application) = surface.appOnCreate(application)
    fun onConfigurationChanged(ctx: Context?, newConfig: Configuration?) = surface.onConfigurationChanged(ctx, newConfig)
    fun onTerminate(context: Context?) = surface.onTerminate(context)

    fun init(params: String) = surface.init(params)
    /**
     * A null argument becomes an empty string here; the other methods pass their arguments through
     * unchanged.
     */
    fun updateInitData(params: String?) = surface.updateInitData(params.orEmpty())
    fun setConfigUrl(urls: String) = surface.setConfigUrl(urls)
    fun createRole(roleInfo: String) = surface.createRole(roleInfo)
    fun enterGame(roleInfo: String) = surface.enterGame(roleInfo)
    fun levelUp(roleInfo: String) = surface.levelUp(roleInfo)
    /**
     * Returns the surface's result at once, and that result may be null. callFuncWithCallback
     * below returns nothing to its caller.
     */
    fun callFunc(funcName: String?, params: String?): String? = surface.callFunc(funcName, params)
    fun callFuncWithCallback(funcName: String?, params: String?) = surface.callFuncWithCallback(funcName, params)

    fun onCreate(activity: Activity) = surface.onCreate(activity)
    fun onStart() = surface.onStart()
    fun onRestart() = surface.onRestart()
    fun onResume() = surface.onResume()
    fun onPause() = surface.onPause()
    fun onStop() = surface.onStop()
    fun onDestroy() = surface.onDestroy()
    fun onNewIntent(intent: Intent?) = surface.onNewIntent(intent)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        surface.onActivityResult(requestCode, resultCode, data)
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) =
        surface.onRequestPermissionsResult(requestCode, permissions, grantResults)
    fun onBackPressed() = surface.onBackPressed()
    fun onKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean = surface.onKeyDown(keyCode, keyEvent)
}
