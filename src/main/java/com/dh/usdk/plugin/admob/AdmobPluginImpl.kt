/*
 * Adapts the Google Mobile Ads SDK to the host's advertising template, driving banner and rewarded
 * ads from JSON parameter strings. A shared instance is held by the companion and subscribes
 * itself to the lifecycle manager when it is built. init starts the consent flow, which
 * initializes the ads SDK only once consent allows ad requests, and then reports success. addAd
 * creates the banner container or loads a rewarded ad into a map. showAd, hideAd and deleteAd find
 * those objects again by the same advertising_id, and every rewarded outcome goes to AdCallback as
 * a JSON built by getRewardBackJson.
 */
package com.dh.usdk.plugin.admob

import android.app.Activity
import android.os.Bundle

import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.exception.InitException
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.manager.LifecycleObserver
import com.dh.usdk.module.advertising.interfaces.IAdvertisingTemplate
import com.dh.usdk.module.advertising.internal.AdCallback
import com.dh.usdk.module.advertising.internal.AdEventInfo
import com.dh.usdk.module.advertising.internal.EventLogUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.ironsource.mediationsdk.IronSource

import java.util.LinkedHashMap

import kotlin.jvm.JvmStatic

import org.json.JSONObject

class AdmobPluginImpl : LifecycleObserver(), IAdvertisingTemplate {
    /**
     * Created by the first banner addAd and reused by showAd and hideAd until deleteAd sets it
     * back to null.
     */
    private var adViewContainer: AdBannerViewContainer? = null
    /**
     * Set through setPluginName. Reading it earlier, including through getRewardBackJson, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pluginName: String
    /**
     * Keyed by the ad unit id of each loaded rewarded ad. An entry is added on load and removed on
     * load failure, dismissal or show failure. Loading the same id twice replaces the earlier ad.
     */
    private val mRewardedAdMap: MutableMap<String, RewardedAd> =
        LinkedHashMap<String, RewardedAd>()

    init {
        // Registering here means every instance, including the one built by Holder, is an observer
        // from construction onward.
        LifecycleManager.getInstance().registerObserver(this)
    }

    fun getPluginName(): String {
        return pluginName
    }

    override fun getChannelVersion(): String {
        return "21.3.0"
    }

    override fun getPluginVersion(): String {
        return "1.1.11"
    }

    override fun onCreate(activity: Activity) {
        super.onCreate(activity)
    }

    /**
     * loadForm only starts an asynchronous consent request, so success is reported before the ads
     * SDK is initialized. failed is not called on any path here.
     */
    override fun init(success: () -> Unit, failed: (InitException) -> Unit) {
        LogUtils.d("AdmobPluginImpl:init")

        loadForm()
        success()
    }

    private fun loadForm() {
        val activity = UsdkInfoManager.getInstance().activity

        // Set tag for under age of consent. false means users are not under age
        // of consent.
        val params = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        // Asynchronous. The success lambda goes on only when a consent form is available. The
        // failure lambda only logs, so on that path MobileAds.initialize is never called.
        consentInformation.requestConsentInfoUpdate(activity,
            params, {
                if (consentInformation.isConsentFormAvailable) {
                    loadForm(activity, consentInformation)
                }
            },
            {

                LogUtils.d("Handle the error" + it.getMessage())
            })


    }

