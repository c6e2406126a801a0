/*
 * Offers an in-app review prompt through the Play Core ReviewManager as a singleton module. The
 * manager is created only when the lifecycle observer, registered in the constructor, receives
 * init, so until then "evaluateApp" calls do nothing. A call requests review info and, if the
 * request succeeds with a result, launches the review flow on the current activity. Failures are
 * only logged, and every other entry point returns an empty string or does nothing.
 */
package com.dh.usdk.module.evaluate

import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.exception.InitException
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.manager.LifecycleObserver
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

class EvaluateModule: BaseModule() {

    /**
     * One instance is built through the holder's static initialization and exposed as instance.
     */
    private object Holder {
        val holder = EvaluateModule()
    }

    companion object {
        @JvmStatic
        val instance = Holder.holder
    }

    private var manager: ReviewManager? = null
    private val lifecycleObserver: LifecycleObserver = Lifecycle()
    private inner class Lifecycle: LifecycleObserver() {

        override fun init(success: () -> Unit, failed: (InitException) -> Unit) {
            super.init(success, failed)

            // The null check keeps the first manager if init is delivered more than once.
            if (manager == null) {
                manager = ReviewManagerFactory.create(UsdkInfoManager.instance.activity.applicationContext)
            }
        }
    }

    init {
        LifecycleManager.instance.registerObserver(lifecycleObserver)
    }

    override fun callFunc(funcName: String?, params: String?): String {
        return ""
    }

    override fun callFuncWithCallback(funcName: String?, params: String?) {
        if (funcName == "evaluateApp" && manager != null) {
            val requestFlow = manager!!.requestReviewFlow()
            requestFlow.addOnCompleteListener {
                if (it.isSuccessful) {
                    val reviewInfo = it.result
                    if (reviewInfo != null) {
                        // Both the request and the launch run asynchronously, so the prompt
                        // appears after callFuncWithCallback has returned.
                        val launchFlow = manager!!.launchReviewFlow(UsdkInfoManager.instance.activity, reviewInfo)
                        launchFlow.addOnCompleteListener { task ->
                            LogUtils.d("launchTask $task")
                        }
                    }
                } else {
                    LogUtils.e("evaluate app error", it.exception)
                }

            }
        }
    }

    override fun callInternalFuncName(funcName: String, params: String): String {
        return ""
    }

    override fun callInternalFuncNameWithCallback(
        funcName: String,
        params: String,
        callback: IInternalCallback?
    ) {
    }

    override fun loadPlugin(pluginName: String, pluginId: String) {

    }
}
