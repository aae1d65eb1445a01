/*
 * Names the current network for analytics. A wifi or mobile connection is reported once and then
 * not again until the type changes or the network drops, and two static fields hold this state
 * across calls. The result is the type name, "None" when the network is unreachable or has no
 * active network, and null when the type was already reported or is neither wifi nor mobile.
 */
package com.altero.pugpig.net.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.Helper;

public class KGAnalyticsUtils {

    /**
     * Shared by all callers. It is cleared when there is no network or when the type differs from
     * the last one reported.
     */
    private static boolean hasReportedConnectivity = false;
    /**
     * -1 matches no connection type. It is read only while hasReportedConnectivity is true.
     */
    private static int previousConnection = -1;


    public static String nameForConnection() {

        String connection = null;

        if (NetworkReachability.isNetworkReachable()) {

            ConnectivityManager connManager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            if (networkInfo != null) {

                // If we get a transition from wifi to mobile or vice versa, then
                // we will create a new network connection type
                if (hasReportedConnectivity && previousConnection != networkInfo.getType())
                    hasReportedConnectivity = false;

                // Trace: the first wifi call reports the wifi type name. A second wifi call finds
                // the flag set and the same type, so it returns null. A later mobile call clears
                // the flag, and its type name is reported.
                if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE || !hasReportedConnectivity) {

                    // If WIFI or mobile, and only report once
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                        hasReportedConnectivity = true;

                        previousConnection = networkInfo.getType();

                        Helper.Log("CONNECTIVITY SET: "+ networkInfo.getTypeName());

                        connection = networkInfo.getTypeName();


                    }
                }

            } else {

                // Clearing the flag means the next wifi or mobile network is reported again, even
                // if it is the same type as before.
                hasReportedConnectivity = false;

                connection = "None";

                Helper.Log("CONNECTIVITY SET: "+ connection);

            }


        } else {

            hasReportedConnectivity = false;

            connection = "None";

            Helper.Log("CONNECTIVITY SET: "+ connection);

        }



        return connection;
    }
}
