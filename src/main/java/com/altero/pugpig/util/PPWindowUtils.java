package com.altero.pugpig.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;

import java.util.ArrayList;

/**
 * Static helpers for the window around the app's views: the system bars and the action-bar
 * overflow button.
 */
public class PPWindowUtils {
    /**
     * Any one of these flags counts as hidden in resizeContainerForSystemBars; showSystemBars sets
     * all three or none.
     */
    private static final int HIDDEN_BARS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Tints the overflow ("more options") buttons of the activity's toolbars, now and once more
     * after the next layout, as a toolbar adds its overflow button when it lays out its menu.
     */
    public static void setOverflowButtonColor(Activity activity, final int color) {
        if (activity == null) {
            return;
        }
        final View decor = activity.getWindow().getDecorView();
        // Overflow buttons are matched by this content description, the appcompat string for it.
        final String description = activity.getString(R.string.abc_action_menu_overflow_description);
        tintViewsWithDescription(decor, description, color);
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the listener runs after one layout only, not after every later
                // one.
                decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                tintViewsWithDescription(decor, description, color);
            }
        });
    }

    private static void tintViewsWithDescription(View root, String description, int color) {
        ArrayList<View> views = new ArrayList<View>();
        // Matches views whose content description contains the text, ignoring case.
        root.findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : views) {
            // Only image views take the color filter; other matches are left as they are.
            if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Shows the status and navigation bars of the top activity, or hides them in sticky immersive
     * mode (a swipe from the edge shows them for a moment over the content).
     */
    public static void showSystemBars(boolean show) {
        Activity activity = Application.topActivity();
        if (activity == null) {
            return;
        }
        // LAYOUT_STABLE keeps the content laid out the same whether the bars show or not; showing
        // passes no hide flags, which clears them.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | (show ? 0 : HIDDEN_BARS));
    }

    /**
     * Pads the container so its content stays clear of the status bar at the top and the
     * navigation bar at the bottom for the given orientation, while the bars are hidden and can
     * appear over it; with the bars shown the window already leaves room for them.
     */
    public static void resizeContainerForSystemBars(ViewGroup container, int orientation) {
        // Reads the flags showSystemBars sets on the decor view, which is the root view here.
        boolean barsHidden = (container.getRootView().getSystemUiVisibility() & HIDDEN_BARS) != 0;
        int top = barsHidden ? systemDimension(container.getResources(), "status_bar_height") : 0;
        int bottom = barsHidden ? systemDimension(container.getResources(),
                orientation == Configuration.ORIENTATION_LANDSCAPE ? "navigation_bar_height_landscape"
                        : "navigation_bar_height") : 0;
        container.setPadding(container.getPaddingLeft(), top, container.getPaddingRight(), bottom);
    }

    private static int systemDimension(Resources resources, String name) {
        // getIdentifier gives 0 when the platform has no dimension of that name; the padding is
        // then 0.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id != 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
