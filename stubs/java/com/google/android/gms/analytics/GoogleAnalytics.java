package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stands in for Google Analytics v4 of Google Play Services (com.google.android.gms.analytics),
 * which is not served here: the calls KGGoogleAnalytics makes. Its trackers write each hit they
 * are given to the Android log (tag "GAv4") instead of sending it; nothing is sent while the app
 * has opted out.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();
    boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }
}
