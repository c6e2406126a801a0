package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads banner view (the ads SDK isn't served): no network. An ad
 * loads for an ad unit id and fails to load for an empty one; once loaded and shown it reports an
 * impression and one paid event.
 */
public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId = "";
    private AdListener adListener = new AdListener() {};
    private OnPaidEventListener paidListener;
    private ResponseInfo responseInfo;
    private boolean impressed;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() { return adSize; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { paidListener = listener; }
    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                adListener.onAdFailedToLoad(new LoadAdError(1, "The ad unit id is empty."));
                return;
            }
            responseInfo = new ResponseInfo();
            impressed = false;
            adListener.onAdLoaded();
            reportImpression();
        });
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        reportImpression();
    }

    private void reportImpression() {
        if (!isShown() || responseInfo == null || impressed) return;
        impressed = true;
        adListener.onAdImpression();
        if (paidListener != null) paidListener.onPaidEvent(new AdValue());
    }
}
