/*
 * Activity callbacks that the SDK relays, matching Android's Activity methods. LifecycleManager
 * implements them by passing each one to its observers, and onKeyDown answers whether the key was
 * consumed.
 */
package com.dh.usdk.core.internal.interfaces.lifecycle

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent

interface IActivityLifecycle {
    fun onCreate(activity: Activity)
    fun onDestroy()
    fun onPause()
    fun onStart()
    fun onRestart()
    fun onResume()
    fun onStop()
    fun onKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean
    fun onNewIntent(intent: Intent?)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?)
    fun onBackPressed()
}
