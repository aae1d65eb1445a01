package com.altero.pugpig.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * Public face of the package-private ViewUtils, for callers outside this package (what ViewUtils
 * has is passed on to it), with more frame, point and view-tree helpers.
 */
@SuppressWarnings("deprecation")
public class PPViewUtils {

    /** See ViewUtils.addSubview: the mask holds ViewUtils' Flexible* bits. */
    public static void addSubview(ViewGroup parent, View child, Rect frame, int autoresizeMask) {
        ViewUtils.addSubview(parent, child, frame, autoresizeMask);
    }

    public static void setViewFrame(View view, Rect frame) {
        ViewUtils.setViewFrame(view, frame);
    }

    /**
     * The frame from absolute-layout params, or else the view's laid-out bounds in its parent.
     */
    public static Rect getViewFrame(View view) {
        // Other views report their laid-out bounds, which are all zero before the first layout
        // pass.
        if (view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams)
            return ViewUtils.getViewFrame(view);
        return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
    }

    /** Moves the view so its middle is at center, keeping its size. */
    public static void setCenter(View view, Point center) {
        Rect frame = getViewFrame(view);
        // The new origin is the centre minus half the size: centre (100, 50) for a 40 x 20 view
        // gives origin (80, 40).
        frame.origin = new Point(center.x - frame.size.width / 2, center.y - frame.size.height / 2);
        setViewFrame(view, frame);
    }

    /**
     * Maps point from the coordinates of view from to those of view to. A view's coordinates are
     * those of its content, so a ScrollView's include its content offset.
     */
    public static Point convertPoint(View to, Point point, View from) {
        int[] fromLocation = new int[2];
        int[] toLocation = new int[2];
        from.getLocationInWindow(fromLocation);
        to.getLocationInWindow(toLocation);
        // Window positions put both views in the same frame, and scroll offsets turn view
        // coordinates into content coordinates. From at window x 0 scrolled 300, to at window x
        // 100 unscrolled: point x 50 maps to 50 + 0 - 300 - 100 + 0 = -350.
        return new Point(point.x + fromLocation[0] - from.getScrollX() - toLocation[0] + to.getScrollX(),
                         point.y + fromLocation[1] - from.getScrollY() - toLocation[1] + to.getScrollY());
    }

    /** The left and top edges are inside the rectangle, the right and bottom ones are not. */
    public static boolean rectContainsPoint(Rect rect, Point point) {
        // With these half-open edges, rectangles that touch share no point.
        return point.x >= rect.origin.x && point.x < rect.origin.x + rect.size.width
            && point.y >= rect.origin.y && point.y < rect.origin.y + rect.size.height;
    }

    /**
     * Puts replacement where placeholder is in its parent, at the same index and with the same
     * layout params, and takes the placeholder out.
     */
    public static void replaceViewWithParams(View placeholder, View replacement) {
        // The placeholder must have a parent; without one, parent is null and the next call throws
        // NullPointerException.
        ViewGroup parent = (ViewGroup)placeholder.getParent();
        int index = parent.indexOfChild(placeholder);
        ViewGroup.LayoutParams params = placeholder.getLayoutParams();
        // Removing first keeps index valid, so the replacement ends up exactly where the
        // placeholder was.
        parent.removeViewAt(index);
        parent.addView(replacement, index, params);
    }

    public static void removeFromSuperView(View view) {
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup)view.getParent()).removeView(view);
    }

    /**
     * The pane orientation code for a view of this size: 1 landscape (wider than tall), else 2
     * portrait.
     */
    public static int orientationForSize(Size size) {
        // A square size counts as portrait.
        return size.width > size.height ? 1 : 2;
    }
}
