package com.quantcast.measurement.service;

import android.content.Context;

/**
 * Stands in for the Quantcast Measurement SDK's QuantcastClient (com.quantcast.measurement.service),
 * which is not served here: the calls KGQuantcastAnalytics makes. Nothing is sent anywhere; the
 * network measurement calls (QCNetworkMeasurement) are written to the Android log under the tag
 * "Quantcast" while logging is on and the user has not opted out.
 */
public class QuantcastClient {

    static boolean logging;
    static boolean optedOut;

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void setOptOut(Context context, boolean optOut) {
        optedOut = optOut;
    }
}
