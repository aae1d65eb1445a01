package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

/**
 * The theme settings, read once from the property list "Theme.plist" in the assets folder: a
 * dictionary of keys such as "Picker.FilterTabs.TextColor". Colours are colour strings
 * (PPColorUtils), fonts are "family size" (for example "sans-serif-medium 14", the size in design
 * points), images are drawable names. A missing colour reads as 0x00010101, "no colour".
 * Sizes in design points are scaled to the screen by its shorter side against a 320 point design.
 */
public class PPTheme extends Theme {
    /**
     * Design points are scaled against this width. A 1080 x 1920 screen gives 1080 / 320 = 3.375
     * pixels a point, so a 14 point font is 47.25 pixels.
     */
    private static final float DESIGN_WIDTH = 320f;
    private static final float DEFAULT_FONT_SIZE = 14f;

    private Dictionary _themeDict;

    PPTheme() {
        // The root of the property list must be a dictionary; any other root type makes this cast
        // throw ClassCastException.
        _themeDict = (Dictionary) PropertyList.withContentsOfURL(URLUtils.URLWithString("file:///android_asset/Theme.plist"));
        // A missing theme reads as every key absent
        if (_themeDict == null)
            _themeDict = new Dictionary();
    }

    /** The shared theme; replaces a plain Theme made earlier by Theme.currentTheme(). */
    public static PPTheme currentTheme() {
        // A null shared instance also fails this test, so the first call makes the theme as well.
        if (!(sharedInstance instanceof PPTheme))
            sharedInstance = new PPTheme();
        return (PPTheme) sharedInstance;
    }

    public Object entryForKey(String key) {
        return _themeDict.objectForKey(key);
    }

    public int colorForKey(String key) {
        // A theme value that is not a string makes this cast throw ClassCastException.
        String value = (String) entryForKey(key);
        return value == null ? PPColorUtils.NO_COLOR_PROVIDED : PPColorUtils.colorFromString(value);
    }

    public int colorForKey(String key, int defaultColor) {
        int color = colorForKey(key);
        // Only the no-colour marker is replaced by defaultColor; every other colour, transparent
        // included, is kept.
        return color == PPColorUtils.NO_COLOR_PROVIDED ? defaultColor : color;
    }

    public boolean booleanForKey(String key, boolean defaultValue) {
        Boolean value = (Boolean) entryForKey(key);
        return value == null ? defaultValue : value;
    }

    /** The font of the key, or null when the theme has none; a font without a size takes defaultSize. */
    public Font fontForKeyIfItExists(String key, float defaultSize) {
        String value = (String) entryForKey(key);
        if (value == null)
            return null;
        // The first word is the family and the last the size, and words between are ignored.
        // "serif 16" gives serif at 16 points, and "serif" alone takes defaultSize. A last word
        // that is not a number throws NumberFormatException.
        String[] parts = value.trim().split("\\s+");
        float size = parts.length > 1 ? Float.parseFloat(parts[parts.length - 1]) : defaultSize;
        // The size is in design points, so it scales with the screen's shorter side and not with
        // its density.
        return new Font(parts[0], Typeface.NORMAL, scaleToDisplaySize(size));
    }

    public Font fontForKey(String key, float defaultSize) {
        Font font = fontForKeyIfItExists(key, defaultSize);
        // Without a theme entry the default typeface is used, at the default size scaled the same
        // way.
        return font != null ? font : new Font(Typeface.DEFAULT, scaleToDisplaySize(defaultSize));
    }

    public Font fontForKey(String key) {
        return fontForKey(key, DEFAULT_FONT_SIZE);
    }

    /** The drawable named by the key, or 0. */
    public int imageForKey(String key) {
        return imageForResourceName((String) entryForKey(key));
    }

