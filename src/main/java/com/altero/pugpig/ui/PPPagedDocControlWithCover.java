package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.util.Dictionary;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * This is a cover flow viewer. The cover view (inside its own container)
 * gets added as a child of the parent view.
 */
public class PPPagedDocControlWithCover extends PagedDocControlEx implements PPPagedDocControl {
    private static Pattern endBodyPattern;
    private HashSet<String> classesToAdd = new HashSet<String>();
    private HashSet<String> classesToRemove = new HashSet<String>();
    private Dictionary customInformationDictionary = new Dictionary();
    private boolean hasRegisteredForLoadEvents = false;

    private ImageView _coverView;
    private float _thumbScale;
    private float _thumbCenter;

    public PPPagedDocControlWithCover(Context context) {
        super(context);
        setup();
    }

    public PPPagedDocControlWithCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PPPagedDocControlWithCover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public void setup() {
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public void releaseMemory() {
        // Deliberately do nothing, we do not want to release any memory in cover flow mode
    }

    @Override
    public void setShowAllPanes(boolean showAllPanes) {}
    @Override
    public void setShowReflection(boolean showReflection) {}
    @Override
    public void setPageSeparation(EdgeInsets pageSeparation) {}

    @Override
    public void setThumbnailPositionWithTop(float top, float bottom) {
        // Both edges are clamped to 0..1 first, so scale and center stay fractions of the parent
        // height; top 0.2 and bottom 0.8 give scale 0.6 and center 0.5.
        top = capFloat(top);
        bottom = capFloat(bottom);
        setThumbScale(Math.abs(top - bottom));
        setThumbCenter(0.5f * (top + bottom));
    }

    /**
     * Caps float value between 0 and 1
     * @param val value to be capped
     * @return capped value
     */
    private float capFloat(float val) {
        if (val < 0) {
            val = 0;
        }
        if (val > 1) {
            val = 1;
        }
        return val;
    }

    @Override
    public void setDelegate(PPPagedDocControlDelegate _delegate) {
        // do nothing, doesn't have any delegate methods
    }

    @Override
    public PagedDocControlEx innerPagedDocControlEx() {
        return this;
    }

    @Override
    public boolean isFullPageMode() {
        return true;
    }

    @Override
    public float thumbPageNumber() {
        return pageNumber();
    }

    @Override
    public ImageView coverView() {
        // Created lazily and only once a parent exists; before attachment this returns null, so
        // callers must allow for that.
        if (_coverView == null && getParent() != null) {
            ViewGroup frameLayout = (ViewGroup)getParent();

            // embed the ImageView in a RelativeLayout
            RelativeLayout imageContainer = new RelativeLayout(getContext());
            // The container is added to the parent, not to this view, so the cover lies over or
            // under this control rather than inside it.
            frameLayout.addView(imageContainer);

            setCoverView(new ImageView(getContext()));
            imageContainer.addView(coverView());
        }

        return _coverView;
    }

    @Override
    public void setFullPageMode(boolean fullPageMode) {
        // do nothing, override mode
    }

    @Override
    public void setFullPageMode(boolean fullPageMode, boolean animate) {
        // do nothing, override mode
    }

    @Override
    public void addObserver(Object observer, String key, int options, Object context) {
        if (isObserverKeySupported(key)) {
            super.addObserver(observer, key, options, context);
        }
    }

    @Override
    public void removeObserver(Object observer, String key) {
        if (isObserverKeySupported(key)) {
            super.removeObserver(observer, key);
        }
    }

    /**
     * Mode and thumb keys are dropped because this control never changes them; a null key is never
     * passed on.
     */
    private boolean isObserverKeySupported(String key) {
        return key != null &&
                !key.equals("fullPageMode") &&
                !key.equals("isChangingMode") &&
                !key.equals("thumbPageNumber");
    }

    @Override
    public void addBodyClass(String clss) {
        // Splitting on single spaces yields empty strings for doubled spaces, and those empty
        // names are stored as well.
        String[] classes = clss.split(" ");
        for (String c : classes) {
            c = c.trim();
            // A class being added is taken out of the remove set, so the later call on a class
            // decides its final state.
            classesToAdd.add(c);
            classesToRemove.remove(c);
        }

        // Registration comes before the update so pages loaded later get the same script injected
        // on load.
        registerLoadEvent();
        updateCurrentPageView();
    }

    @Override
    public void removeBodyClass(String clss) {
        String[] classes = clss.split(" ");
        for (String c : classes) {
            c = c.trim();
            classesToRemove.add(c);
            classesToAdd.remove(c);
        }

        registerLoadEvent();
        updateCurrentPageView();
    }

    @Override
    public Dictionary customDataDictionary() {
        return customInformationDictionary;
    }

    @Override
    public void setCustomDataDictionary(Dictionary customDataDictionary) {
        customInformationDictionary = customDataDictionary;

        registerLoadEvent();
        updateCurrentPageView();
    }

    private void updateCurrentPageView() {
        WebView wv = (WebView)currentPageView;
        if (wv != null) {
            Dictionary dictionary = new Dictionary();
            // The current page is already visible, so it is told it is not in the background.
            dictionary.setBool(false, "ppIsBackground");

            String pageReadyScript = scriptWithDataDictionary(dictionary);
            wv.stringByEvaluatingJavaScriptFromString(pageReadyScript);

        }
    }

    private void registerLoadEvent() {
        // The flag makes repeated calls register the two load actions only once, and lets
        // unregister skip when nothing was added.
        if (!hasRegisteredForLoadEvents) {
            addActionForControlEvents(this, "runScriptOnLoadForeground", 4194304);
            addActionForControlEvents(this, "runScriptOnLoadBackground", 8388608);
            hasRegisteredForLoadEvents = true;
        }
    }

    @Override
    public void unregisterLoadEvent() {
        if (hasRegisteredForLoadEvents) {
            removeActionForControlEvents(this,"runScriptOnLoadForeground", 4194304);
            removeActionForControlEvents(this,"runScriptOnLoadBackground", 8388608);
            hasRegisteredForLoadEvents = false;
        }
    }

    /**
     * Insert the page script before the closing body tag of a page loaded in the foreground
     * @param html page html to modify
     */
    private void runScriptOnLoadForeground(StringBuilder html) {
        runScriptOnLoad(html, false);

    }

    /**
     * Insert the page script before the closing body tag of a page loaded in the background
     * @param html page html to modify
     */
    private void runScriptOnLoadBackground(StringBuilder html) {
        runScriptOnLoad(html, true);
    }

    private void runScriptOnLoad(StringBuilder html, boolean background) {
        // insert some extra script to add classes to body tag
        Dictionary dictionary = new Dictionary();
        dictionary.setBool(background, "ppIsBackground");
        String pageReadyScript = scriptWithDataDictionary(dictionary);

        // An empty script means no classes and no custom data, so the HTML is left untouched.
        if (pageReadyScript.length() > 0) {
            // Compiled once and shared by all instances; the match is case insensitive so upper
            // case body tags are found too.
            if (endBodyPattern == null) {
                endBodyPattern = Pattern.compile("</body>", Pattern.CASE_INSENSITIVE);
            }

            Matcher endBodyMatch = endBodyPattern.matcher(html);
            // Only the first closing body tag gets the script; without one the page is left
            // unchanged.
            if (endBodyMatch.find()) {
                html.insert(endBodyMatch.start(), String.format("<script>%s</script>", pageReadyScript));
            }
        }
    }

    /**
     * Return a string containing script to execute in a web view to add/remove classes to body tag
     * and to add a ppCustomData function. This script is inserted on load and also executed
     * on the current page view
     * @param dictionary dictionary containing data to add to ppCustomData function
     * @return string containing script to execute in as html script tag
     */
    private String scriptWithDataDictionary(Dictionary dictionary) {
        String script = "";
        if (classesToAdd.size() > 0) {
            script += String.format("document.body.classList.add(%s);", CSSClassStringFromSet(classesToAdd));
        }
        if (classesToRemove.size() > 0) {
            script += String.format("document.body.classList.remove(%s);", CSSClassStringFromSet(classesToRemove));
        }

        // Custom entries are merged after the background flag, so a custom entry with the same key
        // replaces it.
        dictionary.addEntriesFromDictionary(customInformationDictionary);
        if (dictionary.count() > 0) {
            JSONObject obj = new JSONObject(dictionary.map());
            // ppCustomData is defined only when there is at least one entry, including the
            // background flag.
            script += "function ppCustomData() { return " + obj.toString() + "; }";
        }
        return script;
    }

    /**
     * Converts a set to a comma separated list of strings each enclosed in single quotes
     * @param set set to turn into a string
     * @return comma separated list
     */
    private static String CSSClassStringFromSet(Set<String> set) {
        StringBuilder classes = new StringBuilder();
        for (String cssClass : set) {
            if (classes.length() > 0) {
                classes.append(", ");
            }
            // Names are quoted as given with no escaping, so each class becomes one JavaScript
            // string argument.
            classes.append("'");
            classes.append(cssClass);
            classes.append("'");
        }
        return classes.toString();
    }

    @Override
    public void destroy() {
        // stop listining for updates
        setMonitorPageUpdates(false);
        super.destroy();
    }

    @Override
    public void setPaywall(PaywallView paywallView) {}               // not supported

    @Override
    public void setDataSource(DocumentDataSource dataSource) {
        // Monitoring tracks whether a data source is set; destroy turns it off before the parent
        // tears down.
        setMonitorPageUpdates(dataSource != null); // start listining for data updates
        super.setDataSource(dataSource);
        // The control hides when it has no pages, and the cover, once attached, shows exactly when
        // the control is hidden.
        setVisibility(dataSource != null && dataSource.numberOfPages() != 0 ? VISIBLE : GONE);
        if (coverView() != null) {
            coverView().setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
        layoutSubviews();
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        resetCoverView();
    }

    /**
     * Layout the cover view starting at the top of the cover page and ending at the bottom.
     */
    private void resetCoverView() {
        // Skipped until the control is attached, since the cover needs the parent size.
        if(coverView() != null) {
            float parentHeight = ((ViewGroup)getParent()).getHeight();
            float parentWidth = ((ViewGroup)getParent()).getWidth();

            // Height follows the thumb scale; with parent height 1000 and scale 0.6, h is 600 and
            // w is 450, centered horizontally.
            float h = parentHeight * thumbScale();
            float w = h * .75f; // Do our best to maintain a 3:4 page ratio
            float x = 0.5f * (parentWidth - w);
            PPTheme theme = PPTheme.currentTheme();

            float yOffset = theme.scaleToDisplayDensity(30.0f) - PPTheme.currentTheme().documentButtonsSpace();
            // The thumb strip is 1.2 times the cover height, and the cover is centered vertically
            // within it, then lifted by the button space on tablets.
            float thumbsHeight = Math.round(1.2f * h);
            float thumbsTop = thumbCenter() * parentHeight - thumbsHeight * 0.5f + yOffset;
            float y = thumbsTop + thumbsHeight / 2.0f - h * 0.5f - (theme.isTablet() ? theme.documentButtonsSpace() : 0);

            ViewUtils.setViewFrame(coverView(), new Rect(x, y, w, h));
        }
    }

    public void setCoverView(ImageView _coverView) {
        this._coverView = _coverView;
    }

    public float thumbScale() {
        return _thumbScale;
    }

    public void setThumbScale(float _thumbScale) {
        this._thumbScale = _thumbScale;
    }

    public float thumbCenter() {
        return _thumbCenter;
    }

    public void setThumbCenter(float _thumbCenter) {
        this._thumbCenter = _thumbCenter;
    }

    @Override
    public PPUniquePageToken uniqueTokenForCurrentPage() {
        return PPUniquePageToken.uniqueTokenForCurrentPage(dataSource(), pageNumber());
    }

    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken token) {
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource());
        // A negative page number means the token was not found; the page is left unchanged and
        // false is returned.
        if (pageNumber > -1) {
            setPageNumber(pageNumber);
        }
        return pageNumber > -1;
    }
}
