/*
 * Keeps a shared analytics context dictionary (edition, page, screen, orientation, connectivity,
 * app and subscriber details) and gives empty bodies for most of the analytics event hooks. init
 * must run before the context is used: it replaces the context, restores the persisted subscriber
 * status, listens for connectivity changes and fills in connectivity and orientation. The screen
 * and page setters go through updateContextForPage, which merges the entries built by
 * contextForPage into the context and then drops the keys for whichever document or page is
 * absent. Many context changes end with a call to syncContext, which is empty here and is the hook
 * for passing the context on to a tracker.
 */
package com.altero.pugpig.net.analytics;

import android.content.res.Configuration;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;

/**
 * Subscriber status is a small state machine stored under the subscriber status key: None at
 * first, then set by trackLogin, trackSubscriptionPurchase or trackSingleIssuePurchase.
 */
public class KGAnalyticsContext implements KGAnalytics {
    static final String KGSubscriberTypeNone = "None";
    static final String KGSubscriberTypeSingle = "iTunesSinglePurchase";
    static final String KGSubscriberTypeiTunes = "iTunesSubscriber";
    static final String KGSubscriberTypeExisting = "ExistingSubscriber";

    /**
     * Keys of the shared context dictionary; every context entry in this class is stored under one
     * of these.
     */
    public class KGAnalyticsStrings {
        static final String KGAnalyticsCustomScheme = "http://schema.publisher.example/custom_analytics/";

        // A list of keys used in the context dictionary
        static final String KGAnalyticsContextEditionName    = "KGAnalyticsContextEditionName";
        static final String KGAnalyticsContextEditionUuid    = "KGAnalyticsContextEditionUuid";
        static final String KGAnalyticsContextEditionCost    = "KGAnalyticsContextEditionCost";
        static final String KGAnalyticsContextAppVersion     = "KGAnalyticsContextAppVersion";
        static final String KGAnalyticsContextAppName        = "KGAnalyticsContextAppName";
        static final String KGAnalyticsContextFeed           = "KGAnalyticsContextFeed";
        static final String KGAnalyticsContextOrientation    = "KGAnalyticsContextOrientation";
        /**
         * Filled from KGAnalyticsUtils.nameForConnection by updateConnectivity, both at init and
         * on reachability notifications.
         */
        static final String KGAnalyticsContextConnectivity   = "KGAnalyticsContextConnetivity";
        static final String KGAnalyticsContextPageType       = "KGAnalyticsContextPageType";
        /**
         * One-based and zero-padded to four digits, so page index 4 is stored as "0005".
         */
        static final String KGAnalyticsContextPageNumber     = "KGAnalyticsContextPageNumber";
        static final String KGAnalyticsContextPageName       = "KGAnalyticsContextPageName";
        /**
         * The same key is also used in UserDefaults, so the persisted status and the context entry
         * share one name.
         */
        static final String KGAnalyticsContextSubscriberStatus = "KGAnalyticsContextSubscriberStatus";
        static final String KGAnalyticsContextAuthor = "KGAnalyticsContextAuthor";
        static final String KGAnalyticsContextSection = "KGAnalyticsContextSection";
    }

    /**
     * Never null, because setContext swaps a null argument for an empty dictionary. Callers of
     * context() get this live object, so their writes change the shared state directly.
     */
    private Dictionary _context = new Dictionary();
    private Dictionary _customUserProperties = new Dictionary();
    private Dictionary _customScreenProperties = new Dictionary();
    /**
     * Null until a setScreen overload or setPageViewInPageControl with a document sets it.
     */
    private String _currentScreen;

    // Public properties
    // -----------------

    public Dictionary context() {
        return _context;
    }

    /**
     * Package-private. init uses it to start from an empty context.
     */
    void setContext(Dictionary context) {
        _context = (context != null)? context : new Dictionary();
    }

    /**
     * Optional extra dictionary to be registered as custom user properties
     */
    public Dictionary customUserProperties() {
        return _customUserProperties;
    }

