package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads banner listener (the ads SDK isn't served). */
public abstract class AdListener {
    public void onAdClicked() {}
    public void onAdClosed() {}
    public void onAdFailedToLoad(LoadAdError adError) {}
    public void onAdImpression() {}
    public void onAdLoaded() {}
    public void onAdOpened() {}
}
