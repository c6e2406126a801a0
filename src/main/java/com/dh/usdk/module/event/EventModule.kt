package com.dh.usdk.module.event

import com.dh.ulibrary.common.utils.json2MapSafety
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.utils.UsdkClassLoader
import com.dh.usdk.module.event.internal.interfaces.module.IEventTemplate
import org.json.JSONObject

/**
 * Hands the game's and the other modules' events to the event plugins of the channel config.
 */
class EventModule : BaseModule() {
    private object Holder {
        val holder = EventModule()
    }

    companion object {
        @JvmStatic
        val instance = Holder.holder
    }

    /** In the order of the channel config. */
    private val plugins = LinkedHashMap<String, IEventTemplate>()

    override fun loadPlugin(pluginName: String, pluginId: String) {
        (UsdkClassLoader.invokePlugin(pluginName) as IEventTemplate?)?.let {
            it.setPluginName(pluginName)
            plugins[pluginName] = it
        }
    }

    override fun callFunc(funcName: String?, params: String?): String {
        dispatch(funcName, params)
        return ""
    }

    override fun callFuncWithCallback(funcName: String?, params: String?) = dispatch(funcName, params)

    override fun callInternalFuncName(funcName: String, params: String): String = callFunc(funcName, params)

    override fun callInternalFuncNameWithCallback(funcName: String, params: String, callback: IInternalCallback?) =
        dispatch(funcName, params)

    /**
     * eventDataUpLoad takes {"type", "event_key", "event_value", "plugins"}: the plugins named in
     * "plugins", or all when it is missing, get the event. Any other name reaches each plugin's
     * method of that name with the params map ("params" holds params that are not a JSON object).
     */
    private fun dispatch(funcName: String?, params: String?) {
        if (funcName == null) return
        if (funcName == "eventDataUpLoad") {
            try {
                val json = JSONObject(params.orEmpty())
                val names = json.optJSONArray("plugins")?.let { array -> (0 until array.length()).map { array.optString(it) } }
                plugins.filterKeys { names == null || it in names }.values.forEach {
                    it.eventDataUpLoad(json.optInt("type"), json.optString("event_key"), json.optString("event_value"))
                }
            } catch (e: Exception) {
                LogUtils.e("eventDataUpLoad params error: $params", e)
            }
            return
        }
        val map = params?.json2MapSafety().takeUnless { it.isNullOrEmpty() } ?: hashMapOf("params" to params)
        plugins.values.forEach { UsdkClassLoader.invokeFuncByObj(it, funcName, map) }
    }
}
