/*
 * Loads a push plugin and forwards calls to it as the shared singleton module. loadPlugin must run
 * first, because until a plugin is stored every call either returns null or does nothing. Call
 * parameters arrive as a JSON string and reach the plugin as a map through
 * UsdkClassLoader.invokeFuncByObj.
 */
package com.dh.usdk.module.push

import com.dh.ulibrary.common.utils.json2MapSafety
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.utils.UsdkClassLoader
import com.dh.usdk.module.push.internal.interfaces.module.IPushTemplate

/**
 * Description: 推送模块
 */
class PushModule : BaseModule() {
    companion object {
        @JvmStatic
        val instance = Holder.holder
    }

    /**
     * Kotlin initialises this object on first access, which gives one lazily created PushModule
     * for the companion's instance.
     */
    object Holder {
        val holder = PushModule()
    }

    var plugin: IPushTemplate? = null

    override fun loadPlugin(pluginName: String, pluginId: String) {
        // The plugin is stored and named only when invokePlugin yields a non-null IPushTemplate,
        // so a failed load keeps any earlier plugin.
        val pluginIns = UsdkClassLoader.invokePlugin(pluginName) as IPushTemplate?
        if (pluginIns != null) {
            pluginIns.setPluginName(pluginName)
            plugin = pluginIns
        }
    }

    /**
     * getRegistration is the only call whose plugin result is returned; it gives null when no
     * plugin is loaded.
     */
    override fun callFunc(funcName: String?, params: String?): String? {
        if (funcName == "getRegistration") {
            return plugin?.getRegistration()
        }

        if (plugin != null && funcName != null) {
            var map: Map<String, Any?>? = params?.json2MapSafety()
            // If params is null the map is null, so the plugin receives {params=null}. The raw
            // string is also passed under "params" when parsing gives an empty map.
            if (map == null || map.isEmpty()) {
                map = hashMapOf(
                    "params" to params
                )
            }
            UsdkClassLoader.invokeFuncByObj(plugin!!, funcName, map)
        }
        // Forwarded calls always return an empty string.
        return ""
    }

    override fun callFuncWithCallback(funcName: String?, params: String?) {
        callFunc(funcName, params)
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
}
