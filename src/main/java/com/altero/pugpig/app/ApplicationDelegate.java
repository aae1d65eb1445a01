package com.altero.pugpig.app;

/**
 * The app's delegate, named by the manifest's "ApplicationDelegate" meta-data, told of the app's
 * life-cycle events.
 */
public interface ApplicationDelegate {
    /**
     * Each method reports the life-cycle event of its name and returns nothing.
     */
    void didFinishLaunching();

    void willEnterForeground();

    void didBecomeActive();

    void didEnterBackground();

    void willResignActive();
}
