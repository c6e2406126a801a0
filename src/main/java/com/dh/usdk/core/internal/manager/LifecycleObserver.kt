/*
 * Base class for the modules and plugins that take part in the SDK lifecycle. It implements every
 * application, activity and game hook with an empty body, so a subclass overrides only the events
 * it needs. LifecycleManager reads getGameLifecyclePriority only at registration, so the priority
 * must be fixed before registerObserver. init must call success or failed, because
 * LifecycleManager reports the SDK's init only after every observer has answered.
 */
package com.dh.usdk.core.internal.manager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.KeyEvent
import com.dh.ulibrary.common.exception.InitException
import com.dh.usdk.core.internal.interfaces.lifecycle.IActivityLifecycle
import com.dh.usdk.core.internal.interfaces.lifecycle.IAppLifecycle

/**
 * What a module or plugin registers with LifecycleManager; every call does nothing unless
 * overridden, and init succeeds at once.
 */
open class LifecycleObserver : IAppLifecycle, IActivityLifecycle {
    /** Observers with a higher priority are called first. */
    open fun getGameLifecyclePriority(): Int = 0

    /** Must answer once, through success or failed. */
    open fun init(success: () -> Unit, failed: (InitException) -> Unit) {
        // Answers synchronously, so LifecycleManager counts this observer as answered before it
        // calls the next observer's init.
        success()
    }

    open fun updateInitData() {}
    open fun setConfigUrl(urls: Map<String, Any>) {}
    open fun createRole(roleInfo: Map<String, Any>) {}
    open fun enterGame(roleInfo: Map<String, Any>) {}
    open fun levelUp(roleInfo: Map<String, Any>) {}

    override fun attachBaseContext(context: Context) {}
    override fun appOnCreate(application: Application) {}
    override fun onConfigurationChanged(ctx: Context?, newConfig: Configuration?) {}
    override fun onTerminate(context: Context?) {}
    override fun onCreate(activity: Activity) {}
    override fun onDestroy() {}
    override fun onPause() {}
    override fun onStart() {}
    override fun onRestart() {}
    override fun onResume() {}
    override fun onStop() {}
    /**
     * Returning false lets the key go on to the lower-priority observers.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = false
    override fun onNewIntent(intent: Intent?) {}
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {}
    override fun onBackPressed() {}
}
