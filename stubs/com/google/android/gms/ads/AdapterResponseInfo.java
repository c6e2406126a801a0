package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads adapter that served an ad (the ads SDK isn't served): the
 * stand-in itself is that source.
 */
public class AdapterResponseInfo {
    public String getAdSourceName() { return "stand-in"; }
    public String getAdSourceId() { return "0"; }
    public String getAdSourceInstanceName() { return "stand-in"; }
    public String getAdSourceInstanceId() { return "0"; }
}
