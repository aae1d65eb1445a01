package com.altero.pugpig.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.altero.pugpig.app.Application;

/**
 * A simple alert with a title, a message, a cancel button and up to two other buttons, shown as
 * an AlertDialog over the application's top activity. The delegate is kept in the signature of
 * its callers, which all pass null: every button just dismisses the alert.
 */
public class AlertView {

    private final String title;
    private final String message;
    private final String cancelButtonTitle;
    private final String[] otherButtonTitles;

    public AlertView(String title, String message, Object delegate, String cancelButtonTitle, String... otherButtonTitles) {
        this.title = title;
        this.message = message;
        this.cancelButtonTitle = cancelButtonTitle;
        this.otherButtonTitles = otherButtonTitles;
    }

    /**
     * Shows the alert on the UI thread of the top activity; without one nothing is shown.
     */
    public void show() {
        final Activity activity = Application.topActivity();
        // Without a top activity the alert is dropped, not queued.
        if (activity == null)
            return;
        // On the UI thread, so show() may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
                if (cancelButtonTitle != null)
                    builder.setNegativeButton(cancelButtonTitle, null);
                // The first other title is the positive button, the second the neutral one; any
                // more are not shown.
                if (otherButtonTitles != null && otherButtonTitles.length > 0)
                    builder.setPositiveButton(otherButtonTitles[0], null);
                if (otherButtonTitles != null && otherButtonTitles.length > 1)
                    builder.setNeutralButton(otherButtonTitles[1], null);
                builder.show();
            }
        });
    }
}