    /** The drawable resource of that name, or 0. */
    public int imageForResourceName(String name) {
        Context context = Application.context();
        // getIdentifier returns 0 when the package has no drawable of that name.
        return name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private static DisplayMetrics displayMetrics() {
        return Application.context().getResources().getDisplayMetrics();
    }

    /** Density-independent pixels to pixels. */
    public float scaleToDisplayDensity(float dp) {
        // Density scaling is used for platform-sized elements, such as the toolbar and document
        // buttons, which must not grow with the screen.
        return dp * displayMetrics().density;
    }

    /** Pixels per design point: the screen's shorter side against the design width. */
    public float displayScale() {
        DisplayMetrics metrics = displayMetrics();
        // Taking the shorter side keeps the scale the same in portrait and landscape, so a
        // rotation does not resize fonts or gutters.
        return Math.min(metrics.widthPixels, metrics.heightPixels) / DESIGN_WIDTH;
    }

    /** Design points to pixels. */
    public float scaleToDisplaySize(float size) {
        return size * displayScale();
    }

    /** Space between the screen edge and the first button of a row. */
    public float outerGutter() {
        return scaleToDisplaySize(10f);
    }

    public float buttonSpacing() {
        return scaleToDisplaySize(4f);
    }

    /** Room kept below a cover for its document buttons. */
    public float documentButtonsSpace() {
        return scaleToDisplayDensity(44f);
    }

    /** The material toolbar height. */
    public float toolbarHeight() {
        return scaleToDisplayDensity(56f);
    }

    /** A label with the font and text colour of "<name>.Font" and "<name>.TextColor". */
    public Label labelWithName(String name, float defaultSize, int defaultColor) {
        Label label = new Label(Application.context());
        label.setFont(fontForKey(name + ".Font", defaultSize));
        label.setTextColor(colorForKey(name + ".TextColor", defaultColor));
        return label;
    }

    /** The "refreshed ... ago" label over the table of contents. */
    public void styleTableOfContentsRefresh(Label label) {
        label.setFont(fontForKey("TableOfContents.Refresh.Font", 12f));
        // An unset text colour is chosen to be readable on the table of contents background.
        label.setTextColor(colorForBackgroundColor(colorForKey("TableOfContents.Refresh.TextColor"),
                colorForKey("TableOfContents.BackgroundColor")));
    }

    /**
     * Colours a search control with "<prefix>.Search.BackgroundColor" when the theme has it; its
     * own background stays otherwise.
     */
    public void styleSearchControl(View searchControl, String prefix) {
        int color = colorForKey(prefix + ".Search.BackgroundColor");
        if (color != PPColorUtils.NO_COLOR_PROVIDED)
            searchControl.setBackgroundColor(color);
    }

    /** Gives a sound player the plain background colour "<prefix>.SoundPlayer.BackgroundColor", white by default. */
    public void styleSoundPlayer(View soundPlayer, String prefix) {
        soundPlayer.setBackgroundColor(colorForKey(prefix + ".SoundPlayer.BackgroundColor", 0xffffffff));
    }

    /**
     * An icon button that calls target's selector when clicked, tinted with color unless it is
     * the no-colour marker.
     */
    public static ImageView toolbarButtonWithImage(int imageRes, final Object target, final String selector, int padding, int color) {
        ImageView button = new ImageView(Application.context());
        button.setImageResource(imageRes);
        button.setPadding(padding, padding, padding, padding);
        if (color != PPColorUtils.NO_COLOR_PROVIDED)
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selector is called by name on target on the main thread, so it must name a
                // method of target.
                Dispatch.performSelectorOnMainThread(target, selector, null);
            }
        });
        return button;
    }

    /**
     * The colour, or when it is the no-colour marker a text colour readable on background (dark
     * on a background that is itself unset, as the app's theme is light).
     */
    public static int colorForBackgroundColor(int color, int background) {
        if (color != PPColorUtils.NO_COLOR_PROVIDED)
            return color;
        return background == PPColorUtils.NO_COLOR_PROVIDED ? PPColorUtils.darkTextColor()
                : PPColorUtils.textColorForBackgroundColor(background);
    }

    /**
     * Sets a background colour; a ripple or shape background is tinted so its ripple and outline
     * stay. The no-colour marker leaves the background as it is.
     */
    public static void setMaterialBackgroundColor(View view, int color) {
        if (color == PPColorUtils.NO_COLOR_PROVIDED)
            return;
        Drawable background = view.getBackground();
        if (background instanceof RippleDrawable || background instanceof GradientDrawable)
            background.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        else
            view.setBackgroundColor(color);
    }
}
