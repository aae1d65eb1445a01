package com.altero.pugpig.util;

public class PPDispatchUtils {

    // Utility function to create a new perform request, cancelling any previous requests that haven't happened yet
    public static void performNewSelectorAfterDelay(Object target, String selector, Object argument, double countDown) {
        // Cancelling first means repeated calls within the delay leave only the last request to
        // run.
        Dispatch.cancelPreviousPerformRequestsWithSelector(target, selector, argument);
        Dispatch.performSelectorAfterDelay(target, selector, argument, countDown);
    }

}
