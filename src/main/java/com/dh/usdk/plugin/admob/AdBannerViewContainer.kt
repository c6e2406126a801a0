/*
 * Creates and holds one AdMob banner for an activity. Construction reads ad_id from the bundle,
 * starts an ad request and attaches the banner, hidden, inside a FrameLayout on the activity's
 * decor view. onStart and onStop switch that layout between visible and gone, and onDestroy
 * detaches it. Listener events go to AdCallback with a payload from backJson, and paid events
 * after a load are reported to EventLogUtil as revenue.
 */
package com.dh.usdk.plugin.admob

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.module.advertising.internal.AdCallback
import com.dh.usdk.module.advertising.internal.AdEventInfo
import com.dh.usdk.module.advertising.internal.EventLogUtil
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import org.json.JSONObject

open class AdBannerViewContainer(mActivity: Activity? = null, bundle: Bundle) {
    /**
     * Tracks whether the banner layout was made visible by onStart; onStart and onStop use it so
     * repeated calls do nothing.
     */
    var isShowing = false
    private var mRootView: ViewGroup? = null
    var mActivity: Activity? = mActivity
    var bundle: Bundle = bundle
    /**
     * Stays empty when the bundle has no ad_id, because addRootView returns before assigning it.
     */
    var mAdId: String = ""

    init {
        // Building the object immediately loads an ad and attaches the view. No separate load call
        // exists.
        addRootView()
    }

    private fun addRootView() {
        // Either early return leaves mRootView null, which makes onStart, onStop and onDestroy
        // return without doing anything.
        if (mActivity == null) return
        val adId = bundle.getString("ad_id") ?: return
        mAdId = adId


        val adView = AdView(UsdkInfoManager.instance.activity)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = mAdId

        adView.adListener = object : AdListener() {
            override fun onAdClicked() {
                LogUtils.d("AdmobPluginImpl:onAdClicked")
                AdCallback.onAdClicked(backJson)
            }

            override fun onAdClosed() {
                LogUtils.d("AdmobPluginImpl:onAdClosed")
                AdCallback.onAdClosed(backJson)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                LogUtils.d("AdmobPluginImpl:onAdFailedToLoad：")
                LogUtils.d("adError:" + adError.code + "msg:" + adError.message)
                // backJson builds a new object on each read, so adding err_msg here does not
                // change payloads sent by other callbacks.
                val errorJson = backJson
                errorJson.put("err_msg", adError.toString())
                // A load failure goes through onAdLoaded with the extra argument -1 and the error
                // text in err_msg.
                AdCallback.onAdLoaded(errorJson, -1)
            }

            override fun onAdImpression() {
                LogUtils.d("AdmobPluginImpl:onAdImpression")
                AdCallback.onAdImpression(backJson)
            }

            override fun onAdLoaded() {
                AdCallback.onAdLoaded(backJson)
                LogUtils.d("AdmobPluginImpl:onAdLoaded")
                // The paid-event listener is attached only once a load succeeds.
                adView.setOnPaidEventListener {
                    val adEventInfo = AdEventInfo()
                    // For example, a valueMicros of 1500000 gives 1.5.
                    adEventInfo.valueMicros = it.valueMicros.toFloat() / 1000000f
                    adEventInfo.currencyCode = it.currencyCode
                    adEventInfo.precision = it.precisionType.toString()
                    val loadedAdapterResponseInfo = adView.responseInfo?.loadedAdapterResponseInfo
                    // If the response info is missing, toString on the null value stores the
                    // string "null" in each ad source field.
                    adEventInfo.adSourceName = loadedAdapterResponseInfo?.adSourceName.toString()
                    adEventInfo.adSourceId = loadedAdapterResponseInfo?.adSourceId.toString()
                    adEventInfo.adSourceInstanceName =
                        loadedAdapterResponseInfo?.adSourceInstanceName.toString()
                    adEventInfo.adSourceInstanceId =
                        loadedAdapterResponseInfo?.adSourceInstanceId.toString()
                    EventLogUtil.reportRevenueInfo(adEventInfo, "ad_admob")
                }
            }

            override fun onAdOpened() {
                LogUtils.d("AdmobPluginImpl:onAdOpened")
                AdCallback.onAdOpened(backJson)
            }

        }

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        val activity = UsdkInfoManager.instance.activity
        val root = FrameLayout(activity)
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Places the banner at the top of the frame, centred horizontally.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        root.addView(adView, 0, layoutParams)
        // Starts hidden; only onStart makes it visible.
        root.visibility = View.GONE
        mRootView = root
        // Adds the banner frame directly over the activity's whole decor view.
        mActivity!!.window.decorView.let { it as ViewGroup }.addView(mRootView)
    }

    fun onStart() {
        LogUtils.i("start activity:" + System.identityHashCode(mActivity))
        if (mActivity == null) return
        LogUtils.i("start rootView:" + System.identityHashCode(mRootView))
        if (mRootView == null) return
        if (isShowing) return
        mRootView?.visibility = View.VISIBLE
        isShowing = true
    }

    fun onStop() {
        if (!isShowing) return
        if (mRootView == null) return
        // isShowing is cleared before the parent check, so a detached view leaves the flag false
        // with its visibility unchanged.
        isShowing = false
        if (mRootView?.parent == null) return
        mRootView?.visibility = View.GONE
    }

    fun onDestroy() {
        if (mRootView == null) return
        isShowing = false
        // When the view has no parent, this returns before mRootView and mActivity are cleared.
        if (mRootView?.parent == null) return
        mRootView?.parent?.let { it as ViewGroup }?.removeView(mRootView)
        mRootView = null
        mActivity = null
    }

    val backJson: JSONObject
        get() {
            val back = JSONObject()
            back.put("advertising_type", "banner")
            back.put("advertising_name", AdmobPluginImpl.instance.getPluginName())
            back.put("advertising_id", mAdId)
            return back
        }

}
