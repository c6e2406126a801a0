package com.dh.usdk.core.internal.utils

import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.BaseModule
import java.util.Locale

/**
 * Loads modules and plugins by name: a module "advertising" is
 * com.dh.usdk.module.advertising.AdvertisingModule, a plugin is the class the channel config gives
 * it; both through their static getInstance().
 */
object UsdkClassLoader {
    private const val MODULE_PACKAGE = "com.dh.usdk.module"

    @JvmStatic
    fun invokeModules(moduleName: String): BaseModule? =
        getInstance("$MODULE_PACKAGE.$moduleName.${moduleName.replaceFirstChar { it.titlecase(Locale.ROOT) }}Module") as BaseModule?

    @JvmStatic
    fun invokePlugin(pluginName: String): Any? {
        val plugin = ParameterManager.getInstance().assetsData?.modules?.values?.flatten()
            ?.firstOrNull { it.pluginName == pluginName }
        if (plugin == null) {
            LogUtils.e("plugin $pluginName is not in the channel config")
            return null
        }
        return getInstance(plugin.pluginClass)
    }

    @JvmStatic
    fun getFullFuncNameByModuleName(funcName: String, moduleName: String): String = "${moduleName}_$funcName"

    /** Calls obj.funcName(HashMap) and gives its result, or null when there is no such method. */
    @JvmStatic
    fun invokeFuncByObj(obj: Any, funcName: String, params: Map<String, Any?>): Any? =
        try {
            obj.javaClass.getMethod(funcName, HashMap::class.java).invoke(obj, HashMap(params))
        } catch (e: Exception) {
            LogUtils.e("invoke ${obj.javaClass.name}.$funcName error", e)
            null
        }

    private fun getInstance(className: String): Any? =
        try {
            Class.forName(className).getMethod("getInstance").invoke(null)
        } catch (e: Exception) {
            LogUtils.e("load $className error", e)
            null
        }
}
