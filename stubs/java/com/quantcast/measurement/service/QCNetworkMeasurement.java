package com.quantcast.measurement.service;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Stands in for the Quantcast Measurement SDK's network measurement calls (see QuantcastClient):
 * each start and stop of an activity session is logged with its key, network code and labels.
 */
public class QCNetworkMeasurement {

    public static void activityStart(Context context, String apiKey, String networkCode, String userId,
                                     String[] appLabels, String[] networkLabels, boolean directedAtKids) {
        log("start apiKey=" + apiKey + " network=" + networkCode + " appLabels=" + Arrays.toString(appLabels)
            + " networkLabels=" + Arrays.toString(networkLabels));
    }

    public static void activityStop(String[] appLabels, String[] networkLabels) {
        log("stop appLabels=" + Arrays.toString(appLabels) + " networkLabels=" + Arrays.toString(networkLabels));
    }

    private static void log(String message) {
        if (QuantcastClient.logging && !QuantcastClient.optedOut)
            Log.i("Quantcast", message);
    }
}
