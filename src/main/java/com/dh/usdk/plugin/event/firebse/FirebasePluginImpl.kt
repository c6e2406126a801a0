/*
 * Forwards the SDK's event reports to Firebase Analytics. A single shared instance registers with
 * LifecycleManager when it is built. init gets the FirebaseAnalytics instance for the current game
 * activity and enables collection. Events go through a nullable reference, so nothing reaches
 * Firebase before init. eventDataUpLoad parses the event info only for types 201 or 204 with a
 * non-empty key, logs it with the "params" JSON turned into a Bundle, then resets the parsed
 * fields. setPluginName must run before eventDataUpLoad, whose first sendLog call throws while the
 * name is unset.
 */
package com.dh.usdk.plugin.event.firebse

import android.app.Activity
import android.os.Bundle
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.exception.InitException
import com.dh.ulibrary.internal.ParameterUtil
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.manager.LifecycleObserver
import com.dh.usdk.module.event.internal.interfaces.module.IEventTemplate
import com.dh.usdk.module.event.internal.utils.ULogUtils
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONException
import org.json.JSONObject

class FirebasePluginImpl : LifecycleObserver(), IEventTemplate {

    private var mAmount = 0.0
    private var mPrice = 0.0
    private var pluginName: String? = null
    private var mCurrency = ""
    /**
     * Raw JSON text from the "params" key of the current event info; it is reset to empty after
     * every upload.
     */
    private var params = ""

    /**
     * Stays null until init runs.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    init {
        LifecycleManager.getInstance().registerObserver(this)
    }


    override fun getPluginVersion(): String {
        return "1.3.0"
    }

    override fun getChannelVersion(): String {
        return "18.0.2"
    }

    /**
     * Private holder, so instance is the only way to reach the lazily created object from outside.
     */
    private object Holder {
        val holder = FirebasePluginImpl()
    }

    companion object {
        @JvmStatic
        val instance: FirebasePluginImpl = Holder.holder
    }

    fun getPluginName(): String {
        // Throws until setPluginName has been called.
        return pluginName ?: throw UninitializedPropertyAccessException("lateinit property pluginName has not been initialized")
    }


    override fun init(success: () -> Unit, failed: (InitException) -> Unit) {
        // getActivity throws NullPointerException if no game activity is available, so init cannot
        // succeed before one is set.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        mFirebaseAnalytics?.setAnalyticsCollectionEnabled(true);

        super.init(success, failed)
    }

    override fun eventDataUpLoad(eventType: Int, key: String?, eventInfo: String?) {

        LogUtils.d("UDataAdapter eventDataUpLoad:$eventType");
        LogUtils.d("UDataAdapter eventDataUpLoad: key=$key eventInfo=$eventInfo")

        ULogUtils.sendLog(getPluginName(), this, "UDataAdapter eventDataUpLoad: funType is $eventType , key is $key , eventInfo is $eventInfo")

        // Unlike the AppsFlyer path, parsing happens only for accepted events. Example: 204 with
        // key "level_up" and eventInfo {"params":"{\"lv\":5}"} passes {"lv":5} to jsonToBundle. A
        // null key or type 202 only resets the fields.
        if (eventType == 201 || eventType == 204) {
            if (key != null && key.isNotEmpty()) {
                parsingEventData(eventInfo);
                event(key, ParameterUtil.jsonToBundle(params));
            }
        }
        clearEventData();
    }

    private fun clearEventData() {
        params = "";
        mAmount = 0.0;
        mPrice = 0.0;
        mCurrency = "";
    }

    private fun getActivity(): Activity {
        return UsdkInfoManager.getInstance().gameActivity?.get()!!
    }

    override fun setPluginName(pluginName: String) {
        this.pluginName = pluginName
    }


    private fun event(eventName: String, value: Bundle) {
        LogUtils.i("firebase:event eventName:$eventName");

        ULogUtils.sendLog(getPluginName(), this, "firebase event name is $eventName")

        // If init has not run, the safe call skips logging and the event is lost without any
        // error.
        mFirebaseAnalytics?.logEvent(eventName, value);
    }

    /**
     * price is divided by 100, so "250" becomes 2.5. Unparseable numbers and invalid JSON leave
     * the fields unchanged instead of failing the upload.
     */
    private fun parsingEventData(eventInfo: String?) {

        if (eventInfo == null || eventInfo.isEmpty()) {
            return;
        }
        try {
            val j = JSONObject(eventInfo);

            if (j.has("amount")) {
                try {
                    mAmount = j.getString("amount").toDouble();
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }

            }

            if (j.has("price")) {
                try {
                    mPrice = j.getString("price").toDouble() / 100;
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }

            if (j.has("currency")) {
                mCurrency = j.getString("currency");
            }

            if (j.has("params")) {
                params = j.getString("params");
            }

        } catch (e: JSONException) {
            e.printStackTrace();
        }
    }
}
