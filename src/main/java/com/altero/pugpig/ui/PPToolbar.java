/*
 * Themed app toolbar that takes its colours, font, navigation icon and menu icons from the current
 * PPTheme, using keys built from a prefix ("Toolbar" unless the theme_prefix attribute or
 * setThemePrefix gives another). styleToolbar reads those keys and falls back to built-in defaults
 * per prefix; setIcons turns a "Name[:action];..." string into menu items and keeps them in _icons
 * by lowercase name, so the setIcon*State methods can change them later. Each rebuild copies the
 * old items' state onto the new ones. Clicks go to the delegate first and then to
 * PPToolbarIcons.handleClick. onLayout records the first width and rebuilds the icons, so
 * show-as-action choices use the real width.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPWindowUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class PPToolbar extends Toolbar {

    /**
     * Compiled once and reused for every icon entry, to split "Name:action" into its two parts.
     */
    private static Pattern _colonSplit = Pattern.compile(":");

    private int _logoResource = 0;
    /**
     * Used by every icon drawable created later and by the title text colour; theme TintColor
     * replaces it in styleToolbar.
     */
    private int _tintColor = Color.WHITE;

    private PPToolbarDelegate _delegate   = null;
    /**
     * Last string passed to setIcons, even null; resetIcons replays it to rebuild the menu.
     */
    private String _requestedIcons        = null;
    /**
     * Lowercase icon name to its current MenuItem, replaced wholesale at the end of each setIcons;
     * the per-icon setters only act on names found here.
     */
    private HashMap<String, MenuItem> _icons = new HashMap<>();

    /**
     * Lowercase names that setIcons skips; changes take effect only at the next rebuild.
     */
    private ArrayList<String> _invalidIcons = new ArrayList<>();
    /**
     * Kept so setTitle can look up the font key again after the title view changes.
     */
    private String themePrefix = "Toolbar";

    public PPToolbar(Context context) {
        super(context);
        initToolbar(context, null);
    }

    public PPToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initToolbar(context, attrs);
    }

    public PPToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initToolbar(context, attrs);
    }

    /**
     * A missing or empty theme_prefix attribute falls back to "Toolbar", so every key is then
     * "Toolbar.BackgroundColor" and so on.
     */
    private void initToolbar(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PPToolbar);
        String prefix = a.getString(R.styleable.PPToolbar_theme_prefix);
        a.recycle();
        if (prefix == null || "".equals(prefix)) {
            prefix = "Toolbar";
        }
        styleToolbar(prefix);
        themePrefix = prefix;
    }

    /**
     * Styles the toolbar by another theme key family, e.g. "Picker.Toolbar" for a toolbar made in
     * code or "Scrapbook.Toolbar" for the reader's toolbar on the scrapbook screen.
     */
    public void setThemePrefix(String prefix) {
        // Restyles at once, including clearing and rebuilding the menu through setIcons.
        styleToolbar(prefix);
        themePrefix = prefix;
    }

    public void setDelegate(PPToolbarDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * The delegate gets first chance; only when it is absent or returns false is the default
     * handler tried, and false is returned when neither claims the name so the menu click is not
     * consumed.
     */
    private boolean handleIconClick(String name) {
        if ((_delegate == null || !_delegate.handleIconClick(name)) &&
                !PPToolbarIcons.handleClick(name)) {
            Helper.Log("%s does not have a click handler", name);
            return false;
        }
        return true;
    }

    /**
     * Each colour is applied only when the theme defines it, so otherwise the current value stays.
     * TintColor is applied before TextColor because setTintColor also sets the title colour, so a
     * themed TextColor wins. The tint is also set before the navigation icon and menu icons are
     * built, so their new drawables start with it.
     */
    private void styleToolbar(String type) {
        PPTheme theme = PPTheme.currentTheme();
        // NO_COLOR_PROVIDED means the theme has no colour for the key
        int backgroundColor = theme.colorForKey(String.format("%s.BackgroundColor", type));
        if (backgroundColor != PPColorUtils.NO_COLOR_PROVIDED) {
            setBackgroundColor(backgroundColor);
        }
        int iconTintColor = theme.colorForKey(String.format("%s.TintColor", type));
        if (iconTintColor != PPColorUtils.NO_COLOR_PROVIDED) {
            setTintColor(iconTintColor);
        }
        int titleColor = theme.colorForKey(String.format("%s.TextColor", type));
        if (titleColor != PPColorUtils.NO_COLOR_PROVIDED) {
            setTitleTextColor(titleColor);
        }
        // The font is always applied, using an 18 size when the theme has no entry.
        Font titleFont = theme.fontForKey(String.format("%s.Font", type), 18f);
        setTitleFont(titleFont);
        // A theme entry that is not a String fails here with a ClassCastException.
        String navigationIcon = (String)theme.entryForKey(String.format("%s.NavigationIcon", type));
        // A null or empty entry falls back to the built-in default for this prefix, which may
        // itself be null and then clears the icon.
        if (navigationIcon == null || navigationIcon.equals("")) {
            navigationIcon = navigationIconIfNotDefined(type);
        }
        setNavigationIcon(navigationIcon);
        String iconString = (String)theme.entryForKey(String.format("%s.Icons", type));
        if (iconString == null || iconString.equals("")) {
            iconString = iconsIfNotDefined(type);
        }
        setIcons(iconString);
    }


    /**
     * Built-in navigation icon per known prefix; any other prefix, including the plain "Toolbar",
     * gives null and so no navigation icon.
     */
    private String navigationIconIfNotDefined(String type) {
        String iconString = null;
        switch (type) {
            case "Picker.Toolbar":
                // none on this view, no default
                break;
            case "TableOfContents.Toolbar":
                String returnTO = "Home";
                // With continuous publishing the contents screen shows Refresh instead of Home.
                if (PPConfig.sharedConfig().continuousPublishing()) {
                    returnTO = "Refresh";
                }
                iconString = returnTO;
                break;
            case "Document.Toolbar":
                iconString = "Table of Contents";
                break;
            case "Settings.Toolbar":
                iconString = "Home";
                break;
            case "Settings.Details.Toolbar":
                iconString = "Back";
                break;
            case "Scrapbook.Toolbar":
                iconString = "Home";
                break;
        }
        return iconString;
    }

    /**
     * Built-in icon list per prefix. For "Document.Toolbar" without continuous publishing the
     * result is "ScrapbookToggle;Search;Audio;Share;Thumbnails:ALWAYS"; with it,
     * ";Account;Settings" is appended. Null means an empty menu.
     */
    private String iconsIfNotDefined(String type) {
        String iconString = null;
        switch (type) {
            case "Picker.Toolbar":
                iconString = "Scrapbook:ALWAYS;" +
                "Account:ALWAYS;" +
                "Settings:ALWAYS";
                break;
            case "TableOfContents.Toolbar":
                break;

            case "Document.Toolbar":
                iconString = "ScrapbookToggle;";
                iconString += "Search;";
                iconString += "Audio;";
                iconString += "Share;";
                iconString += "Thumbnails:ALWAYS";
                if (PPConfig.sharedConfig().continuousPublishing()) {
                    iconString += ";Account;";
                    iconString += "Settings";
                }
                break;
            case "Settings.Details.Toolbar":
            case "Settings.Toolbar":
                break;
            case "Scrapbook.Toolbar":
                // The scrapbook screen reuses the document list by recursing once with that
                // prefix.
                iconString = iconsIfNotDefined("Document.Toolbar");
                break;
        }
        return iconString;
    }

    /**
     * A name that PPToolbarIcons does not know, or null, yields resource 0 and removes both the
     * icon and its click listener. For example "Home" maps to the home drawable and clicks report
     * "home".
     */
    public void setNavigationIcon(String type) {
        final int resource = PPToolbarIcons.iconResourceID(type);
        if (resource != 0) {

            // Lowercased so handleIconClick gets the same form as menu icons; type cannot be null
            // here because iconResourceID returns 0 for null.
            final String fIcon = type.toLowerCase();

                super.setNavigationIcon(new PPStateDrawable(resource, _tintColor));

                super.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        handleIconClick(fIcon);
                }
            });
            // Applies the tint again so that API 16 and below also get the colour filter.
            colorNavigationIcon();
        } else {
            super.setNavigationIcon(null);
            super.setNavigationOnClickListener(null);
        }
    }

    /**
     * Rebuilds the whole menu from the string. For example "Search;Thumbnails:ALWAYS" gives
     * "search" with no action, so IF_ROOM (or NEVER when narrow), and "thumbnails" with
     * SHOW_AS_ACTION_ALWAYS. Entries that are not visible or are marked invalid are dropped, and
     * null leaves the menu and _icons empty.
     */
    public void setIcons(String iconString) {
        _requestedIcons = iconString;
        HashMap<String, MenuItem> newIcons = new HashMap<String, MenuItem>();
        Menu menu = this.getMenu();
        menu.clear();
        // Lets items pushed into the overflow popup keep their icons.
        setIconsVisibleInOverflowPopup(menu);
        if (iconString != null) {
            String[] listIcons = iconString.split(";");
            for(int i = 0; i < listIcons.length; ++i) {
                // An empty entry such as the middle of "a;;b" yields the name "", which
                // iconVisible rejects; trailing empty entries are already dropped by String.split.
                String[] iconInfo = _colonSplit.split(listIcons[i]);

                String name = null;
                String action = null;

                if (iconInfo.length > 0) {
                    name = iconInfo[0].toLowerCase();
                }

                if (iconInfo.length > 1) {
                    action = iconInfo[1];
                }

                // iconVisible returns false for unknown names, which also guarantees the text and
                // icon resource lookups below are non-zero.
                if (name != null && PPToolbarIcons.iconVisible(name) && !_invalidIcons.contains(name.toLowerCase())) {
                    // All items share group 0 and id 0; the order argument i keeps them in string
                    // order.
                    MenuItem item = menu.add(0, 0, i, PPToolbarIcons.textResourceID(name));
                    // The third resource is the selected variant, or 0 for icons that have none.
                    item.setIcon(new PPStateDrawable(PPToolbarIcons.iconResourceID(name), _tintColor, PPToolbarIcons.selectedIconResourceID(name)));
                    int showAs = PPToolbarIcons.iconAction(action);
                    // Only IF_ROOM is downgraded when space may be short; explicit ALWAYS and
                    // NEVER are kept.
                    if (dontShowAsMightNotHaveEnoughRoom() && showAs == MenuItem.SHOW_AS_ACTION_IF_ROOM){
                        showAs = MenuItem.SHOW_AS_ACTION_NEVER;
                    }
                    item.setShowAsAction(showAs);

                    final String fName = name;
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return handleIconClick(fName);
                        }
                    });

                    // Reset settings from _icons for resizing menu
                    if (_icons.containsKey(name)) {
                        // Copies drawable, enabled, visible and title from the item of the same
                        // name in the previous build, so selected states, custom drawables and
                        // texts set earlier survive a rebuild such as the one after a layout
                        // change.
                        MenuItem oldItem = _icons.get(name);
                        item.setIcon(oldItem.getIcon());
                        item.setEnabled(oldItem.isEnabled());
                        item.setVisible(oldItem.isVisible());
                        item.setTitle(oldItem.getTitle());
                    }

                    newIcons.put(name, item);
                }
            }
            // Tints the new items and the overflow button; skipped when the string is null.
            colorIcons();
        }
        _icons = newIcons;
    }

    @Override
    public void setLogo(int resource) {
        // Remembered so setTitle can bring the logo back when the title is empty.
        _logoResource = resource;

        super.setLogo(resource);
        ImageView logoView = logoView();
        if(logoView != null) {
            // The logo view is reached by reflection; when it is found, its height comes from
            // toolbar_logo_height and it is drawn from its start.
            ViewGroup.LayoutParams lp = logoView.getLayoutParams();
            lp.height = (int) Application.context().getResources().getDimension(R.dimen.toolbar_logo_height);
            logoView.setLayoutParams(lp);
            logoView.setScaleType(ImageView.ScaleType.FIT_START);
        }
    }

    public void setTitle(String title) {
        super.setTitle(title);

        // The logo is shown only while there is no title text; a non-empty title removes it.
        if(_logoResource != 0 && (title == null || title.equals(""))) {
            super.setLogo(_logoResource);
        } else {
            super.setLogo(null);
            // setTitleFont does nothing while no title view exists, so the font is applied again
            // once a title has been set.
            setTitleFont(PPTheme.currentTheme().fontForKey(String.format("%s.Font", themePrefix), 18f));
        }
    }

    /**
     * Recolours the title and the navigation icon at once; menu icons take the new tint only when
     * colorIcons runs in the next setIcons.
     */
    public void setTintColor(int color) {
        _tintColor = color;
        super.setTitleTextColor(_tintColor);
        colorNavigationIcon();
    }

    public TextView titleView() {
        TextView title = null;
        try {
            // Reads the private title view of the superclass by reflection; any failure returns
            // null, which callers check.
            Field field = getClass().getSuperclass().getDeclaredField("mTitleTextView");
            field.setAccessible(true);
            title = (TextView) field.get(this);
        } catch(Exception e) {}

        return title;
    }

    public ImageView logoView() {
        ImageView logo = null;
        try {
            Field field = getClass().getSuperclass().getDeclaredField("mLogoView");
            field.setAccessible(true);
            logo = (ImageView) field.get(this);
        } catch(Exception e) {}

        return logo;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    public int backgroundColor() {
        // Only a plain colour background has a readable colour.
        if ((getBackground() instanceof ColorDrawable)) {
            return ((ColorDrawable) getBackground()).getColor();
        } else {
            // Same marker that styleToolbar treats as "no colour", returned when the
            // background is not a plain colour.
            return PPColorUtils.NO_COLOR_PROVIDED;
        }
    }

    public void setTitleFont(Font font) {
        TextView title = titleView();
        if (title != null) {
            // The size is applied in pixels; font must not be null.
            title.setTypeface(font.typeface);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
        }
    }

    private void colorNavigationIcon() {
        Drawable drawable = getNavigationIcon();
        if (drawable == null) return;

        if(drawable instanceof PPStateDrawable) {
            // On API 16 and below the drawable also gets a SRC_ATOP colour filter besides
            // setColor.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)  {
                drawable.setColorFilter(_tintColor, PorterDuff.Mode.SRC_ATOP);
            }
            ((PPStateDrawable)drawable).setColor(_tintColor);
        }
    }

    /**
     * Same tinting as for the navigation icon, applied to each menu item that uses a
     * PPStateDrawable, then to the overflow button of the top activity.
     */
    private void colorIcons() {
        for(int i = 0; i < getMenu().size(); ++i) {
            Drawable drawable = getMenu().getItem(i).getIcon();
            if (drawable instanceof PPStateDrawable) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)  {
                    drawable.setColorFilter(_tintColor, PorterDuff.Mode.SRC_ATOP);
                }
                ((PPStateDrawable)drawable).setColor(_tintColor);
            }
        }
        colorOverflowIcon();
    }

    private void colorOverflowIcon() {
        PPWindowUtils.setOverflowButtonColor(Application.topActivity(), _tintColor);
    }

    /**
     * Turns on icons in the overflow popup through a hidden MenuBuilder method found by
     * reflection; any failure is ignored and icons then show as text only.
     */
    private void setIconsVisibleInOverflowPopup(Menu menu) {
        if (menu instanceof MenuBuilder) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds from the last requested string, so visibility, validity and room checks run again
     * while item state is carried over.
     */
    public void resetIcons() {
        setIcons(_requestedIcons);
    }

    /**
     * Names are matched in lowercase; unknown names are ignored, and invalidateSelf makes the
     * drawable redraw with the new state.
     */
    public void setIconEnabledState(String iconString, boolean state) {
        iconString = iconString.toLowerCase();
        if (_icons.containsKey(iconString)) {
            _icons.get(iconString).setEnabled(state);
            _icons.get(iconString).getIcon().invalidateSelf();
        }
    }

    public void setIconVisibleState(String iconString, boolean state) {
        iconString = iconString.toLowerCase();
        if (_icons.containsKey(iconString)) {
            _icons.get(iconString).setVisible(state);
            _icons.get(iconString).getIcon().invalidateSelf();
        }
    }

    /**
     * Expects the item's drawable to be a PPStateDrawable; one replaced through setIconDrawable
     * with another type would fail this cast.
     */
    public void setIconSelectedState(String iconString, boolean state) {
        iconString = iconString.toLowerCase();
        if(_icons.containsKey(iconString)) {
            ((PPStateDrawable)_icons.get(iconString).getIcon()).setSelected(state);
            _icons.get(iconString).getIcon().invalidateSelf();
        }
    }

    public void setIconDrawable(String iconString, Drawable drawable) {
        iconString = iconString.toLowerCase();
        if(_icons.containsKey(iconString)) {
            _icons.get(iconString).setIcon(drawable);
            _icons.get(iconString).getIcon().invalidateSelf();
        }
    }

    /**
     * Keeps each name at most once; the change shows only after setIcons or resetIcons.
     */
    public void setIconValidity(String iconString, boolean valid) {
        iconString = iconString.toLowerCase();
        if (valid && _invalidIcons.contains(iconString)) {
            _invalidIcons.remove(iconString);
        } else if (!valid && !_invalidIcons.contains(iconString)) {
            _invalidIcons.add(iconString);
        }
    }

    /**
     * The new title is carried over to the rebuilt item by setIcons.
     */
    public void setIconText(String iconString, String text) {
        iconString = iconString.toLowerCase();
        if (_icons.containsKey(iconString)) {
            _icons.get(iconString).setTitle(text);
        }
    }

    /**
     * Worked example: at density 2, 250dp is 500 px, so a 480 px wide toolbar sends IF_ROOM icons
     * to the overflow; on a phone, a width less than at first layout does the same.
     */
    private boolean dontShowAsMightNotHaveEnoughRoom() {
        // under 250dp, or on a phone narrower than at first layout, icons may not fit
        PPTheme theme = (PPTheme)PPTheme.sharedInstance;
        // Before first layout initialWidth is -1, so only the 250dp test can apply; the first layout
        // places the icons again.
        return getWidth() < theme.scaleToDisplayDensity(250f) || (!theme.isTablet() && getWidth() < initialWidth);
    }

    /**
     * -1 until the first layout with changed bounds records the width; afterwards it never
     * changes.
     */
    private int initialWidth = -1;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // From KitKat on, the bar lays out normally and then rebuilds the icons whenever its
        // bounds change.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.onLayout(changed, left, top, right, bottom);
            if(changed) {
                // if initialWidth has not been set this is the first time, set it
                if (initialWidth < 0) {
                    initialWidth = right - left;
                }
                // icons set while the width was still unknown are placed again for the width now known
                resetIcons();
            }
        } else {
            // before KitKat, stretch a match_parent toolbar to its parent's width
            int parentWidth = ((View) getParent()).getWidth();
            // Once the width is set explicitly it is no longer MATCH_PARENT, so later passes take
            // the else branch; the pass that changes it skips super.onLayout and relies on the new
            // layout request.
            if (getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT && parentWidth != getWidth()) {
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = parentWidth;
                setLayoutParams(params);
            } else {
                super.onLayout(changed, left, top, right, bottom);
                if(changed) {
                    // if initialWidth has not been set this is the first time, set it
                    if (initialWidth < 0) {
                        initialWidth = right - left;
                    }
                    // Here the rebuild is posted 100 ms later on the Handler of the current thread
                    // rather than run during layout.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetIcons();
                        }
                    }, 100);
                }
            }
        }
    }
}
