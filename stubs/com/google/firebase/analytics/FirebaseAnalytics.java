package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Analytics, whose package tree can't be had whole here: it keeps what it
 * is given (whether collection is enabled, and each logged event) instead of sending it.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public volatile boolean collectionEnabled;
    /** Each logged event as {name, params}, oldest first. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Object[]{name, params});
    }
}
