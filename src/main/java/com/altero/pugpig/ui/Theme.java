package com.altero.pugpig.ui;

import android.content.res.Configuration;

import com.altero.pugpig.app.Application;

/**
 * The app's shared look: one instance for the whole app, and the device checks that layouts
 * depend on. PPTheme extends it with the keys of the theme settings.
 */
public class Theme {
    public static Theme sharedInstance;

    /** The shared theme, made on first use. */
    public static Theme currentTheme() {
        if (sharedInstance == null)
            sharedInstance = new Theme();
        return sharedInstance;
    }

    /** A large or extra large screen, from the screen configuration. */
    public boolean isTablet() {
        // Screen size classes are ordered, so ">= LARGE" includes XLARGE too.
        return Application.screenSize() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
