package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads response of a loaded ad (the ads SDK isn't served). */
public class ResponseInfo {
    private final AdapterResponseInfo loaded = new AdapterResponseInfo();

    public AdapterResponseInfo getLoadedAdapterResponseInfo() { return loaded; }
}
