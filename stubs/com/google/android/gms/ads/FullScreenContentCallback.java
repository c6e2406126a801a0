package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads full-screen ad callback (the ads SDK isn't served). */
public abstract class FullScreenContentCallback {
    public void onAdClicked() {}
    public void onAdDismissedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError adError) {}
    public void onAdImpression() {}
    public void onAdShowedFullScreenContent() {}
}
