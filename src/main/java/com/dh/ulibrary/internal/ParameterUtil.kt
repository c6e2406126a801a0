/*
 * Turns JSON into the SDK's runtime forms: the channel config asset becomes an AssetsData held by
 * ParameterManager, and a flat JSON object string becomes a Bundle. Both methods catch and log
 * parse failures instead of throwing. Callers therefore see an absent config or an empty bundle,
 * never an exception.
 */
package com.dh.ulibrary.internal

import android.content.Context
import android.os.Bundle
import com.dh.ulibrary.internal.data.AssetsData
import com.dh.ulibrary.internal.log.LogUtils
import org.json.JSONObject

object ParameterUtil {
    const val CHANNEL_CONFIG = "dhu_plugin/dhu_channel.json"

    /**
     * Reads the channel config into ParameterManager; a missing or malformed file leaves it null.
     */
    @JvmStatic
    fun loadAssetsData(context: Context) {
        try {
            val json = JSONObject(context.assets.open(CHANNEL_CONFIG).bufferedReader().use { it.readText() })
            // A LinkedHashMap keeps the modules in the order the JSON object yields its keys.
            val modules = LinkedHashMap<String, List<AssetsData.PluginEntity>>()
            val modulesJson = json.optJSONObject("modules") ?: JSONObject()
            for (module in modulesJson.keys()) {
                val plugins = modulesJson.optJSONArray(module)
                // A module whose value is missing or not an array gets an empty plugin list, and
                // the !! below is never reached in that case. Missing plugin fields become empty
                // strings through optString.
                modules[module] = (0 until (plugins?.length() ?: 0)).map {
                    val plugin = plugins!!.getJSONObject(it)
                    AssetsData.PluginEntity(
                        plugin.optString("plugin_name"),
                        plugin.optString("plugin_id"),
                        plugin.optString("plugin_class")
                    )
                }
            }
            // Assigned only after every module has been parsed, so an exception anywhere above
            // leaves the value from before the call in place.
            ParameterManager.getInstance().assetsData =
                AssetsData(json.optString("usdk_id"), json.optString("ch_pack_name"), modules)
        } catch (e: Exception) {
            LogUtils.e("load $CHANNEL_CONFIG error", e)
        }
    }

    /**
     * Numbers become longs or doubles, booleans stay booleans and everything else becomes a
     * string; empty or malformed JSON gives an empty bundle.
     */
    @JvmStatic
    fun jsonToBundle(json: String?): Bundle {
        val bundle = Bundle()
        if (json.isNullOrEmpty()) return bundle
        try {
            val jsonObject = JSONObject(json)
            for (key in jsonObject.keys()) {
                // Example: {"a":1,"b":2.5,"c":true,"d":{"x":1}} gives long a = 1, double b = 2.5,
                // boolean c = true and string d holding the nested object's JSON text. A JSON null
                // becomes the string "null".
                when (val value = jsonObject.get(key)) {
                    is Int, is Long -> bundle.putLong(key, (value as Number).toLong())
                    is Number -> bundle.putDouble(key, value.toDouble())
                    is Boolean -> bundle.putBoolean(key, value)
                    else -> bundle.putString(key, value.toString())
                }
            }
        } catch (e: Exception) {
            LogUtils.e("jsonToBundle error", e)
        }
        return bundle
    }
}
