package com.google.android.gms.ads;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the Google Mobile Ads entry point (the ads SDK isn't served): initializing
 * answers at once with no adapters; the ad inspector only counts its openings.
 */
public class MobileAds {
    public static int adInspectorOpenings = 0;

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    public interface OnAdInspectorClosedListener {
        void onAdInspectorClosed(AdError error);
    }

    public static class InitializationStatus {
        public Map<String, Object> getAdapterStatusMap() { return Collections.emptyMap(); }
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        adInspectorOpenings++;
    }
}
