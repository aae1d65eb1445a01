/*
 * Defines two shared notification name strings, for text size and night mode changes.
 */
package com.altero.pugpig.util;

public class PPNotifications {

    /**
     * These fields are not final, so any code can reassign them.
     */
    public static String TextSizeChange = "PPTextSizeChangeNotification";
    public static String NightModeChange = "PPNightModeChangeNotification";
}
