package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.SnapshotCompletionCallback;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pager of a document: one web view a page, placed by the pane manager over the page's panes
 * side by side (or stacked, when the pane manager lays out vertically) in a scroll view that moves
 * a pane at a time. Web views are kept for the page shown and its two neighbours; while
 * snapshotting, the pages without snapshots are loaded one at a time in a background web view and
 * snapshotted into the image store through the pane manager.
 *
 * Control events: 1048576 when the page shown has loaded (sent with its URL); 4194304 and 8388608
 * with the HTML of a page about to load in the foreground or the background (a StringBuilder the
 * target may edit); 33554432 when the page shown is ready, its snapshots taken (sent with its
 * WebView). Observable keys: pageNumber, fractionalPageNumber, fractionalPaneNumber.
 *
 * A link goes to the delegate first; one it leaves that names a page of the document moves there,
 * any other opens outside the app. pugpig://&lt;command&gt; URLs go to the delegate as commands;
 * pugpig://close asks a PPPagedDocControlDelegate to close the document.
 */
@SuppressWarnings("deprecation")
public class PagedDocControlEx extends ScrollView implements PagedDocControl, Control {
    private static final String COMMAND_SCHEME = "pugpig";
    /**
     * Only the first match is used, and the script goes in right before it.
     */
    private static final Pattern END_BODY = Pattern.compile("</body>", Pattern.CASE_INSENSITIVE);

    // The web view of the page shown, null when there is none
    protected View currentPageView;

    private final Control.EventManager em = new Control.EventManager(this);
    private final Observable.ObservationManager om = new Observable.ObservationManager(this);
    private PagedDocControlDelegate delegate;
    private PagedDocControlNavigator navigator;
    private DocumentDataSource dataSource;
    private DocumentImageStore imageStore;
    /**
     * A single-pane partitioning is used until setPaneManager replaces it. It gets the data source
     * and image store when they are set.
     */
    private DocumentPaneManagement paneManager = new SinglePanePartitioning();

    /**
     * Keyed by page number. It only ever holds the page shown and the pages next to it.
     */
    private final HashMap<Integer, WebView> pageViews = new HashMap<Integer, WebView>();
    /**
     * These views have finished loading since their last loadPage, which takes them out again.
     */
    private final HashSet<WebView> loadedViews = new HashSet<WebView>();
    private WebView backgroundView;
    private boolean backgroundBusy;                 // the background view is loading or snapshotting
    /**
     * Each page is handed to the background view at most once until this set is cleared. That
     * happens on a new document, a change of orientation or startSnapshotting; a page update frees
     * its one page again.
     */
    private final HashSet<Integer> triedPages = new HashSet<Integer>(); // given to the background view

    private int paneNumber;
    /**
     * Portrait is assumed until the first layout measures the view.
     */
    private int orientation = 2;                    // the pane manager's code: 1 landscape, 2 portrait
    private float fontSize;
    private boolean scrollEnabled = true;
    private boolean userInteractionEnabled = true;
    private boolean snapshotting;
    private boolean imageViewingEnabled;
    private boolean monitorPageUpdates;
    private float downX, downY;
    /**
     * This is never reset, so the class name of each highlight stays unique while the control
     * lives.
     */
    private int highlightCount;

    private final HashSet<String> bodyClasses = new HashSet<String>();
    private final HashSet<String> removedBodyClasses = new HashSet<String>();
    private Dictionary customData = new Dictionary();

    public PagedDocControlEx(Context context) {
        super(context);
        initControl();
    }

