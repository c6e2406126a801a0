package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

/** Stand-in for the Google Mobile Ads rewarded-ad load callback (the ads SDK isn't served). */
public abstract class RewardedAdLoadCallback {
    public void onAdFailedToLoad(LoadAdError adError) {}
    public void onAdLoaded(RewardedAd rewardedAd) {}
}
