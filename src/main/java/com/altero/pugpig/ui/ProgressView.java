package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar set with a fraction from 0 to 1.
 */
public class ProgressView extends ProgressBar {
    /**
     * Fine enough that a fraction keeps a hundredth of a percent.
     */
    private static final int STEPS = 10000;

    public ProgressView(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setMax(STEPS);
    }

    public void setProgress(float progress) {
        // 0.5 sets 5000 of 10000. ProgressBar keeps the result within 0 and the max, so values
        // outside 0 to 1 pin to an end.
        setProgress(Math.round(progress * STEPS));
    }
}
