package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.ProgressBar;

/**
 * A spinning busy indicator.
 */
public class ActivityIndicatorView extends ProgressBar {

    public ActivityIndicatorView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    /**
     * Light on a dark background, dark on a light one, judged by the background's brightness.
     */
    public void setStyleForColor(int backgroundColor) {
        // Weighted brightness on a 0 to 255 scale; pure red gives 255 * 299 / 1000 = 76, below
        // 128, so a white spinner.
        int brightness = (Color.red(backgroundColor) * 299 + Color.green(backgroundColor) * 587
                + Color.blue(backgroundColor) * 114) / 1000;
        setIndeterminateTintList(ColorStateList.valueOf(brightness < 128 ? Color.WHITE : Color.DKGRAY));
    }
}
