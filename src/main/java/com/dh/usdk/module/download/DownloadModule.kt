/*
 * Only callFuncWithCallback does any work. The synchronous and internal calls answer "" or
 * nothing, and plugins are never loaded.
 */
package com.dh.usdk.module.download

import com.dh.ulibrary.UsdkInfoManager
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.utils.UsdkClassLoader

/**
 * Description: 下载模块. Download_download with the APK's url downloads it with a progress
 * notification and starts its install; the result goes through ListenerNotifier.
 */
class DownloadModule : BaseModule() {
    private object Holder {
        val holder = DownloadModule()
    }

    companion object {
        @JvmStatic
        val instance = Holder.holder
    }

    override fun loadPlugin(pluginName: String, pluginId: String) {
    }

    override fun callFunc(funcName: String?, params: String?): String {
        return ""
    }

    override fun callFuncWithCallback(funcName: String?, params: String?) {
        // Any other function name gets no answer at all.
        if (funcName == "download") {
            // The params string is the url itself, not JSON. A null one becomes "", which the
            // request builder rejects, so the answer is -1.
            DownloadManager.download(UsdkInfoManager.instance.activity.applicationContext, params.orEmpty()) { code, msg ->
                ListenerNotifier.getInstance().funcFinished(UsdkClassLoader.getFullFuncNameByModuleName(funcName, moduleName), code, msg)
            }
        }
    }

    override fun callInternalFuncName(funcName: String, params: String): String {
        return ""
    }

    override fun callInternalFuncNameWithCallback(funcName: String, params: String, callback: IInternalCallback?) {
    }
}
