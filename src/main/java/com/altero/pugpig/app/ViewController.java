package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.view.ViewGroup;

/**
 * A screen with view-controller callbacks, implemented by the app's activities.
 */
public interface ViewController {

    /** Told of the result of an intent launched through launchIntent. */
    interface IntentCompletionHandler {
        /**
         * resultCode and data are the values the launched activity returned.
         */
        void run(int resultCode, Intent data);
    }

    void init();

    void viewDidLoad();

    void viewDidUnload();

    void viewWillAppear();

    void viewDidAppear();

    void viewWillDisappear();

    void viewDidDisappear();

    void willRotateToInterfaceOrientation(int newOrientation);

    void didRotateFromInterfaceOrientation(int oldOrientation);

    void didReceiveMemoryWarning();

    /**
     * The Context the screen runs in; for an activity this is the activity itself.
     */
    Context getContext();

    ViewGroup view();

    void presentViewController(ViewLauncher launcher);

    void dismissViewController();

    /**
     * The handler is told the result of the intent once it returns.
     */
    boolean launchIntent(IntentSender intentSender, IntentCompletionHandler handler);
}
