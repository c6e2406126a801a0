package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads value of a paid event (the ads SDK isn't served): each paid
 * event is worth the micros the stand-in is given in paidMicros, 0 unless set.
 */
public class AdValue {
    public static long paidMicros = 0;

    private final long valueMicros = paidMicros;

    public long getValueMicros() { return valueMicros; }
    public String getCurrencyCode() { return "USD"; }
    public int getPrecisionType() { return 0; }
}