    /**
     * Sets the name of the screen currently being viewed
     */
    public void setCurrentScreen(String currentScreen) {
        _currentScreen = currentScreen;
    }

    /**
     * The name of the screen currently being viewed
     */
    public String currentScreen() {
        return _currentScreen;
    }

    /**
     * Optional extra dictionary to be registered as custom screen view properties
     */
    public Dictionary customScreenProperties() {
        return _customScreenProperties;
    }

    /**
     * Like setContext, a null argument becomes an empty dictionary, so customScreenProperties()
     * never returns null.
     */
    void setCustomScreenProperties(Dictionary customProperties) {
        _customScreenProperties = (customProperties != null)? customProperties : new Dictionary();
    }

    // Subclass overrides
    // ------------------

    public Object init() {
        if (this != null) {
            // Replacing the context discards anything written before init, so an app name or
            // version set earlier is lost. Those setters should be called after init.
            setContext(new Dictionary());
            UserDefaults defaults = new UserDefaults();
            // Restore any saved subscriber status, then treat this as the initial value.
            String subscriberStatus = defaults.stringForKey(KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);

            // With no saved value, a first run starts as None.
            if (subscriberStatus == null) {
                subscriberStatus = KGSubscriberTypeNone;
            }
            context().setObject(subscriberStatus, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            // Listen for network connectivity status
            if (Application.context() != null) {
                // Skipped when there is no application context. Connectivity is then only read
                // once, by the call below.
                NetworkReachability.addObserver(this, "updateConnectivity");
            }
            // Populate initial connectivity state
            updateConnectivity();
            // The notification argument is not read, so null is accepted.
            updateDeviceOrientation(null);
            // Both updates above may already sync. This call makes sure the restored subscriber
            // status is synced even when connectivity is null and updateConnectivity returns
            // without syncing.
            syncContext();
        }

        return this;
    }

    public Object init(Dictionary options) {
        // The options are ignored, so this behaves exactly like init().
        return init();
    }

    /**
     * For example, a document with uuid abc on a page served from /issue/p3.html gives
     * "/Edition/PageView/abc/p3.html". Without a document the uuid segment is left out. An
     * unresolvable page leaves a trailing slash.
     */
    public String screenNameForPage(PagedDocControl pageController, Document document) {
        StringBuilder screenName = new StringBuilder("/Edition/PageView");

        if (document != null) {
            screenName.append(String.format("/%s", document.uuid()));
        }
        String pageID = uniqueNameForPage(pageController);
        screenName.append(String.format("/%s", pageID));

        return screenName.toString();
    }

    /**
     * pageController and its data source must be non-null. The id comes from the extended data
     * source's unique id first, then from the last path component of the page URL. It is "" when
     * the page number is out of range or no URL exists.
     */
    public String uniqueNameForPage(PagedDocControl pageController) {
        DocumentDataSource dataSource = pageController.dataSource();
        int pageNumber = pageController.pageNumber();
        String pageID = null;
        // Guards against -1 and against indexes past the last page. Either case falls through to
        // "".
        if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
            if (dataSource instanceof DocumentExtendedDataSource) {
                pageID = ((DocumentExtendedDataSource) dataSource).uniqueIdForPageNumber(pageNumber);
            }
            if (pageID == null) {
                URL url = dataSource.urlForPageNumber(pageNumber);
                if (url == null) {
                    pageID = "";
                }
                else {
                    pageID = lastPathComponent(url.getPath());
                }
            }
        }
        return pageID != null ? pageID : "";
    }

