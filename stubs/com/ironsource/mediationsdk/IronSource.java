package com.ironsource.mediationsdk;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for IronSource's mediation entry point (its SDK isn't served): it keeps every call it
 * gets, as "setConsent true", "setMetaData do_not_sell=true", "onResume", "onPause".
 */
public class IronSource {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void setConsent(boolean consent) {
        calls.add("setConsent " + consent);
    }

    public static void setMetaData(String key, String value) {
        calls.add("setMetaData " + key + "=" + value);
    }

    public static void onResume(Activity activity) {
        calls.add("onResume");
    }

    public static void onPause(Activity activity) {
        calls.add("onPause");
    }
}