    /**
     * Initializes the ads SDK when canRequestAds allows it, then loads the form and shows it only
     * while the status is REQUIRED. After the form closes, it calls itself again, so canRequestAds
     * is checked again and the form reloads while the status stays REQUIRED.
     */
    private fun loadForm(activity: Activity, consentInformation: ConsentInformation) {
        if (consentInformation.canRequestAds()) {
            MobileAds.initialize(UsdkInfoManager.getInstance().activity) {
                LogUtils.d("AdmobPluginImpl:init")
            }
        }

        UserMessagingPlatform.loadConsentForm(
            activity,
            {
                if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    it.show(activity) {
                        // Passes the post-form status on to IronSource: OBTAINED sets consent true
                        // and NOT_REQUIRED sets it false. Both set do_not_sell to "true", and any
                        // other status leaves IronSource unchanged.
                        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                            IronSource.setConsent(true)
                            IronSource.setMetaData("do_not_sell", "true")
                        } else if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                            IronSource.setConsent(false)
                            IronSource.setMetaData("do_not_sell", "true")
                        }
                        loadForm(activity, consentInformation)
                    }
                }
            },
            {
                LogUtils.d("Handle the error" + it.getMessage())
            }
        )
    }

    override fun addAd(params: String) {
        LogUtils.d("AdmobPluginImpl:addAd")

        // A malformed params string throws JSONException. optString returns an empty string for a
        // missing key, so a missing type matches neither branch and reports nothing.
        val paramsJson = JSONObject(params)
        val advertisingType = paramsJson.optString("advertising_type")
        if (advertisingType == "banner") {
            val bundle = Bundle()

            val advertisingId = paramsJson.optString("advertising_id")
            reportEventPoint(1, advertisingId)
            bundle.putString("ad_id", advertisingId)

            // Only the first banner call builds a container. Later calls still report event point
            // 1 but keep the existing container and its original ad_id.
            if (adViewContainer == null) {
                adViewContainer =
                    AdBannerViewContainer(UsdkInfoManager.getInstance().activity, bundle)
            }
        } else if (advertisingType == "reward") {

            val adRequest = AdRequest.Builder().build()
            val advertisingId = paramsJson.optString("advertising_id")
            reportEventPoint(1, advertisingId)
            RewardedAd.load(
                UsdkInfoManager.getInstance().activity,
                advertisingId,
                adRequest,
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        LogUtils.d(adError.toString())
                        // Clears any ad already loaded under this id. The -1 code together with
                        // err_msg tells the host the load failed.
                        mRewardedAdMap.remove(advertisingId)

                        val rewardBackJson = getRewardBackJson(advertisingId)
                        rewardBackJson.put("err_msg", adError.toString())
                        AdCallback.onAdLoaded(rewardBackJson, -1)
                    }

                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        LogUtils.d("Ad was loaded.")

                        // The map key is the unit id that the loaded ad reports, and showAd looks
                        // the ad up by advertising_id, so the two must match for the ad to be
                        // found.
                        val adUnitId = rewardedAd.getAdUnitId()
                        mRewardedAdMap.put(adUnitId, rewardedAd)
                        AdCallback.onAdLoaded(getRewardBackJson(adUnitId))

                        rewardedAd.setOnPaidEventListener { adValue ->
                            val revenue = AdEventInfo().apply {
                                // Converts micros to currency units: 1500000 micros becomes 1.5.
                                valueMicros = adValue.valueMicros / 1e6f
                                currencyCode = adValue.currencyCode
                                precision = adValue.precisionType.toString()
                                var loadedAdapterResponseInfo: AdapterResponseInfo? =
                                    rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo()
                                // If there is no loaded adapter info, toString on the null value
                                // stores the text "null" in these four fields.
                                adSourceName = loadedAdapterResponseInfo?.adSourceName.toString()
                                adSourceId = loadedAdapterResponseInfo?.adSourceId.toString()
                                adSourceInstanceName = loadedAdapterResponseInfo?.adSourceInstanceName.toString()
                                adSourceInstanceId = loadedAdapterResponseInfo?.adSourceInstanceId.toString()
                            }
                            EventLogUtil.reportRevenueInfo(revenue, "ad_admob")
                        }
                    }
                })
        }
    }

    override fun showAd(params: String) {
        LogUtils.d("AdmobPluginImpl:showAd")

        val paramsJson = JSONObject(params)
        val advertisingId = paramsJson.optString("advertising_id")
        val buttonId = paramsJson.optString("button_id")
        reportEventPoint(4, advertisingId, buttonId)
        // Unlike addAd, this uses getString, which throws when the key is missing. Event point 4
        // has already been reported by then.
        val advertisingType = paramsJson.getString("advertising_type")
        if (advertisingType == "banner") {
            adViewContainer?.onStart()
        } else if (advertisingType == "reward") {

            val rewardedAd: RewardedAd? = mRewardedAdMap.get(advertisingId)
            // A new callback is attached before every show and replaces the previous one. The
            // dismissal and failure handlers remove the entry, so the ad has to be loaded again
            // through addAd.
            rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    LogUtils.d("AdmobPluginImpl:Ad was clicked.")
                    AdCallback.onAdClicked(getRewardBackJson(advertisingId))
                }

                override fun onAdDismissedFullScreenContent() {
                    AdCallback.onAdClosed(getRewardBackJson(advertisingId))
                    LogUtils.d("AdmobPluginImpl:Ad dismissed fullscreen content.")

                    mRewardedAdMap.remove(advertisingId)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    LogUtils.d("AdmobPluginImpl:Ad failed to show fullscreen content.")
                    AdCallback.onAdClosed(getRewardBackJson(advertisingId))
                    mRewardedAdMap.remove(advertisingId)
                }

                override fun onAdImpression() {
                    AdCallback.onAdImpression(getRewardBackJson(advertisingId))
                    LogUtils.d("AdmobPluginImpl:Ad recorded an impression.")
                }

                override fun onAdShowedFullScreenContent() {
                    AdCallback.onAdOpened(getRewardBackJson(advertisingId))
                    LogUtils.d("AdmobPluginImpl:Ad showed fullscreen content.")
                }
            }



            // When no ad is stored for this id, the host gets onAdOpened with code -1 and an
            // err_msg instead of a shown ad.
            if (mRewardedAdMap.get(advertisingId) != null) {
                LogUtils.d("mRewardedAdMap show address=" + mRewardedAdMap.get(advertisingId).toString())
                mRewardedAdMap.get(advertisingId)?.let {
                    it.show(UsdkInfoManager.getInstance().activity) { rewardItem: RewardItem ->
                        LogUtils.d("AdmobPluginImpl:Ad onEarnedReward,amount=" + rewardItem.getAmount() + " type=" + rewardItem.getType())
                        AdCallback.onEarnedReward(getRewardBackJson(advertisingId))
                    }
                }
            } else {
                LogUtils.d("The rewarded ad wasn't ready yet.")

                val rewardBackJson = getRewardBackJson(advertisingId)
                rewardBackJson.put("err_msg", "The rewarded ad wasn't ready yet.")
                AdCallback.onAdOpened(rewardBackJson, -1)
            }
        }
    }

    override fun hideAd(params: String) {
        LogUtils.d("AdmobPluginImpl:hideAd")

        val paramsJson = JSONObject(params)

        val advertisingType = paramsJson.getString("advertising_type")
        if (advertisingType == "banner") {
            // Only stops the container and keeps it, so a later showAd can call onStart on it
            // again.
            adViewContainer?.onStop()
        } else if (advertisingType == "reward") {

        }
    }

    override fun deleteAd(params: String) {
        LogUtils.d("AdmobPluginImpl:deleteAd")

        val paramsJson = JSONObject(params)
        val advertisingType = paramsJson.getString("advertising_type")
        if (advertisingType == "banner") {
            // Setting it to null makes the next banner addAd build a new container.
            adViewContainer?.onDestroy()
            adViewContainer = null
        } else if (advertisingType == "reward") {

        }
    }

    override fun checkAd(params: String) {
        // The ad inspector opens only when LogUtils reports debug mode. Its completion result is
        // ignored.
        if (!LogUtils.isDebug()) {
            return
        }

        MobileAds.openAdInspector(UsdkInfoManager.getInstance().activity) {

        }
    }

    /**
     * Takes the plugin name from the shared instance, not from this object, so setPluginName must
     * already have been called on that instance.
     */
    fun getRewardBackJson(advertisingId: String): JSONObject {
        val back = JSONObject()
        back.put("advertising_type", "reward")
        back.put("advertising_name", instance.getPluginName())
        back.put("advertising_id", advertisingId)
        return back
    }

    override fun setPluginName(pluginName: String) {
        this.pluginName = pluginName
    }

    override fun onResume() {
        super.onResume()
        LogUtils.d("Admob onResume")

        // Passes resume and pause on to IronSource using the host's current activity.
        IronSource.onResume(UsdkInfoManager.getInstance().activity)
    }

    override fun onPause() {
        super.onPause()
        LogUtils.d("Admob onPause")

        IronSource.onPause(UsdkInfoManager.getInstance().activity)
    }

    /**
     * actionType 1 is used when an ad is added and 4 when it is shown.
     */
    private fun reportEventPoint(actionType: Int, adid: String, buttonId: String = "") {
        // The source tag is always "Admob". buttonId is empty unless a caller passes one, and only
        // showAd does.
        EventLogUtil.reportEventPoint(actionType, adid, "Admob", buttonId)
    }

    companion object {
        /**
         * Reading instance returns Holder.holder, which JVM class initialization creates once, so
         * every caller gets the same object.
         */
        @JvmStatic
        val instance: AdmobPluginImpl = Holder.holder
    }

    private object Holder {
        //由外部类的装载而触发
        val holder = AdmobPluginImpl()
    }
}
