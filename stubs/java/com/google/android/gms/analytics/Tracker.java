package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for Google Analytics v4's Tracker (see GoogleAnalytics): it keeps the fields set on it
 * under their Measurement Protocol names and logs each hit sent, merged with those fields, as
 * "hit {&amp;name=value, ...}" under the tag "GAv4".
 */
public class Tracker {

    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new TreeMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        set("&tid", trackingId);
    }

    /** A null value removes the field. */
    public void set(String key, String value) {
        if (value == null)
            fields.remove(key);
        else
            fields.put(key, value);
    }

    /**
     * False removes &aip here, where the library sets it to "0".
     */
    public void setAnonymizeIp(boolean anonymize) {
        set("&aip", anonymize ? "1" : null);
    }

    public void setAppVersion(String version) {
        set("&av", version);
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        if (analytics.appOptOut)
            return;
        Map<String, String> all = new TreeMap<String, String>(fields);
        all.putAll(hit);
        Log.i("GAv4", "hit " + all);
    }
}
