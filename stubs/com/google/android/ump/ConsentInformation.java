package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for the User Messaging Platform's consent information (UMP isn't served): no network.
 * Whether the user's region asks for consent is what the stand-in is given in
 * regionRequiresConsent (no, unless set); consent once obtained stays.
 */
public class ConsentInformation {
    public static boolean regionRequiresConsent = false;

    private int consentStatus = ConsentStatus.UNKNOWN;

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        if (consentStatus != ConsentStatus.OBTAINED) {
            consentStatus = regionRequiresConsent ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
        }
        success.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() { return consentStatus; }

    public boolean isConsentFormAvailable() { return true; }

    public boolean canRequestAds() {
        return consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED;
    }

    /** The user answered the consent form. */
    void obtained() {
        consentStatus = ConsentStatus.OBTAINED;
    }
}
