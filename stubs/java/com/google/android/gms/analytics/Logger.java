package com.google.android.gms.analytics;

/**
 * Stands in for Google Analytics v4's Logger (see GoogleAnalytics): only the level is kept.
 */
public class Logger {

    private int logLevel;

    public void setLogLevel(int level) {
        // Kept but never read.
        logLevel = level;
    }
}
