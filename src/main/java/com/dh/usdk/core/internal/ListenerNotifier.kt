/*
 * A single instance holding the host's three callbacks: observer events, the init result and
 * function results. Each setter replaces the callback set before it. Each notify method calls the
 * current callback directly on the caller's thread, or does nothing when none is set.
 */
package com.dh.usdk.core.internal

/**
 * Hands the SDK's results to the host: function results, the init result and observer events.
 * A result with no callback set is dropped.
 */
class ListenerNotifier private constructor() {
    private object Holder {
        val holder = ListenerNotifier()
    }

    companion object {
        @JvmStatic
        fun getInstance(): ListenerNotifier = Holder.holder
    }

    private var observerCallback: ((String, Int, String) -> Unit)? = null
    private var initCallback: ((Int, String) -> Unit)? = null
    private var funcCallback: ((String, Int, String) -> Unit)? = null

    fun setObserverCallback(callback: (unityFuncName: String, code: Int, msg: String) -> Unit) {
        observerCallback = callback
    }

    fun setInitCallback(callback: (code: Int, msg: String) -> Unit) {
        initCallback = callback
    }

    fun setFuncCallback(callback: (funcName: String, code: Int, params: String) -> Unit) {
        funcCallback = callback
    }

    fun funcFinished(funcName: String, code: Int, msg: String) {
        funcCallback?.invoke(funcName, code, msg)
    }

    /**
     * Called by LifecycleManager.init once every observer has answered.
     */
    fun initFinished(code: Int, msg: String) {
        initCallback?.invoke(code, msg)
    }

    fun notifyObserver(unityFuncName: String, code: Int, msg: String) {
        observerCallback?.invoke(unityFuncName, code, msg)
    }
}
