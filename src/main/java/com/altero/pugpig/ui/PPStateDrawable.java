package com.altero.pugpig.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.altero.pugpig.app.Application;

/**
 * An icon drawn in one colour, with an optional second image shown while selected. It is drawn
 * faded while its view is disabled.
 */
public class PPStateDrawable extends Drawable {
    /**
     * 77 of 255 is about 30% opacity.
     */
    private static final int DISABLED_ALPHA = 77;

    private final Drawable normal;
    private final Drawable selected;
    private boolean isSelected;

    public PPStateDrawable(int drawableRes, int tintColor) {
        this(drawableRes, tintColor, 0);
    }

    /**
     * selectedDrawableRes 0 keeps the normal image when selected.
     */
    public PPStateDrawable(int drawableRes, int tintColor, int selectedDrawableRes) {
        Resources res = Application.context().getResources();
        // mutate() gives this drawable its own state, so its tint and alpha do not change other
        // drawables loaded from the same resource.
        normal = res.getDrawable(drawableRes, null).mutate();
        selected = selectedDrawableRes != 0 ? res.getDrawable(selectedDrawableRes, null).mutate() : null;
        // This calls the overridden setColorFilter, which relies on normal and selected already
        // being assigned above.
        setColor(tintColor);
    }

    /**
     * The colour replaces the image's own, keeping its shape.
     */
    public void setColor(int color) {
        setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    public void setSelected(boolean newSelected) {
        isSelected = newSelected;
        invalidateSelf();
    }

    private Drawable current() {
        return (isSelected && selected != null) ? selected : normal;
    }

    @Override
    public void draw(Canvas canvas) {
        current().draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        // Both images get the alpha, so switching selection keeps the disabled fade.
        normal.setAlpha(alpha);
        if (selected != null) selected.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Both images are tinted, so the selected image takes the same colour.
        normal.setColorFilter(colorFilter);
        if (selected != null) selected.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() { return current().getIntrinsicWidth(); }

    @Override
    public int getIntrinsicHeight() { return current().getIntrinsicHeight(); }

    @Override
    protected void onBoundsChange(android.graphics.Rect bounds) {
        // Both images are sized now, so switching selection needs no new bounds.
        normal.setBounds(bounds);
        if (selected != null) selected.setBounds(bounds);
    }

    @Override
    public boolean isStateful() { return true; }

    /** Fades the icon when the state has no enabled flag, as a disabled view's has not. */
    @Override
    protected boolean onStateChange(int[] state) {
        boolean enabled = false;
        // A state without state_enabled, including an empty one, counts as disabled.
        for (int s : state)
            enabled |= s == android.R.attr.state_enabled;
        setAlpha(enabled ? 255 : DISABLED_ALPHA);
        return true;
    }
}
