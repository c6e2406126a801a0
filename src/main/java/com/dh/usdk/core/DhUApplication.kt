/*
 * Forwards the Application's lifecycle to DhUSdk. The SDK's hooks run after the framework's own
 * work in attachBaseContext, onCreate and onConfigurationChanged. In onTerminate they run before
 * super.onTerminate, so the SDK shuts down first.
 */
package com.dh.usdk.core

import android.app.Application
import android.content.Context
import android.content.res.Configuration

/**
 * The game's Application: starts the SDK, which loads the modules of the channel config.
 */
open class DhUApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        DhUSdk.getInstance().attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        DhUSdk.getInstance().appOnCreate(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        DhUSdk.getInstance().onConfigurationChanged(this, newConfig)
    }

    override fun onTerminate() {
        DhUSdk.getInstance().onTerminate(this)
        super.onTerminate()
    }
}
