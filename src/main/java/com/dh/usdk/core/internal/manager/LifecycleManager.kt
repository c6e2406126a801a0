/*
 * Sends SDK and host events to a list of LifecycleObservers ordered by priority. registerObserver
 * puts each new observer before the first one with a lower priority, so observers with equal
 * priority keep their registration order. The list is copy-on-write, so observers can register
 * while events are being sent. Most events go to every observer in turn. onKeyDown stops at the
 * first observer that consumes the key. init gathers the asynchronous answers of all observers
 * into one result, which goes to ListenerNotifier and to the caller's callbacks.
 */
package com.dh.usdk.core.internal.manager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.KeyEvent
import com.dh.ulibrary.common.exception.InitException
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.interfaces.lifecycle.IActivityLifecycle
import com.dh.usdk.core.internal.interfaces.lifecycle.IAppLifecycle
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Hands every SDK and host event to the registered observers, highest priority first.
 */
class LifecycleManager private constructor() : IAppLifecycle, IActivityLifecycle {
    private object Holder {
        val holder = LifecycleManager()
    }

    companion object {
        @JvmField
        val instance = Holder.holder

        @JvmStatic
        fun getInstance(): LifecycleManager = instance
    }

    /**
     * Copy-on-write: each dispatch walks a snapshot of the list, so an observer registered during
     * a dispatch is not called in that dispatch.
     */
    private val observers = CopyOnWriteArrayList<LifecycleObserver>()

    /** An observer registered twice is called once. */
    @Synchronized
    fun registerObserver(observer: LifecycleObserver) {
        if (observers.contains(observer)) return
        // Example: with priorities [5, 3, 0], a new observer of priority 3 gets index 2 (the 0),
        // so it goes after the existing 3. A new observer of priority 9 gets index 0 and goes
        // first.
        val index = observers.indexOfFirst { it.getGameLifecyclePriority() < observer.getGameLifecyclePriority() }
        // With no lower-priority observer, the new one is appended at the end.
        if (index < 0) observers.add(observer) else observers.add(index, observer)
    }

    /**
     * Runs every observer's init; once all have answered, the SDK's init result goes to
     * ListenerNotifier (0, or -1 with the first failure's message) and to success or failed.
     */
    fun init(success: () -> Unit, failed: (InitException) -> Unit) {
        // A snapshot, so observers registered while init runs neither count toward this init nor
        // receive it.
        val current = observers.toList()
        // One more than the observers: the last count falls once every init has been started.
        val waiting = AtomicInteger(current.size + 1)
        // Only the first failure is kept. Later failures still count as answers, but their
        // messages are dropped.
        var failure: InitException? = null
        val answered = {
            if (waiting.decrementAndGet() == 0) {
                val error = failure
                if (error == null) {
                    ListenerNotifier.getInstance().initFinished(0, "")
                    success()
                } else {
                    ListenerNotifier.getInstance().initFinished(-1, error.message.orEmpty())
                    failed(error)
                }
            }
        }
        current.forEach { observer ->
            val once = AtomicBoolean()
            // The AtomicBoolean makes only an observer's first answer count, even if it answers
            // twice or both succeeds and fails. So one observer cannot bring the count to zero
            // early.
            observer.init({ if (once.compareAndSet(false, true)) answered() }, { e ->
                if (once.compareAndSet(false, true)) {
                    if (failure == null) failure = e
                    answered()
                }
            })
        }
        // Takes the extra count. Until this line runs, observers that answer synchronously cannot
        // finish init before every observer has been started. With no observers, this call alone
        // reports success.
        answered()
    }

    fun updateInitData() = observers.forEach { it.updateInitData() }
    fun setConfigUrl(urls: Map<String, Any>) = observers.forEach { it.setConfigUrl(urls) }
    fun createRole(roleInfo: Map<String, Any>) = observers.forEach { it.createRole(roleInfo) }
    fun enterGame(roleInfo: Map<String, Any>) = observers.forEach { it.enterGame(roleInfo) }
    fun levelUp(roleInfo: Map<String, Any>) = observers.forEach { it.levelUp(roleInfo) }

    override fun attachBaseContext(base: Context) = observers.forEach { it.attachBaseContext(base) }
    override fun appOnCreate(application: Application) = observers.forEach { it.appOnCreate(application) }
    override fun onConfigurationChanged(ctx: Context?, newConfig: Configuration?) =
        observers.forEach { it.onConfigurationChanged(ctx, newConfig) }
    override fun onTerminate(context: Context?) = observers.forEach { it.onTerminate(context) }
    override fun onCreate(activity: Activity) = observers.forEach { it.onCreate(activity) }
    override fun onDestroy() = observers.forEach { it.onDestroy() }
    override fun onPause() = observers.forEach { it.onPause() }
    override fun onStart() = observers.forEach { it.onStart() }
    override fun onRestart() = observers.forEach { it.onRestart() }
    override fun onResume() = observers.forEach { it.onResume() }
    override fun onStop() = observers.forEach { it.onStop() }

    /** True once an observer consumed the key; the observers after it do not see it. */
    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean =
        observers.any { it.onKeyDown(keyCode, keyEvent) }

    override fun onNewIntent(intent: Intent?) = observers.forEach { it.onNewIntent(intent) }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        observers.forEach { it.onActivityResult(requestCode, resultCode, data) }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) =
        observers.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    override fun onBackPressed() = observers.forEach { it.onBackPressed() }
}
