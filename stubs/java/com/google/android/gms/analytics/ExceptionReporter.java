package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Google Analytics v4's ExceptionReporter (see GoogleAnalytics): an uncaught
 * exception is sent to the tracker as a fatal exception hit and then passed on to the handler
 * that was there before.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "exception");
        // Describes the error by toString, unlike the library, which uses an ExceptionParser.
        hit.put("&exd", String.valueOf(error));
        hit.put("&exf", "1");
        tracker.send(hit);
        if (originalHandler != null)
            originalHandler.uncaughtException(thread, error);
    }
}
