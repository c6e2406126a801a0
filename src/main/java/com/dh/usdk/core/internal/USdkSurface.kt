/*
 * Routes string-named calls from the host to loaded modules and forwards app and activity
 * lifecycle events to LifecycleManager. attachBaseContext reads the channel config from assets,
 * builds each listed module through UsdkClassLoader, registers it in mModules by name and loads
 * its plugins. callFunc and callFuncWithCallback later split a name such as "module_func" to pick
 * a module and pass it the converted remainder. init, updateInitData, createRoleInfo and
 * createConfigUrls merge JSON strings into shared maps held by UsdkInfoManager. attachBaseContext
 * must run before any call; otherwise mModules is empty and every call is reported as unsupported.
 */
package com.dh.usdk.core.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.text.TextUtils
import android.view.KeyEvent
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.CommonUtil
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.ulibrary.common.utils.lineToHump
import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.internal.ParameterUtil
import com.dh.ulibrary.internal.data.AssetsData
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.interfaces.lifecycle.IActivityLifecycle
import com.dh.usdk.core.internal.interfaces.lifecycle.IAppLifecycle
import com.dh.usdk.core.internal.interfaces.module.IBaseFunc
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.utils.UsdkClassLoader
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class USdkSurface : IAppLifecycle, IActivityLifecycle, IBaseFunc {
    /**
     * Filled only by loadModuleFromConfig. Insertion order is kept, so a broadcast in
     * callInternalFuncNameWithCallback reaches modules in the order the config listed them.
     */
    private val mModules = LinkedHashMap<String, BaseModule>()


    companion object {
        const val USDK_SYSTEM = "usdk_System"
        const val MODULE_NAME = "module_name"
        const val FUNC_NAME = "func_name"
        const val FUNC_NAME_SEPARATOR = "_"
        // instance and getInstance() both return the single object created in Holder.
        @JvmField
        val instance = Holder.mInstance
        @JvmStatic fun getInstance() = instance
    }

    private object Holder {
        val mInstance = USdkSurface()
    }

    /**
     * Returns the live map behind a read-only type, so callers see modules registered later.
     */
    fun getModules(): Map<String, BaseModule> = mModules

    fun init(paramsStr: String) {
        // The shared config map is changed in place, and keys from paramsStr overwrite earlier
        // values. If the JSON constructor throws, no key is added and init still goes on with the
        // language and lifecycle steps.
        val config: MutableMap<String, Any?> = UsdkInfoManager.instance.initConfigs
        try {
            val json = JSONObject(paramsStr)
            for (key in json.keys()) {
                config[key] = json.get(key)
            }
        } catch (e: JSONException) {
            LogUtils.e("init json error", e)
        }
        // Uses the "language" key if present, otherwise the device language; with no key on an
        // English-locale device this passes "en".
        LanguageManager.getInstance().update(config["language"]?.toString() ?: Locale.getDefault().language)

        // Both callbacks given to LifecycleManager are empty lambdas.
        LifecycleManager.instance
            .init({}, {})
    }

    fun updateInitData(paramsStr: String) {
        // Catches every Exception, so a failure in LifecycleManager.updateInitData is logged and
        // not thrown. With bad JSON, updateInitData is never reached.
        try {
            val json = JSONObject(paramsStr)
            for (key in json.keys()) {
                val obj = json.opt(key)
                if (obj != null) {
                    val config: MutableMap<String, Any?> = UsdkInfoManager.instance.initConfigs
                    config[key] = obj
                }
            }
            LifecycleManager.instance
                .updateInitData()
        } catch (e: Exception) {
            LogUtils.e("updateInitData error", e)
        }
    }

    /**
     * Chooses which module method callFuncInternal invokes.
     */
    enum class CallFuncType {
        CALL_FUNC,
        CALL_FUNC_WITH_CALLBACK
    }

    override fun callFunc(funcName: String?, params: String?): String? {
        return callFuncInternal(funcName, params, CallFuncType.CALL_FUNC)
    }

    override fun callFuncWithCallback(
        funcName: String?,
        params: String?
    ) {
        callFuncInternal(funcName, params, CallFuncType.CALL_FUNC_WITH_CALLBACK)
    }

    /**
     * Returns "" for a null, malformed or unknown name and for the callback variant. For CALL_FUNC
     * it returns whatever the module returns, which may be null. For example, "pay_get_item"
     * targets module "pay" with "get_item" after lineToHump.
     */
    private fun callFuncInternal(
        funcName: String?,
        params: String?,
        callFuncType: CallFuncType
    ): String? {
        var resultStr: String? = ""
        if (funcName != null) {
            val map = getModuleAndFuncName(funcName)
            val moduleName = map[MODULE_NAME]
            val inFuncName = map[FUNC_NAME]
            // getModuleAndFuncName returns an empty map for any invalid name, so both lookups are
            // null together.
            if (moduleName == null || inFuncName == null) {
                LogUtils.e("funcName $funcName error")
                return ""
            } else {
                if (mModules.containsKey(moduleName)) {
                    when (callFuncType) {
                        CallFuncType.CALL_FUNC -> {
                            resultStr = mModules[moduleName]?.callFunc(inFuncName, params)
                        }
                        CallFuncType.CALL_FUNC_WITH_CALLBACK -> {
                            mModules[moduleName]?.callFuncWithCallback(inFuncName, params)
                        }
                    }
                } else {
                    // Only an unknown module notifies listeners, with code -100 and the full
                    // caller-facing name. A malformed name is only logged.
                    ListenerNotifier.getInstance()
                        .funcFinished(funcName, -100, "func $funcName does not support")
                    LogUtils.w("do not contain module $moduleName")
                    return ""
                }
            }
        }
        return resultStr
    }


    // Splits "module_func_name" into the module name and the camel-case function name
    private fun getModuleAndFuncName(funcName: String): Map<String, String> {
        val moduleAndFuncName: MutableMap<String, String> = LinkedHashMap()
        if (funcName.contains(FUNC_NAME_SEPARATOR)) {
            // A leading or trailing separator would leave an empty module or function name, as in
            // "_pay" or "pay_".
            if (funcName.startsWith(FUNC_NAME_SEPARATOR) || funcName.endsWith(
                    FUNC_NAME_SEPARATOR
                )
            ) {
                LogUtils.e("funcName $funcName can not start with _ or end with _")
            } else {
                // The limit of 2 splits only at the first underscore, so "a_b_c" gives module "a"
                // and function part "b_c". Module names therefore cannot contain "_".
                val array = funcName.split(FUNC_NAME_SEPARATOR, limit = 2)
                moduleAndFuncName[MODULE_NAME] = array[0]
                moduleAndFuncName[FUNC_NAME] = array[1].lineToHump()
            }
        } else {
            LogUtils.e("funcName $funcName does not contain $FUNC_NAME_SEPARATOR")
        }

        return moduleAndFuncName
    }

    private fun loadModuleFromConfig(context: Context) {

        ParameterUtil.loadAssetsData(context)
        val data = ParameterManager.getInstance().getAssetsData()
        // With no asset data, a high-priority event is sent and no module is loaded.
        if (data == null) {
            LogUtils.e("do not find dhu_plugin${File.separator}dhu_channel.json")
            ULogClient.sendHighEvent(USDK_SYSTEM, "loadModuleFromConfig", "load failed")
            return
        }
        // An empty channel package name also stops loading before any module is created.
        if (CommonUtil.isNullOrEmpty(ParameterManager.getInstance().getAssetsData().getChPackName())) {
            LogUtils.e("do not fin ch_pack_name in dhu_plugin${File.separator}dhu_channel.json")
            return
        }
        val modules = data.modules

        // A module not yet in the map is loaded under its key in lowercase-first form ("Pay"
        // becomes "pay") but stored under the original key, which is the name callers must use. If
        // invokeModules returns null, nothing is registered and the plugins of that module are
        // skipped because curModule is null.
        modules?.forEach { (module, plugins) ->
            var curModule = if (!mModules.contains(module)) {
                UsdkClassLoader.invokeModules(module.decapitalize(Locale.ROOT))?.run {
                    mModules[module] = this
                    this.setModuleName(module)
                    this
                }
            } else {
                // An already registered module is reused, and the plugins listed here are still
                // loaded onto it.
                mModules[module]
            }
            plugins?.forEach {
                curModule?.loadPlugin(it.pluginName, pluginId = it.pluginId)
            }
        }
    }


    /*=== lifecycle  ====*/

    override fun attachBaseContext(base: Context) {
        // Logging is set up first so that module loading can log. Modules are loaded before
        // LifecycleManager receives the context.
        LogUtils.init(base)
        loadModuleFromConfig(base)
        LifecycleManager.instance.attachBaseContext(base)
    }

    override fun appOnCreate(application: Application) {
        LifecycleManager.instance.appOnCreate(application)
    }

    override fun onConfigurationChanged(ctx: Context?, newConfig: Configuration?) {
        LifecycleManager.instance.onConfigurationChanged(ctx, newConfig)
    }

    override fun onTerminate(context: Context?) {
        LifecycleManager.instance.onTerminate(context)
    }

    override fun onCreate(activity: Activity) {
        // A weak reference lets the activity be collected after it is destroyed. It is stored
        // before forwarding so that lifecycle handlers can read it.
        UsdkInfoManager.instance.gameActivity = WeakReference(activity)
        LifecycleManager.instance.onCreate(activity)
    }

    override fun onDestroy() {
        LifecycleManager.instance.onDestroy()
    }

    override fun onPause() {
        LifecycleManager.instance.onPause()
    }

    override fun onStart() {
        LifecycleManager.instance.onStart()
    }

    override fun onRestart() {
        LifecycleManager.instance.onRestart()
    }

    override fun onResume() {
        LifecycleManager.instance.onResume()
    }

    override fun onStop() {
        LifecycleManager.instance.onStop()
    }

    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        return LifecycleManager.instance.onKeyDown(keyCode, keyEvent)
    }

    override fun onNewIntent(intent: Intent?) {
        LifecycleManager.instance.onNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LifecycleManager.instance.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {
        LifecycleManager.instance.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        LifecycleManager.instance.onBackPressed()
    }

    fun setConfigUrl(urlInfo: String) {
        // The URL JSON is merged into the shared URL config first, then a copy is handed over.
        LifecycleManager.instance.setConfigUrl(createConfigUrls(urlInfo))
    }

    fun createRole(roleStr: String) {
        LifecycleManager.instance.createRole(createRoleInfo(roleStr))
    }

    fun enterGame(roleStr: String) {
        LifecycleManager.instance.enterGame(createRoleInfo(roleStr))
    }

    fun levelUp(roleStr: String) {
        LifecycleManager.instance.levelUp(createRoleInfo(roleStr))
    }

    /**
     * Merges into the shared roleInfo, so fields from earlier calls persist: createRole with
     * {"id":1,"level":1} followed by levelUp with {"level":2} passes id 1 and level 2. Returns a
     * HashMap copy as a snapshot. On bad JSON, the previous values are returned unchanged.
     */
    private fun createRoleInfo(roleStr: String): Map<String, Any> {
        val roleInfo = UsdkInfoManager.instance.roleInfo
        try {
            val json = JSONObject(roleStr)
            for (key: String in json.keys()) {
                val obj = json.opt(key)
                if (obj != null) {
                    roleInfo[key] = obj
                }
            }
        } catch (e: JSONException) {
            LogUtils.e("role info error", e)
        }
        return HashMap<String, Any>(roleInfo as Map<String, Any>)
    }


    /**
     * Same merge-and-copy pattern as createRoleInfo, applied to UsdkInfoManager's urlConfigs.
     */
    private fun createConfigUrls(urlInfo: String): Map<String, Any> {
        val urlConfigs = UsdkInfoManager.instance.urlConfigs
        try {
            val json = JSONObject(urlInfo)
            for (key: String in json.keys()) {
                val obj = json.opt(key)
                if (obj != null) {
                    urlConfigs[key] = obj
                }
            }
        } catch (e: JSONException) {
            LogUtils.e("role info error", e)
        }
        return HashMap<String, Any>(urlConfigs as Map<String, Any>)
    }

    /**
     * @param funcName 只是模块内的方法
     */
    fun callInternalFuncName(moduleName: String, funcName: String, params: String):String? {
       // Returns null for an unregistered module, and unlike callFunc no listener is notified.
       return mModules[moduleName]?.callInternalFuncName(funcName, params)
    }

    /**
     * @param funcName 只是模块内的方法
     */
    fun callInternalFuncNameWithCallback(moduleName: String = "", funcName: String, params: String = "", callback: IInternalCallback?) {
       // An empty moduleName sends the call to every registered module. A non-empty name that is
       // not registered does nothing.
       if (TextUtils.isEmpty(moduleName)) {
           mModules.forEach {
               it.value.callInternalFuncNameWithCallback(funcName, params, callback)
           }
       } else {
           mModules[moduleName]?.callInternalFuncNameWithCallback(funcName, params, callback)
       }
    }
}