    public PagedDocControlEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PagedDocControlEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    private void initControl() {
        setPagingEnabled(true);
        super.setDelegate(new ScrollViewDelegate() {
            public void scrollViewWillBeginDragging(ScrollView scrollView) {
            }

            public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {
                // A drag released without a fling gets no end-of-deceleration call, so the nearest
                // pane is settled here.
                if (!decelerate)
                    changePane(Math.round(fractionalPaneNumber()));
            }

            public void scrollViewDidScroll(ScrollView scrollView) {
                // Both values come from the scroll offset, so observers are told on every scroll
                // step, with a will and did pair for each key.
                willChangeValueForKey("fractionalPaneNumber");
                willChangeValueForKey("fractionalPageNumber");
                didChangeValueForKey("fractionalPaneNumber");
                didChangeValueForKey("fractionalPageNumber");
                if (navigator != null)
                    navigator.setFractionalPageNumber(fractionalPageNumber());
            }

            public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
            }

            public void scrollViewDidEndDecelerating(ScrollView scrollView) {
                changePane(Math.round(fractionalPaneNumber()));
            }
        });
    }

    public void setDelegate(PagedDocControlDelegate newDelegate) { delegate = newDelegate; }

    /**
     * The navigator is kept told of the pages, position, orientation and snapshots; when it is a
     * Control, its event 2 (value changed) moves the pager to the page it shows.
     */
    public void setNavigator(PagedDocControlNavigator newNavigator) {
        // The old navigator is unregistered first, so its value changes no longer move this pager.
        if (navigator instanceof Control)
            ((Control)navigator).removeActionForControlEvents(this, "navigatorChanged", 2);
        navigator = newNavigator;
        tellNavigator();
        if (navigator instanceof Control)
            ((Control)navigator).addActionForControlEvents(this, "navigatorChanged", 2);
    }

    private void navigatorChanged(Object sender) {
        setPageNumber(Math.round(navigator.fractionalPageNumber()), true);
    }

    private void tellNavigator() {
        if (navigator == null)
            return;
        // The thumbnail strip maps pages to panes itself and needs the pane manager for it.
        if (navigator instanceof PPPagedDocThumbnailControl)
            ((PPPagedDocThumbnailControl)navigator).setPaneManager(paneManager);
        navigator.setPageOrientation(orientation);
        navigator.setDataSource(imageStore);
        navigator.setNumberOfPages(numberOfPages());
        navigator.setPageNumber(pageNumber());
    }

    public DocumentDataSource dataSource() { return dataSource; }

    /**
     * Shows the first page of the new document; with none (null) no page change is reported.
     */
    public void setDataSource(DocumentDataSource newDataSource) {
        // willChange is paired with didChange below and is only sent when a document is set.
        if (newDataSource != null)
            willChangeValueForKey("pageNumber");
        // The old web views go before dataSource changes, because loadPage reads dataSource.
        removePageViews();
        triedPages.clear();
        dataSource = newDataSource;
        paneManager.setDataSource(newDataSource);
        paneNumber = 0;
        relayout();
        if (newDataSource != null)
            didChangeValueForKey("pageNumber");
        tellNavigator();
        snapshotNextPage();
    }

    public void setImageStore(DocumentImageStore store) {
        imageStore = store;
        paneManager.setImageStore(store);
        tellNavigator();
    }

    public DocumentPaneManagement paneManager() { return paneManager; }

    public void setPaneManager(DocumentPaneManagement pm) {
        paneManager = pm;
        pm.setImageStore(imageStore);
        pm.setDataSource(dataSource);
        tellNavigator();
    }

    public int numberOfPages() { return dataSource != null ? dataSource.numberOfPages() : 0; }

    public int numberOfPanes() { return paneManager.numberOfPanesInOrientation(orientation); }

    public int pageNumber() {
        // With no panes, for example no document, this reports page 0.
        return numberOfPanes() > 0 ? paneManager.pageForPaneNumber(paneNumber, orientation) : 0;
    }

    public int paneNumber() { return paneNumber; }

    /**
     * The position during a move: 2.5 is half way from pane 2 to pane 3.
     */
    public float fractionalPaneNumber() {
        int size = paneSize();
        // A pane width of 1080 with scrollX 2700 gives 2.5. Before layout, with size 0, it is the
        // current pane.
        return size > 0 ? (float)(vertical() ? getScrollY() : getScrollX()) / size : paneNumber;
    }

    public float fractionalPageNumber() {
        return numberOfPanes() > 0 ? paneManager.fractionalPageFromPane(fractionalPaneNumber(), orientation) : 0;
    }

    public void setPageNumber(int page) { setPageNumber(page, false); }

    /**
     * Moves to the first pane of the page, kept within the document.
     */
    public void setPageNumber(int page, boolean animated) {
        int pages = numberOfPages();
        // The page is clamped to the document: with 12 pages, 20 becomes 11 and -3 becomes 0. With
        // no pages nothing moves.
        if (pages > 0)
            moveToPane(paneManager.paneForPageNumber(Math.max(0, Math.min(page, pages - 1)), orientation), animated);
    }

    public Object savePosition() {
        return paneManager.persistentStateForPaneNumber(paneNumber, orientation);
    }

    public void restorePosition(Object position) {
        moveToPane(paneManager.paneFromPersistentState(position, orientation), false);
    }

    public View currentPageView() { return currentPageView; }

    private void moveToPane(int pane, boolean animated) {
        // The current pane changes before scrolling, so the page's web views exist before it comes
        // into view.
        changePane(pane);
        setContentOffset(offsetForPane(paneNumber), animated);
    }

    /**
     * Makes the pane (kept within the document) the current one; an animated move then only
     * catches up with it.
     */
    private void changePane(int pane) {
        // With no panes, min gives -1 and max lifts it to 0.
        pane = Math.max(0, Math.min(pane, numberOfPanes() - 1));
        if (pane == paneNumber)
            return;
        // This is worked out before paneNumber changes, so pageNumber() still gives the old page.
        boolean pageChanges = paneManager.pageForPaneNumber(pane, orientation) != pageNumber();
        if (pageChanges)
            willChangeValueForKey("pageNumber");
        paneNumber = pane;
        updatePageViews();
        if (pageChanges)
            didChangeValueForKey("pageNumber");
        if (navigator != null)
            navigator.setPageNumber(pageNumber());
    }

    private boolean vertical() {
        return paneManager.isVerticalLayout();
    }

    private int paneSize() {
        return vertical() ? getHeight() : getWidth();
    }

    private Size size() {
        return new Size(getWidth(), getHeight());
    }

    private Point offsetForPane(int pane) {
        // Panes are laid end to end: pane 3 of a 1080 wide pager starts at x 3240.
        return vertical() ? new Point(0, pane * getHeight()) : new Point(pane * getWidth(), 0);
    }

    /**
     * Called when the size changes; a change of orientation keeps the page shown.
     */
    @Override
    public void layoutSubviews() {
        int newOrientation = PPViewUtils.orientationForSize(size());
        if (newOrientation != orientation) {
            // The page is read before orientation changes, since the pane-to-page mapping depends
            // on orientation.
            int page = pageNumber();
            orientation = newOrientation;
            if (numberOfPanes() > 0)
                paneNumber = paneManager.paneForPageNumber(page, orientation);
            // Snapshots are kept for each orientation, so every page is tried again in the new
            // one.
            triedPages.clear();
            tellNavigator();
        }
        relayout();
        snapshotNextPage();
    }

    private void relayout() {
        Size size = size();
        int panes = numberOfPanes();
        // Five panes of a 1080 x 1920 pager give a 5400 x 1920 content size when laid out across.
        setContentSize(vertical() ? new Size(size.width, panes * size.height) : new Size(panes * size.width, size.height));
        updatePageViews();
        for (Map.Entry<Integer, WebView> entry : pageViews.entrySet())
            paneManager.displayWebView(entry.getValue(), entry.getKey(), size, orientation);
        if (backgroundView != null)
            paneManager.displayWebView(backgroundView, tag(backgroundView), size, orientation);
        // The content size may have changed, so the current pane's offset is set again.
        setContentOffset(offsetForPane(paneNumber), false);
    }

    /**
     * Keeps web views for the page shown and its neighbours (made and loaded in that order) and
     * tells of the page shown when its web view has already loaded.
     */
    private void updatePageViews() {
        int pages = numberOfPages();
        int page = pageNumber();
        for (Iterator<Map.Entry<Integer, WebView>> it = pageViews.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, WebView> entry = it.next();
            // Views for pages past the end are also dropped, for when the document has fewer pages
            // than before.
            if (Math.abs(entry.getKey() - page) > 1 || entry.getKey() >= pages) {
                removeWebView(entry.getValue());
                it.remove();
            }
        }
        // The current page is made and loaded first, then the next and then the previous.
        for (int p : new int[]{page, page + 1, page - 1}) {
            if (p >= 0 && p < pages && !pageViews.containsKey(p)) {
                WebView webView = newWebView(p, false);
                pageViews.put(p, webView);
                paneManager.displayWebView(webView, p, size(), orientation);
                loadPage(webView);
            }
        }
        WebView current = pageViews.get(page);
        if (current != currentPageView) {
            currentPageView = current;
            // A view still loading is reported from pageLoaded once it finishes.
            if (current != null && loadedViews.contains(current))
                pageShown(current);
        }
    }

    private WebView newWebView(int page, boolean background) {
        WebView webView = new WebView(getContext());
        // The tag holds the page number that tag() reads; the background view is retagged for each
        // page it loads.
        webView.setTag(page);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setTextZoom(textZoom());
        applyScrollEnabled(webView);
        webView.setWebViewClient(client);
        // The background view lies under the others.
        addView(webView, background ? 0 : getChildCount(), new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
        return webView;
    }

    private void removeWebView(WebView webView) {
        loadedViews.remove(webView);
        removeView(webView);
        webView.destroy();
    }

    private void removePageViews() {
        for (WebView webView : pageViews.values())
            removeWebView(webView);
        pageViews.clear();
        if (backgroundView != null)
            removeWebView(backgroundView);
        backgroundView = null;
        backgroundBusy = false;
        currentPageView = null;
    }

    private void loadPage(WebView webView) {
        // Taken out first so a reloading view does not count as loaded until it finishes again.
        loadedViews.remove(webView);
        webView.loadUrl(dataSource.urlForPageNumber(tag(webView)).toString());
    }

    private ArrayList<WebView> webViews() {
        ArrayList<WebView> webViews = new ArrayList<WebView>(pageViews.values());
        if (backgroundView != null)
            webViews.add(backgroundView);
        return webViews;
    }

    private static int tag(android.webkit.WebView webView) {
        return ((Number)webView.getTag()).intValue();
    }

    private final WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            openURL(url);
            // Returning true stops the web view from navigating, so every link in a page goes
            // through openURL. Links to other pages of the document therefore move the pager and
            // do not load in place.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
            // Only the page documents themselves are rewritten. Returning null lets the web view
            // load images, styles and frames itself.
            return request.isForMainFrame() ? pageResponse(request.getUrl().toString(), view == backgroundView) : null;
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            pageLoaded((WebView)view);
        }
    };

    /**
     * Reads the page itself, so that its HTML, with the page script before the end of the body,
     * can be edited by the targets of events 4194304 and 8388608 before it loads. This runs on a
     * thread of the web view's own.
     */
    private WebResourceResponse pageResponse(String url, boolean background) {
        byte[] data = DataUtils.dataWithContentsOfURL(URLUtils.URLWithString(url));
        // When the page cannot be read, the web view loads it itself, without the page script and
        // without events 4194304 or 8388608.
        if (data == null)
            return null;
        // The page is read as UTF-8 and served back declared as UTF-8.
        StringBuilder html = new StringBuilder(new String(data, StandardCharsets.UTF_8));
        String script = pageScript(background);
        Matcher endBody = END_BODY.matcher(html);
        // A page with no closing body tag gets no script, but the event is still sent.
        if (script.length() > 0 && endBody.find())
            html.insert(endBody.start(), "<script>" + script + "</script>");
        // Targets run on the web view's loading thread and must finish their edits before
        // returning, since the response is built right after.
        em.sendActionsForControlEvents(background ? 8388608 : 4194304, html);
        return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(html.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A page has loaded: it is measured (the panes move when its pane count changed), then the page
     * shown is told of and the others snapshotted.
     */
    private void pageLoaded(WebView webView) {
        if (webView != backgroundView && !pageViews.containsValue(webView))
            return;                                  // removed since it started loading
        loadedViews.add(webView);
        int page = pageNumber();
        // The position within the page is kept across a remeasure. With the page on panes 4 to 6
        // and pane 5 shown, the offset is 1. If the page now fits one pane, min(1, 0) puts the
        // pager on its first pane.
        int offset = paneNumber - paneManager.paneForPageNumber(page, orientation);
        if (numberOfPanes() > 0 && paneManager.layoutWebView(webView, size(), orientation)) {
            paneNumber = paneManager.paneForPageNumber(page, orientation) + Math.min(offset, paneManager.widthForPageNumber(page, orientation) - 1);
            relayout();
        }
        if (webView == currentPageView)
            pageShown(webView);
        else
            snapshot(webView);
    }

    private void pageShown(WebView webView) {
        em.sendActionsForControlEvents(1048576, dataSource.urlForPageNumber(tag(webView)));
        snapshot(webView);
    }

    public void startSnapshotting() {
        snapshotting = true;
        triedPages.clear();
        if (currentPageView != null && loadedViews.contains(currentPageView))
            snapshot((WebView)currentPageView);
        snapshotNextPage();
    }

    public void stopSnapshotting() { snapshotting = false; }

    /**
     * Takes the snapshots of a loaded web view when snapshotting; either way, the page shown is
     * then ready (event 33554432) and the background view goes on to the next page.
     */
    private void snapshot(final WebView webView) {
        // The orientation is taken now, so snapshots finished after a rotation are still filed
        // under the one they were taken in.
        final int o = orientation;
        final int page = tag(webView);
        SnapshotCompletionCallback done = view -> {
            if (view == currentPageView)
                em.sendActionsForControlEvents(33554432, view);
            else if (view == backgroundView) {
                backgroundBusy = false;
                snapshotNextPage();
            }
        };
        if (!snapshotting || imageStore == null || webView.getWidth() == 0 ||
            (webView != backgroundView && !paneManager.canTakeForegroundSnapshots())) {
            // Without snapshots the callback still runs, so the page shown still reports ready and
            // the background chain goes on.
            done.run(webView);
            return;
        }
        paneManager.takeSnapshotsForWebView(webView, size(), o, (offset, saved) -> {
            if (saved && navigator != null)
                navigator.newImageForPageNumber(page, offset, o);
        }, done);
    }

    /**
     * Loads the next page without snapshots, from the page shown on and given to the background
     * view once only, that has no web view of its own.
     */
    private void snapshotNextPage() {
        // A view not laid out yet (width 0) has no pane size to snapshot at.
        if (!snapshotting || backgroundBusy || imageStore == null || getWidth() == 0)
            return;
        int pages = numberOfPages();
        for (int i = 0; i < pages; i++) {
            // The search starts at the page shown and wraps round: with 10 pages and page 8 shown
            // it checks 8, 9, 0, 1 and so on.
            int p = (pageNumber() + i) % pages;
            // Pages with a web view of their own are skipped before being marked as tried. Pages
            // that already have snapshots are still marked.
            if (!pageViews.containsKey(p) && triedPages.add(p) && !paneManager.hasSnapshotsForPageNumber(p, orientation)) {
                if (backgroundView == null)
                    backgroundView = newWebView(p, true);
                // One background view is reused and retagged for each page.
                backgroundView.setTag(p);
                paneManager.displayWebView(backgroundView, p, size(), orientation);
                backgroundBusy = true;
                loadPage(backgroundView);
                return;
            }
        }
    }

    public void setImageViewingEnabled(boolean enabled) { imageViewingEnabled = enabled; }

    // onImageClick commands are passed on only while image viewing is enabled.
    private void openURL(String string) {
        URL url = URLUtils.URLWithString(string);
        if (url == null)
            return;
        if (COMMAND_SCHEME.equals(url.getProtocol())) {
            String command = url.getHost();
            // close is matched in any case and other commands exactly. A close the delegate does
            // not handle goes on as an ordinary command.
            if (command.equalsIgnoreCase("close") && delegate instanceof PPPagedDocControlDelegate &&
                ((PPPagedDocControlDelegate)delegate).documentDidRequestClose())
                return;
            if (delegate != null && (imageViewingEnabled || !command.equals("onImageClick")))
                delegate.documentDidExecuteCommand(this, url);
        }
        else if (delegate == null || !delegate.documentDidClickLink(this, url)) {
            // The fragment is dropped for the page lookup, so "page3.html#fig2" still finds
            // page3.html.
            int page = dataSource != null ? dataSource.pageNumberForURL(URLUtils.URLWithString(string.split("#")[0])) : -1;
            if (page >= 0)
                setPageNumber(page, true);
            else
                Application.openURL(url);
        }
    }

    public String stringByEvaluatingScript(String js) {
        return currentPageView != null ? ((WebView)currentPageView).stringByEvaluatingJavaScriptFromString(js) : null;
    }

    private void runScript(String js) {
        if (currentPageView != null)
            ((WebView)currentPageView).evaluateJavascript(js, null);
    }

    /**
     * The text size in percent of the pages' own; 0 (the setting not made) leaves it at 100.
     */
    public float fontSize() { return fontSize; }

    public void setFontSize(float newFontSize) {
        fontSize = newFontSize;
        for (WebView webView : webViews())
            webView.getSettings().setTextZoom(textZoom());
    }

    public void initFontSizeFromUserDefaults() {
        setFontSize(new UserDefaults().floatForKey("fontSize"));
    }

    private int textZoom() {
        // A font size of 120.4 gives a text zoom of 120; 0 or a negative size gives 100.
        return fontSize > 0 ? Math.round(fontSize) : 100;
    }

    /**
     * Adds the space separated CSS classes to the body of the pages, those loaded and those to
     * come; removeBodyClass takes them off.
     */
    public void addBodyClass(String classes) {
        changeBodyClasses(classes, bodyClasses, removedBodyClasses);
    }

    public void removeBodyClass(String classes) {
        changeBodyClasses(classes, removedBodyClasses, bodyClasses);
    }

    private void changeBodyClasses(String classes, Set<String> addTo, Set<String> takeFrom) {
        for (String c : classes.trim().split("\\s+")) {
            addTo.add(c);
            takeFrom.remove(c);
        }
        // Pages already loaded get the script now; pages still to load get it from pageResponse.
        runPageScript();
    }

    /**
     * The data the pages get from their function ppCustomData(), with ppIsBackground added.
     */
    public Dictionary customDataDictionary() { return customData; }

    public void setCustomDataDictionary(Dictionary newCustomData) {
        customData = newCustomData;
        runPageScript();
    }

    private void runPageScript() {
        for (WebView webView : pageViews.values())
            if (loadedViews.contains(webView))
                webView.evaluateJavascript(pageScript(false), null);
    }

    /**
     * The script that sets the body classes and defines ppCustomData(); empty until a body class or
     * custom data is given.
     */
    private String pageScript(boolean background) {
        // No script is inserted until a class or custom data is given, so pages are served
        // unchanged.
        if (bodyClasses.isEmpty() && removedBodyClasses.isEmpty() && customData.count() == 0)
            return "";
        StringBuilder script = new StringBuilder();
        // A class is never in both sets, because changeBodyClasses moves each class from one set
        // to the other.
        if (!bodyClasses.isEmpty())
            script.append("document.body.classList.add(").append(jsStrings(bodyClasses)).append(");");
        if (!removedBodyClasses.isEmpty())
            script.append("document.body.classList.remove(").append(jsStrings(removedBodyClasses)).append(");");
        Dictionary data = new Dictionary();
        data.setBool(background, "ppIsBackground");
        data.addEntriesFromDictionary(customData);
        script.append("function ppCustomData() { return ").append(new JSONObject(data.map())).append("; }");
        return script.toString();
    }

    private static String jsStrings(Set<String> strings) {
        StringBuilder list = new StringBuilder();
        for (String s : strings)
            list.append(list.length() > 0 ? "," : "").append(JSONObject.quote(s));
        return list.toString();
    }

    /**
     * While on, a page downloaded again (Document.PageUpdateNotification) is measured, snapshotted
     * and reloaded anew.
     */
    public void setMonitorPageUpdates(boolean monitor) {
        // Nothing is done when the setting is unchanged, so the observer is never added twice.
        if (monitor == monitorPageUpdates)
            return;
        monitorPageUpdates = monitor;
        if (monitor)
            NotificationCenter.addObserver(this, "pageUpdated", Document.PageUpdateNotification, null);
        else
            NotificationCenter.removeObserver(this, Document.PageUpdateNotification, null);
    }

    private void pageUpdated(Notification notification) {
        int page = dataSource != null ? dataSource.pageNumberForURL((URL)notification.userInfo().objectForKey("url")) : -1;
        if (page >= 0) {
            // The page's stored measurements are dropped, and it may be snapshotted again before
            // its web view reloads.
            paneManager.resetPageNumber(page);
            triedPages.remove(page);
            refreshPageNumber(page, 1);
            snapshotNextPage();
        }
    }

    /**
     * Reloads the web views of count pages from page on (dropping search highlights).
     */
    public void refreshPageNumber(int page, int count) {
        for (int p = page; p < page + count; p++)
            if (pageViews.containsKey(p))
                loadPage(pageViews.get(p));
    }

    public int addHighlightString(String term, int color) {
        // Numbers start at 1, and each call marks its matches with the class pp-highlight-N for
        // setColor and the scroll methods.
        int number = ++highlightCount;
        // Only the page shown is searched, and the term is escaped so it matches literally and
        // without case. Text inside scripts and styles is skipped, and text nodes without a match
        // are left as they are.
        runScript("(function(t,c,k){if(!t)return;var re=new RegExp(t.replace(/[.*+?^${}()|[\\]\\\\]/g,'\\\\$&'),'gi'),"
            + "w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false),ns=[],n;while((n=w.nextNode()))ns.push(n);"
            + "ns.forEach(function(n){if(/^(SCRIPT|STYLE)$/.test(n.parentNode.nodeName))return;"
            + "var s=n.nodeValue,f=document.createDocumentFragment(),i=0,m;re.lastIndex=0;"
            + "while((m=re.exec(s))){f.appendChild(document.createTextNode(s.substring(i,m.index)));"
            + "var e=document.createElement('span');e.className=k;e.style.backgroundColor=c;e.textContent=m[0];"
            + "f.appendChild(e);i=re.lastIndex;}"
            + "if(i){f.appendChild(document.createTextNode(s.substring(i)));n.parentNode.replaceChild(f,n);}});})("
            + JSONObject.quote(term) + "," + JSONObject.quote(cssColor(color)) + ",'pp-highlight-" + number + "')");
        return number;
    }

    public void setColor(int color, int highlightNumber, int occurrence) {
        runScript(withHighlight(highlightNumber, occurrence, "e.style.backgroundColor=" + JSONObject.quote(cssColor(color)) + ";"));
    }

    public boolean isScrollEnabled() { return scrollEnabled; }

    // Scrolls the page shown (not the pager) to the match
    public void scrollToHighlightNumber(int highlightNumber, int occurrence) {
        runScript(withHighlight(highlightNumber, occurrence, "e.scrollIntoView();"));
    }

    /**
     * Moves to the pane of the page shown that holds the match, once the page has told where it
     * is.
     */
    public void moveToPaneforHighlightNumber(int highlightNumber, int occurrence, final boolean animated) {
        final WebView webView = (WebView)currentPageView;
        if (webView == null)
            return;
        final int page = tag(webView);
        webView.evaluateJavascript(withHighlight(highlightNumber, occurrence, "var r=e.getBoundingClientRect();return "
            + (vertical() ? "r.top+window.scrollY;" : "r.left+window.scrollX;")), value -> {
            float position;
            try {
                // The page gives CSS pixels; scaling by density gives screen pixels. 400 at
                // density 2.625 is 1050, which with 1080 pixel panes is the page's first pane.
                position = Float.parseFloat(value) * getResources().getDisplayMetrics().density;
            } catch (NumberFormatException e) {
                // A missing match returns null, which comes back as the string "null" and fails to
                // parse.
                return;                              // no such match
            }
            // The page must still be the one shown when the answer arrives, or the pane would
            // belong to another page.
            if (webView == currentPageView && paneSize() > 0 && position >= 0)
                moveToPane(paneManager.paneForPageNumber(page, orientation) +
                    Math.min((int)(position / paneSize()), paneManager.widthForPageNumber(page, orientation) - 1), animated);
        });
    }

    private static String withHighlight(int highlightNumber, int occurrence, String body) {
        return "(function(){var e=document.getElementsByClassName('pp-highlight-" + highlightNumber + "')[" + occurrence + "];"
            + "if(!e)return null;" + body + "})()";
    }

    private static String cssColor(int color) {
        // The alpha is shifted with >>> so it stays positive: 0x80FF0000 gives
        // rgba(255,0,0,0.502). Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, (color >>> 24) / 255f);
    }

    /**
     * With scrolling off the pages do not scroll themselves (the pager still moves between them).
     */
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
        for (WebView webView : webViews())
            applyScrollEnabled(webView);
    }

    private void applyScrollEnabled(WebView webView) {
        // Only move events are eaten, so taps and links in the page still work.
        webView.setOnTouchListener(scrollEnabled ? null : (v, event) -> event.getActionMasked() == MotionEvent.ACTION_MOVE);
    }

    public void setUserInteractionEnabled(boolean enabled) { userInteractionEnabled = enabled; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While disabled, no touch reaches the pager or its pages.
        return userInteractionEnabled && super.dispatchTouchEvent(ev);
    }

    /**
     * A drag across the panes is left to the page, which may scroll that way.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !isDragging()) {
            float dx = Math.abs(ev.getX() - downX);
            float dy = Math.abs(ev.getY() - downY);
            // When the finger moves more across the panes' axis than along it, the page gets the
            // gesture.
            if (vertical() ? dx > dy : dy > dx)
                return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void destroy() {
        // Snapshotting is turned off first, so snapshot callbacks still pending cannot start a new
        // background load.
        snapshotting = false;
        setMonitorPageUpdates(false);
        removePageViews();
        // Unregisters this pager from the navigator's value change event.
        setNavigator(null);
        delegate = null;
    }

    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    public void sendActionsForControlEvents(int controlEvents) {
        // The control itself is sent as the event's value.
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void addObserver(Object observer, String key, int options, Object context) {
        om.addObserver(observer, key, options, context);
    }

    public void removeObserver(Object observer, String key) { om.removeObserver(observer, key); }

    public void willChangeValueForKey(String key) { om.willChangeValueForKey(key); }

    public void didChangeValueForKey(String key) { om.didChangeValueForKey(key); }
}
