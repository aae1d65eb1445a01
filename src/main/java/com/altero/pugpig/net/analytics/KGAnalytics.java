package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

// Public interface for the Analytics.

public interface KGAnalytics {

    /**
     * Implementations return the initialised tracker object.
     */
    Object init();
    /**
     * Options may configure an implementation. The base context ignores them.
     */
    Object init(Dictionary options);

    // Context
    // -------

    /**
     * Set the app name
     *
     * @param name The name of the app
     */
    void setAppName(String name);
    void setFeedName(String feedName);
    void setVersion(String version);

    /**
     * Set a custom User Property
     * 
     * @param dict Dictionary with your user properties
     */
    void setCustomUserProperties(Dictionary dict);

    /**
     * Set the screen being viewed

     * @param sceenNme Name of the screen being viewed
     */
    void setScreen(String sceenNme);

    /**
     * Set the screen being viewed

     * @param sceenNme Name of the screen being viewed
     * @param doc Document being viewed
     */
    void setScreen(String sceenNme, Document doc);

    /**
     * Set the screen being viewed
     *
     * @param sceenNme Name of the screen being viewed
     * @param scrapbook Scrapbook being viewed
     */
    void setScreen(String sceenNme, Scrapbook scrapbook);

    /**
     * Set the page being viewed in a paged document
     *
     * @param pageControl Page being view in a paged document
     */
    void setPageViewInPageControl(PagedDocControl pageControl);
    /**
     * Also records the document's edition details in the context alongside the page.
     */
    void setPageViewInPageControl(PagedDocControl pageControl, Document doc);
    void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook);


    // Page
    // ----

    void trackBackgroundEvent(String event, ArrayList<String> values);
    /**
     * Records an event that is not tied to a visible screen, optionally tied to a document.
     */
    void trackBackgroundEvent(String event, Document document, ArrayList<String> values);
    void trackBackgroundPushReceived();

    // Editions
    // --------

    void trackDownloadStart(Document document);

    void trackDownloadEnd(Document document);

    void trackDownloadFailed(Document document);


    void trackPreviewAction(Document document);


    void trackPreviewOpen(Document document);

    // Interactions
    // -------------

    void trackCustomHTMLInteraction(String name);

    void trackExternalLinkOpened(String urlString);

    void trackFullScreenImage(String imageID);

    // Called when the table of contents has been opened or closed
    void trackTableOfContentsHidden(boolean hidden);

    // Called when an item is touched/clicked from the table of contents
    void trackTableOfContentsItemClicked();

    // Called when the MultiDoc navigator is opened or closed
    void trackNavigatorHidden(boolean hidden);

    // Called when an item is touched/clicked from the MultiDoc navigator
    void trackNavigatorItemClicked();


    void trackViewWillAppear(ViewController vc);
    void trackViewWillDisappear(ViewController vc);

    void trackShareOpened();
    /**
     * action distinguishes a completed share from an opened share sheet for the given page.
     */
    void trackShare(PagedDocControl page, String shareType, boolean action);


    // Sound
    // -----

    void trackSoundPlayerOpened();

    void trackSoundStarted(String soundID);

    void trackSoundStopped(String soundID);

    // Search
    // -----

    void trackSearchOpened();

    void trackSearchPerformed(SearchControl searchBar);

    // Scrapbooking
    // ------------

    void trackAddToScrapbook(Scrapbook scrapbook);
    void trackRemoveFromScrapbook(Scrapbook scrapbook);

    void trackLogin();

    void trackLogout();

    // Preferences
    // -----------

    void trackTextResize(String change);

    void trackFilterClicked(String filterName);

    void trackLoginFailedWithError(AuthError error);

    // Subscriptions
    // -------------

    void trackSubscriptionAction();

    void trackSubscriptionChosen(String productID);

    /**
     * Records a purchase, and the price is passed in the store's currency units. A subscription
     * purchase also updates the subscriber status.
     */
    void trackSubscriptionPurchase(String productID, String currency, double price);
    /**
     * Records a single-issue purchase. This may change the subscriber status only if the user has
     * none yet.
     */
    void trackSingleIssuePurchase(String productID, String currency, double price);
    void trackRestorePurchases();

    void trackOPDSFeedChecked(String urlString);
    void trackArchive(Document edition);
    void trackDownloadAction(Document edition);
    void trackUpdateAction(Document edition);
    void trackDocumentOpen(Document edition);
    void trackBuyAction(Document edition);
    void trackRefreshAction(Document edition);

    void trackPromoClicked(String promo);
    void trackProductTapped(String tapped);
    void trackProductShared(String tapped);
    void trackProductShopped(String tapped);

    void trackWishlistAdd(String item);
    void trackWishlistRemove(String item);
    void trackWishlistClear(String item);
    void trackWishlistShare(String item);

    /**
     * Records an event against the screen set by the most recent setScreen or setCurrentScreen.
     */
    void trackCurrentScreenEvent(String action, String label, ArrayList<String> values);
    void trackCurrentScreenEvent(String screenName, ArrayList<String> params);
    /**
     * Turns tracking on or off. Whether it has any effect depends on the implementation.
     */
    void setEnabled(boolean value);
    boolean isEnabled();



}
