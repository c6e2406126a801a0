/*
 * Forwards the SDK's event reports to the AppsFlyer library. A single shared instance registers
 * itself with LifecycleManager when it is built. init reads the key from activity metadata, sets
 * GDPR consent, starts the AppsFlyer client, and stores the device UID in ParameterManager before
 * calling the superclass init. eventDataUpLoad parses the JSON event info into fields, logs an
 * AppsFlyer event only for types 201 or 204 with a non-empty key, then resets those fields, so
 * they hold state only within one call. setPluginName must run first, because every sendLog call
 * goes through getPluginName, which throws while the name is null.
 */
package com.dh.usdk.plugin.event.appsflyer

import android.app.Activity
import com.appsflyer.AppsFlyerConsent
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.exception.InitException
import com.dh.ulibrary.common.utils.MetaDataUtils
import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.manager.LifecycleObserver
import com.dh.usdk.module.event.internal.interfaces.module.IEventTemplate
import com.dh.usdk.module.event.internal.utils.ULogUtils
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class AppsflyerPluginImpl : LifecycleObserver(), IEventTemplate {


    private var mAmount = 0.0
    private var mPrice = 0.0
    private var pluginName: String? = null
    private var mCurrency = ""
    /**
     * Raw JSON text taken from the "params" key of the last event info; an empty string turns into
     * an empty event map.
     */
    private var params = ""


    /**
     * Registration happens in the constructor, so each instance built, including Holder.holder,
     * becomes a lifecycle observer.
     */
    init {
        LifecycleManager.getInstance().registerObserver(this)
    }


    override fun getPluginVersion(): String {
        return "1.3.1"
    }

    override fun getChannelVersion(): String {
        return "6.2.3"
    }

    /**
     * instance resolves to Holder.holder, which is created when Holder is first loaded.
     */
    object Holder {
        val holder = AppsflyerPluginImpl()
    }

    companion object {
        @JvmStatic
        val instance: AppsflyerPluginImpl = Holder.holder
    }

    /**
     * Throws until setPluginName has been called.
     */
    fun getPluginName(): String {
        return pluginName ?: throw UninitializedPropertyAccessException("lateinit property pluginName has not been initialized")
    }


    /**
     * Consent is set before init and start, and the UID is read only after start. The listener
     * callbacks only write to the debug log.
     */
    override fun init(success: () -> Unit, failed: (InitException) -> Unit) {
        val key = MetaDataUtils.getValue(UsdkInfoManager.getInstance().activity, "appflyer_key");
        LogUtils.d("appflyer_key $key");

        val conversionListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
                for (attrName in conversionData.keys)
                    LogUtils.d("LOG_TAG", "attribute: $attrName = " + conversionData[attrName])
            }

            override fun onConversionDataFail(errorMessage: String) {
                LogUtils.d("LOG_TAG", "error getting conversion data: $errorMessage")
            }

            override fun onAppOpenAttribution(attributionData: Map<String, String>) {
                for (attrName in attributionData.keys)
                    LogUtils.d("LOG_TAG", "attribute: $attrName = " + attributionData[attrName])
            }

            override fun onAttributionFailure(errorMessage: String) {
                LogUtils.d("LOG_TAG", "error onAttributionFailure : $errorMessage")
            }
        }

        val activity = UsdkInfoManager.getInstance().activity
        // Marks the user as subject to GDPR, consenting to data usage but not to ad
        // personalization.
        val myConsent = AppsFlyerConsent.forGDPRUser(true, false)
        AppsFlyerLib.getInstance().setConsentData(myConsent)
        AppsFlyerLib.getInstance().init(key, conversionListener, activity)
        AppsFlyerLib.getInstance().start(activity);
        AppsFlyerLib.getInstance().setDebugLog(LogUtils.isDebug())

        sendLog("init appflyer isDebug is ${LogUtils.isDebug()}")
        setAppflyerID(activity)

        super.init(success, failed)
    }

    private fun setAppflyerID(activity: Activity?) {

        // activity!! throws NullPointerException if UsdkInfoManager has no activity yet.
        val appFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(activity!!)

        sendLog("appFlyerId :${appFlyerId}")

        ParameterManager.putData("appflyer_id", appFlyerId)
    }


    /**
     * The OAID must be a String under the "params" key; a missing key or any other type is ignored
     * without a log line.
     */
    fun setOaid(params: HashMap<String, Any>) {
        val value = params["params"];
        if (value is String) {
            val msg = "appsflyer set oaid $value";
            LogUtils.d(msg);
            sendLog(msg);

            AppsFlyerLib.getInstance().setOaidData(value);
        }
    }

    override fun eventDataUpLoad(eventType: Int, key: String?, eventInfo: String?) {
        LogUtils.d("UDataAdapter eventDataUpLoad:$eventType");
        LogUtils.d("UDataAdapter eventDataUpLoad: key=$key eventInfo=$eventInfo")

        sendLog("UDataAdapter eventDataUpLoad: funType is $eventType , key is $key , eventInfo is $eventInfo")

        // Parsing runs for every event type, even those not sent below, and clearEventData then
        // discards the result.
        parsingEventData(eventInfo)

        // Example: eventType 201, key "purchase", and eventInfo {"params":"{\"level\":3}"} give
        // params {"level":3} and the map {level=3} passed to logEvent. An eventType of 202 or an
        // empty key sends nothing.
        if ((eventType == 201 || eventType == 204) && (key != null) && (key.length > 0)) {
            LogUtils.d("UDataAdapter eventDataUpLoad:$eventType");
            val eventMap = simpleJsonToMap(params);
            event(getActivity(), key, eventMap);
        }
        clearEventData();
    }

    private fun clearEventData() {
        params = "";
        mAmount = 0.0;
        mPrice = 0.0;
        mCurrency = "";
    }

    private fun event(activity: Activity, event: String?, eventMaps: Map<String, Any>?) {
        LogUtils.i("appflyer:event eventName:$event");


        sendLog("appflyer event name is $event , value is $eventMaps")

        AppsFlyerLib.getInstance().logEvent(activity, event, eventMaps);
    }


    /**
     * Copies only the top-level keys; nested objects and arrays stay as JSONObject or JSONArray
     * values. Malformed JSON fails in the constructor, so the result is an empty map rather than
     * an exception.
     */
    private fun simpleJsonToMap(json: String?): MutableMap<String, Any> {
        val map: MutableMap<String, Any> = HashMap()
        if (json == null || json.isEmpty()) return map

        try {
            val jObject = JSONObject(json)
            val keys = jObject.keys()
            while (keys.hasNext()) {
                val key: String = keys.next()
                val value: Any = jObject[key]
                map[key] = value
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return map
    }


    /**
     * A field is written only when its key is present, otherwise it keeps its cleared default.
     * price is divided by 100, so "250" becomes 2.5. A non-numeric amount or price leaves that
     * field unchanged, and invalid JSON leaves every field unchanged.
     */
    private fun parsingEventData(eventInfo: String?) {
        if (eventInfo ==null || eventInfo.isEmpty()) {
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

    override fun setPluginName(pluginName: String) {
        this.pluginName = pluginName
    }

    /**
     * Throws NullPointerException if gameActivity is null or its get() returns null.
     */
    private fun getActivity(): Activity {
        return UsdkInfoManager.getInstance().gameActivity?.get()!!
    }

    fun sendLog(msg: String) {
        ULogUtils.sendLog(getPluginName(), this, msg)
    }

}
