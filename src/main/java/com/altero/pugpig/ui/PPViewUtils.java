package com.altero.pugpig.ui;

import android.view.View;

/**
 * Public face of the package-private ViewUtils, for callers outside this package.
 */
public class PPViewUtils {
    public static void setViewFrame(View view, Rect frame) {
        ViewUtils.setViewFrame(view, frame);
    }
}
