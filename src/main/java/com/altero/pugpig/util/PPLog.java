package com.altero.pugpig.util;

/**
 * The app's log; the same printf-style log as Helper.Log.
 */
public class PPLog {
    /**
     * Passes args on as the same array, so they are not wrapped again.
     */
    public static void Log(String format, Object... args) {
        Helper.Log(format, args);
    }
}
