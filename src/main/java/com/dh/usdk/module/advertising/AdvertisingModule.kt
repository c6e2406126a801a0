/*
 * Routes advertising calls to ad plugins that are loaded by name and kept in a map on one shared
 * module instance. loadPlugin must run first: it asks UsdkClassLoader for the plugin object, tags
 * it with its name and stores it. callFunc handles checkAd, and callFuncWithCallback handles
 * addAd, showAd, hideAd and deleteAd. Each picks the plugin named by plugin_name in the JSON
 * params, or the first plugin loaded when none is named.
 */
package com.dh.usdk.module.advertising

import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.utils.UsdkClassLoader
import com.dh.usdk.module.advertising.interfaces.IAdvertisingTemplate
import org.json.JSONObject

class AdvertisingModule : BaseModule() {
    @Volatile
    private var isInit = false

    /**
     * Keyed by plugin name. mutableMapOf keeps insertion order, so firstOrNull below yields the
     * earliest loaded plugin. Loading the same name again replaces that entry but keeps its
     * position.
     */
    private val adPlugins = mutableMapOf<String, IAdvertisingTemplate>()

    override fun loadPlugin(pluginName: String, pluginId: String) {
        // A null result skips the plugin without notice. A non-null object must implement
        // IAdvertisingTemplate, or the cast below throws.
        val pluginObject = UsdkClassLoader.invokePlugin(pluginName)
        if (pluginObject != null) {
            (pluginObject as IAdvertisingTemplate).setPluginName(pluginName)
            adPlugins[pluginName] = pluginObject
        }
    }

    override fun callFunc(funcName: String?, params: String?): String {
        when (funcName) {
            "checkAd" -> {
                // Null or empty params fall back to the first loaded plugin; with no plugins
                // loaded nothing happens.
                if (params.isNullOrEmpty()) {
                    adPlugins.entries.firstOrNull()?.value?.checkAd("")
                } else {
                    // JSON parse errors are caught and printed here. A plugin_name with no
                    // matching plugin is ignored.
                    try {
                        val p = JSONObject(params)
                        val pluginName = p.optString("plugin_name")
                        if (pluginName != "") {
                            adPlugins[pluginName]?.checkAd("")
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
        return ""
    }

    override fun callFuncWithCallback(funcName: String?, params: String?) {
        // Parsing here is not wrapped as in callFunc, so a malformed params string throws out of
        // this method. Null params make the whole call do nothing.
        val parameter = if (params != null) JSONObject(params) else null
        if (parameter != null && params != null) {
            // optString yields an empty string when plugin_name is missing, which selects the
            // first loaded plugin in every branch below. The full params string is forwarded
            // unchanged; for example {"plugin_name":"x"} with no plugin x loaded does nothing.
            val pluginName = parameter.optString("plugin_name")
            when (funcName) {
                "addAd" -> {
                    if (pluginName != "") {
                        adPlugins[pluginName]?.addAd(params)
                    } else {
                        adPlugins.entries.firstOrNull()?.value?.addAd(params)
                    }
                }
                "showAd" -> {
                    if (pluginName != "") {
                        adPlugins[pluginName]?.showAd(params)
                    } else {
                        adPlugins.entries.firstOrNull()?.value?.showAd(params)
                    }
                }
                "hideAd" -> {
                    if (pluginName != "") {
                        adPlugins[pluginName]?.hideAd(params)
                    } else {
                        adPlugins.entries.firstOrNull()?.value?.hideAd(params)
                    }
                }
                "deleteAd" -> {
                    if (pluginName != "") {
                        adPlugins[pluginName]?.deleteAd(params)
                    } else {
                        adPlugins.entries.firstOrNull()?.value?.deleteAd(params)
                    }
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

    /**
     * The holder object is initialised on first access, so instance lazily creates one
     * AdvertisingModule that is shared together with its plugin map.
     */
    private object Holder {
        val holder = AdvertisingModule()
    }

    companion object {
        @JvmStatic
        val instance = Holder.holder
    }
}