    // Builds the context entries for the given page and document
    Dictionary contextForPage(PagedDocControl pageController, Document document) {
        DocumentExtendedDataSource dataSource;
        int pageNumber;
        // Only document and page details go into this new dictionary. The caller merges it into
        // the shared context.
        Dictionary localContext = new Dictionary();

        if (document != null) {
            localContext.setObject(
                    document.name(),
                    KGAnalyticsStrings.KGAnalyticsContextEditionName
            );
            // Documents that require authorisation are tagged Paid. All others are tagged Free.
            localContext.setObject(
                    document.requiresAuthorisation() ? "Paid" : "Free",
                    KGAnalyticsStrings.KGAnalyticsContextEditionCost
            );
            localContext.setObject(
                    document.uuid(),
                    KGAnalyticsStrings.KGAnalyticsContextEditionUuid
            );
            localContext.setObject(
                    document.author(),
                    KGAnalyticsStrings.KGAnalyticsContextAuthor
            );
        }
        if (pageController != null) {
            // Data sources without the extended interface contribute no page details
            DocumentDataSource pageDataSource = pageController.dataSource();
            // A plain DocumentDataSource gives null here, and the range check below then skips
            // every page entry.
            dataSource = (pageDataSource instanceof DocumentExtendedDataSource) ? (DocumentExtendedDataSource)pageDataSource : null;
            pageNumber = pageController.pageNumber();

            if (pageNumber > -1 && dataSource != null && pageNumber < dataSource.numberOfPages()) {
                String pageTypeString = dataSource.pageTypeForPageNumber(pageNumber);

                if (pageTypeString != null) {
                    // Unlike the other page details, the page type goes straight into the shared
                    // context and not into localContext. It stays there until setScreen or a null
                    // page controller removes it.
                    context().setObject(
                            pageTypeString,
                            KGAnalyticsStrings.KGAnalyticsContextPageType
                    );
                }
                localContext.setObject(
                        String.format("%04d", pageNumber + 1),
                        KGAnalyticsStrings.KGAnalyticsContextPageNumber
                );
                // This reads the shared context, not the document passed in, so it holds the
                // edition name from the previous update. It is "Unknown" if none was stored yet.
                String editionName = (String) context().objectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName);
                if (editionName == null) {
                    editionName = "Unknown";
                }
                // For example, edition "Spring" and page title "Contents" give "Spring: Contents".
                String pageName = String.format("%s: %s", editionName, dataSource.titleForPageNumber(pageNumber));
                localContext.setObject(
                        pageName,
                        KGAnalyticsStrings.KGAnalyticsContextPageName
                );
                if (dataSource.sectionForPageNumber(pageNumber) != null) {
                    // The section is looked up a second time through pageController.pageNumber(),
                    // which is the same index as pageNumber.
                    String sectionName = dataSource.sectionForPageNumber(pageController.pageNumber());
                    localContext.setObject(
                            sectionName,
                            KGAnalyticsStrings.KGAnalyticsContextSection
                    );
                }
            }
        }
        return localContext;
    }

    // Override this to update the tracker object for any context changes that might have been made
    void syncContext() {}

    /**
     * A null connection name leaves the previous value in place and skips the sync.
     */
    void updateConnectivity() {
        String conn = KGAnalyticsUtils.nameForConnection();
        if (conn != null) {
            context().setObject(
                    conn,
                    KGAnalyticsStrings.KGAnalyticsContextConnectivity
            );
            syncContext();
        }
    }

    /**
     * Called by init with null. The notification is not used.
     */
    void updateDeviceOrientation(Notification notification) {
        int orientation = Application.orientation();
        // Only ORIENTATION_PORTRAIT counts as portrait. Every other value is reported as
        // landscape.
        String orientationString = (orientation == Configuration.ORIENTATION_PORTRAIT) ? "Portrait" : "Landscape";
        context().setObject(orientationString, KGAnalyticsStrings.KGAnalyticsContextOrientation);
        syncContext();
    }

    /**
     * The merge overwrites matching keys. The removals then clear stale edition or page keys when
     * their source is absent.
     */
    void updateContextForPage(PagedDocControl pageController, Document document) {
        KGAnalyticsContext.mergeDictionaries(context(), contextForPage(pageController, document));
        if (document == null) {
            // Only name and cost are removed. Uuid and author keep whatever value they had before.
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionCost);
        }
        if (pageController == null) {
            // Clearing these stops a later screen view from reporting details of the last page.
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageType);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageNumber);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageName);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextSection);
        }
    }

    /**
     * The three setters below only write the context and do not call syncContext. The value
     * reaches a tracker on the next sync.
     */
    public void setVersion(String value) {
        context().setObject(value, KGAnalyticsStrings.KGAnalyticsContextAppVersion);
    }
    public void setAppName(String name) {
        context().setObject(name, KGAnalyticsStrings.KGAnalyticsContextAppName);
    }

    public void setFeedName(String feedName) {
        context().setObject(feedName, KGAnalyticsStrings.KGAnalyticsContextFeed);
    }

    // CONTEXT
    public void setCustomUserProperties(Dictionary dictionary) {
        // Null becomes an empty dictionary, so customUserProperties() never returns null.
        _customUserProperties = (dictionary != null) ? dictionary : new Dictionary();
    }

    /**
     * Passing nulls clears both the edition keys (name and cost) and the page keys before the
     * screen name changes.
     */
    public void setScreen(String screenName) {
        updateContextForPage(null, null);
        setCurrentScreen(screenName);
    }

    public void setScreen(String screenName, Document document) {
        updateContextForPage(null, document);
        setCurrentScreen(screenName);
    }

    /**
     * The scrapbook is not used. This behaves the same as setScreen(screenName).
     */
    public void setScreen(String screenName, Scrapbook scrapbook) {
        updateContextForPage(null, null);
        setCurrentScreen(screenName);
    }

    /**
     * Updates the page keys, clears edition name and cost, and leaves the current screen
     * unchanged.
     */
    public void setPageViewInPageControl(PagedDocControl pageController) {
        updateContextForPage(pageController, null);
    }

    public void setPageViewInPageControl(PagedDocControl pageController, Document document) {
        updateContextForPage(pageController, document);
        // Only this overload moves the current screen to the page view screen name.
        setCurrentScreen("/Edition/PageView");
    }

    /**
     * The scrapbook is ignored, so this matches the single-argument overload.
     */
    public void setPageViewInPageControl(PagedDocControl pageController, Scrapbook scrapbook) {
        updateContextForPage(pageController, null);
    }

    // RECEIVE
    public void trackTextResize(String value) {
    }

    /**
     * The status is persisted first and then put in the context, so it survives a restart and is
     * restored by init.
     */
    public void trackLogin() {
        // Set existing subscriber status in context and persisted prefs
        String newStatus = KGSubscriberTypeExisting;
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(newStatus, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
        defaults.synchronize();
        context().setObject(newStatus, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
        syncContext();
    }

    public void trackLoginFailedWithError(AuthError error) {
    }

    /**
     * Unlike trackLogin, the context is updated and synced before the status is persisted.
     */
    public void trackSubscriptionPurchase(String productID, String currency, double price) {
        String newStatus = KGSubscriberTypeiTunes;
        context().setObject(newStatus, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
        syncContext();
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(newStatus, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
        defaults.synchronize();
    }

    /**
     * This status is only written to the context and never persisted. After a restart, init
     * restores the saved status, or None if nothing was saved.
     */
    public void trackSingleIssuePurchase(String productID, String currency, double price) {
        // Turn on single issue status in context only if we are a user with no previous status
        String oldStatus = (String)context().objectForKey(KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
        // Any existing status, such as ExistingSubscriber or iTunesSubscriber, is left as it is,
        // so a single purchase never downgrades it.
        if (oldStatus.equals(KGSubscriberTypeNone) )  {
            context().setObject(KGSubscriberTypeSingle, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            syncContext();
        }
    }

    // EVENT
    public void trackDownloadStart(Document document) {
    }
    /**
     * This and the other event hooks down to trackViewWillDisappear have empty bodies here, so
     * calling them has no effect in this class.
     */
    public void trackBackgroundPushReceived() {}
    public void trackDownloadEnd(Document document) {
    }
    public void trackDownloadFailed(Document document) {
    }
    public void trackPreviewAction(Document document) {
    }
    public void trackPreviewOpen(Document document) {
    }
    public void trackCustomHTMLInteraction(String name) {
    }
    public void trackExternalLinkOpened(String urlString) {
    }
    public void trackFullScreenImage(String imageID) {
    }
    public void trackTableOfContentsHidden(boolean hidden) {
    }
    public void trackTableOfContentsItemClicked() {
    }
    public void trackNavigatorHidden(boolean hidden) {
    }
    public void trackNavigatorItemClicked() {
    }
    public void trackShare(PagedDocControl page, String shareType, boolean action) {
    }
    public void trackShareOpened() {
    }
    public void trackSoundPlayerOpened() {
    }
    public void trackSoundStarted(String title) {
    }
    public void trackSoundStopped(String title) {
    }
    public void trackSearchOpened() {}
    public void trackSearchPerformed(SearchControl searchControl) {}
    public void trackAddToScrapbook(Scrapbook scrapbook) {}
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {}
    public void trackFilterClicked(String filter) {}
    public void trackPromoClicked(String promo) {}
    public void trackWishlistAdd(String item) {}
    public void trackWishlistRemove(String item) {}
    public void trackWishlistClear(String item) {}
    public void trackWishlistShare(String item) {}
    public void trackProductTapped(String tapped) {}
    public void trackProductShared(String tapped) {}
    public void trackProductShopped(String tapped) {}
    public void trackLogout() {
    }
    public void trackSubscriptionAction() {
    }
    public void trackSubscriptionChosen(String productID) {
    }
    public void trackRestorePurchases() {
    }
    public void trackOPDSFeedChecked(String urlString) {
    }
    public void trackArchive(Document document) {
    }
    public void trackDownloadAction(Document document) {
    }
    public void trackUpdateAction(Document document) {
    }
    public void trackDocumentOpen(Document document) {
    }
    public void trackBuyAction(Document document) {
    }
    public void trackRefreshAction(Document document) {
    }
    public void trackViewWillAppear(ViewController vc) {}
    public void trackViewWillDisappear(ViewController vc) {}

    // State
    public void trackCurrentScreenEvent(String screenName, String features, ArrayList<String> params) {}
    /**
     * Empty in this class, as is the three-argument overload above.
     */
    public void trackCurrentScreenEvent(String screenName, ArrayList<String> params) {}
    /**
     * Forwards with a null document, so both overloads end in the same three-argument method.
     */
    public void trackBackgroundEvent(String screenName, ArrayList<String> params) {
        trackBackgroundEvent(screenName, null, params);
    }
    public void trackBackgroundEvent(String screenName, Document document, ArrayList<String> params) {}
    public void setEnabled(boolean value) {}
    /**
     * Always false here, and setEnabled above stores nothing.
     */
    public boolean isEnabled() {return false;}

    /**
     * Copies every entry of from into into, overwriting equal keys. Keys found only in into are
     * kept, and into is changed in place.
     */
    private static Dictionary mergeDictionaries(Dictionary into, Dictionary from) {
        for (String key : from.allKeys()) {
            into.setObject(from.objectForKey(key), key);
        }
        return into;
    }

    /**
     * Returns the last segment of a path, ignoring one trailing slash. For example, "/a/p.html"
     * gives "p.html", "/a/b/" gives "b", "page" gives "page", and both "/" and "" give "".
     */
    private static String lastPathComponent(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length() - 1;
        // For "/a/b/", end moves from 4 to 3, so the search below starts before the trailing
        // slash.
        if (end > 0 && path.endsWith("/")) {
            end -= 1;
        }
        // When there is no slash, this is -1, and the increment below makes the substring start at
        // 0.
        int start = path.lastIndexOf('/', end);
        // Skip the separator itself
        start += 1;
        return path.substring(start, end + 1);
    }
}
