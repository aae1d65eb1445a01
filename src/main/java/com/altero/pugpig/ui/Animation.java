package com.altero.pugpig.ui;

import android.view.View;

/**
 * Animated view changes.
 */
public class Animation {

    /**
     * Fades the view out (then GONE) or in (after VISIBLE) over the given seconds. The options are
     * ViewUtils' autoresizing bits: a flexible top (bottom, left, right) margin marks a view held
     * to the bottom (top, right, left) edge, and it slides out over that edge and back in.
     */
    public static void setHidden(final View view, final boolean hidden, int options, float seconds) {
        // A flexible left margin slides by +width: a 300 px wide view hides 300 px to the right.
        // Sizes are read now, so an unmeasured view only fades.
        float dx = (options & ViewUtils.FlexibleLeftMargin) != 0 ? view.getWidth()
                 : (options & ViewUtils.FlexibleRightMargin) != 0 ? -view.getWidth() : 0;
        float dy = (options & ViewUtils.FlexibleTopMargin) != 0 ? view.getHeight()
                 : (options & ViewUtils.FlexibleBottomMargin) != 0 ? -view.getHeight() : 0;
        // Cancelling drops a pending end action, so a fade-out still running cannot hide a view
        // now being shown.
        view.animate().cancel();
        if (!hidden) {
            view.setAlpha(0);
            view.setTranslationX(dx);
            view.setTranslationY(dy);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
            .alpha(hidden ? 0 : 1)
            .translationX(hidden ? dx : 0)
            .translationY(hidden ? dy : 0)
            .setDuration((long)(seconds * 1000))
            .withEndAction(new Runnable() {
                public void run() {
                    if (hidden) {
                        // Reset so a later plain VISIBLE shows it opaque and in place.
                        view.setVisibility(View.GONE);
                        view.setAlpha(1);
                        view.setTranslationX(0);
                        view.setTranslationY(0);
                    }
                }
            });
    }
}
