package com.altero.pugpig.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Logging and reflective construction shared by the whole app.
 */
public class Helper {
    private static final String TAG = "Pugpig";

    /** Writes a printf-style message to the Android log. */
    public static void Log(String format, Object... args) {
        String message = format;
        // Without arguments the format is logged as is, so a message containing % needs no
        // escaping.
        if (args != null && args.length > 0) {
            try {
                message = String.format(format, args);
            } catch (IllegalFormatException e) {
                // Keep the raw format when the arguments do not fit it.
            }
        }
        // valueOf logs a null format as "null".
        Log.d(TAG, String.valueOf(message));
    }

    /** Creates an instance of the class through its no-argument constructor. */
    public static Object constructClass(Class cls) {
        return ArrayUtils.newInstance(cls, 1)[0];
    }
}
