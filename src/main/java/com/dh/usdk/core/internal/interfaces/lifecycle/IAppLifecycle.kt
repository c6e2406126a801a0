/*
 * Application callbacks that DhUApplication forwards into the SDK; LifecycleManager passes each
 * one to its observers.
 */
package com.dh.usdk.core.internal.interfaces.lifecycle

import android.app.Application
import android.content.Context
import android.content.res.Configuration

interface IAppLifecycle {
    fun attachBaseContext(base: Context)
    fun appOnCreate(application: Application)
    fun onConfigurationChanged(ctx: Context?, newConfig: Configuration?)
    fun onTerminate(context: Context?)
}
