/*
 * Writes analytics calls to the app log through Helper.Log instead of sending them to a service,
 * giving a readable trace of what the app reports. Apart from init, setEnabled and isEnabled, each
 * override first checks isEnabled, which reads the private _enabled flag, so switching it off
 * silences the logger. Calls that change shared state (app name, user and screen properties, feed,
 * purchases, screens, page views) also forward to KGAnalyticsContext so its context dictionary
 * stays current, and the screen methods then print that dictionary. Plain events only log a
 * one-line message, and custom events join their parameter lists with parameterString.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;

import java.util.ArrayList;

public class KGLogAnalytics extends KGAnalyticsContext implements KGAnalytics {

    /**
     * Starts true, so logging works without any setEnabled call; it is the only state this class
     * adds, and setEnabled never passes it on to the superclass.
     */
    private boolean _enabled = true;

    @Override
    public Object init() {
        // init is not gated, so this line is logged before any setEnabled call can take effect;
        // the return value is whatever the superclass init returns.
        Helper.Log("Log analytics running");
        return super.init();
    }

    @Override
    public void setAppName(String appName) {
        // The superclass is updated only while enabled, so a disabled logger also leaves the
        // shared context unchanged.
        if(isEnabled()) {
            super.setAppName(appName);
            Helper.Log("APP NAME: %s", appName);
        }
    }

    @Override
    public void setCustomUserProperties(Dictionary customUserProperties) {
        if(isEnabled()) {
            super.setCustomUserProperties(customUserProperties);
            Helper.Log("CUSTOM USER PROPERTIES:\n%s", customUserProperties);
        }
    }

    @Override
    public void setCustomScreenProperties(Dictionary dictionary) {
        if(isEnabled()) {
            super.setCustomScreenProperties(dictionary);
            Helper.Log("CUSTOM SCREEN PROPERTIES:\n%s", dictionary);
        }
    }

    @Override
    public void trackSingleIssuePurchase(String issueID, String currencyCode, double price) {
        if(isEnabled()) {
            super.trackSingleIssuePurchase(issueID, currencyCode, price);
            // Arguments go in issue, price, currency order to match the labels in the message, not
            // the parameter order.
            Helper.Log("PURCHASE:\n%s\n PRICE:\n%s\n CURRENCY: \n%s\n", issueID, price, currencyCode);
        }
    }

    @Override
    public void trackSubscriptionPurchase(String skuID, String currencyCode, double price) {
        if(isEnabled()) {
            super.trackSubscriptionPurchase(skuID, currencyCode, price);
            Helper.Log("PURCHASE:\n%s\n PRICE:\n%s\n CURRENCY: \n%s\n", skuID, price, currencyCode);
        }
    }

    @Override
    public void setFeedName(String feedName) {
        if(isEnabled()) {
            super.setFeedName(feedName);
            Helper.Log("EVENT: OPDS Name: %s", feedName);
        }
    }

    @Override
    public void setScreen(String screenName) {
        if(isEnabled()) {
            super.setScreen(screenName);
            // context() is read after super.setScreen, so the printed dictionary already reflects
            // the screen just set.
            Dictionary dict = context();
            String dictString = "";
            for (Object key : dict.allKeys()) {
                // Each entry becomes one "key:value" line looked up by the key's string form, so a
                // context with two keys prints two lines; a null value prints as the text null
                // through string concatenation.
                dictString += key.toString() + ":" + dict.objectForKey(key.toString()) + "\n";
            }
            Helper.Log("SCREEN: %s\n%s", screenName, dictString);
        }
    }

    @Override
    public void setScreen(String screenName, Document doc) {
        if(isEnabled()) {
            // Same dump as setScreen(String), taken after the superclass has applied the document.
            super.setScreen(screenName, doc);
            Dictionary dict = context();
            String dictString = "";
            for(Object key : dict.allKeys()) {
                dictString += key.toString()+":"+dict.objectForKey(key.toString())+"\n";
            }
            Helper.Log("SCREEN: %s\n%s", screenName, dictString);
        }
    }

    @Override
    public void setScreen(String screenName, Scrapbook scrapbook) {
        if(isEnabled()) {
            // Same dump as setScreen(String), taken after the superclass has applied the
            // scrapbook.
            super.setScreen(screenName, scrapbook);
            Dictionary dict = context();
            String dictString = "";
            for(Object key : dict.allKeys()) {
                dictString += key.toString()+":"+dict.objectForKey(key.toString())+"\n";
            }
            Helper.Log("SCREEN: %s\n%s", screenName, dictString);
        }
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl) {
        if(isEnabled()) {
            // Delegates with a null document; the cast selects the (PagedDocControl, Document)
            // overload, which checks isEnabled again.
            setPageViewInPageControl(pageControl, (Document) null);
        }
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document currentDocument) {
        if(isEnabled()) {
            super.setPageViewInPageControl(pageControl, currentDocument);
            // The screen name comes from the superclass's screenNameForPage, and the context is
            // passed whole, so its layout here depends on the Dictionary's string form rather than
            // the key:value lines used by setScreen.
            Helper.Log("SCREEN: %s\n%s", screenNameForPage(pageControl, currentDocument), context());
        }
    }

    @Override
    public void trackArchive(Document doc) {
        if(isEnabled()) {
            // doc is dereferenced for its name, so a null document throws NullPointerException;
            // the same holds for every other event here that takes a Document.
            Helper.Log("EVENT: Archive: %s", doc.name());
        }
    }

    @Override
    public void trackDownloadAction(Document doc) {
        if(isEnabled()) {
            Helper.Log("EVENT: Download Pressed: %s", doc.name());
        }
    }

    @Override
    public void trackUpdateAction(Document doc) {
        if(isEnabled()) {
            Helper.Log("EVENT: Update Pressed: %s", doc.name());
        }
    }

    @Override
    public void trackDocumentOpen(Document doc) {
        if(isEnabled()) {
            super.trackPreviewAction(doc);
            Helper.Log("EVENT: Edition Opened: %s", doc.name());
        }
    }

    @Override
    public void trackPreviewAction(Document doc) {
        if(isEnabled()) {
            super.trackPreviewAction(doc);
            Helper.Log("EVENT: Preview Pressed: %s", doc.name());
        }
    }

    @Override
    public void trackPreviewOpen(Document doc) {
        if(isEnabled()) {
            super.trackPreviewAction(doc);
            Helper.Log("EVENT: Preview Opened: %s", doc.name());
        }
    }

    @Override
    public void trackBuyAction(Document doc) {
        if(isEnabled()) {
            Helper.Log("EVENT: Buy Pressed: %s", doc.name());
        }
    }

    @Override
    public void trackRefreshAction(Document doc) {
        if(isEnabled()) {
            Helper.Log("EVENT: Refresh Pressed: %s", doc.name());
        }
    }

    @Override
    public void trackSubscriptionAction() {
        if(isEnabled()) {
            Helper.Log("EVENT: Subscription Pressed");
        }
    }

    @Override
    public void trackSubscriptionChosen(String productID) {
        if(isEnabled()) {
            Helper.Log("EVENT: Subscription Chosen: %s", productID);
        }
    }

    @Override
    public void trackExternalLinkOpened(String url) {
        if(isEnabled()) {
            Helper.Log("EVENT: External Link Opened: %s", url);
        }
    }

    @Override
    public void trackFullScreenImage(String ident) {
        if(isEnabled()) {
            Helper.Log("EVENT: Full Screen Image: %s", ident);
        }
    }

    @Override
    public void trackTableOfContentsHidden(boolean hidden) {
        if(isEnabled()) {
            Helper.Log("EVENT: Table of Contents %s", hidden ? "HIDDEN" : "SHOWN");
        }
    }

    @Override
    public void trackTableOfContentsItemClicked() {
        if(isEnabled()) {
            Helper.Log("EVENT: Table Of Contents Item Clicked");
        }
    }

    @Override
    public void trackNavigatorHidden(boolean hidden) {
        if(isEnabled()) {
            Helper.Log("EVENT: Navigator %s", hidden ? "HIDDEN" : "SHOWN");
        }
    }

    @Override
    public void trackNavigatorItemClicked() {
        if(isEnabled()) {
            Helper.Log("EVENT: Navigator Item Clicked");
        }
    }

    @Override
    public void trackShareOpened() {
        if(isEnabled()) {
            Helper.Log("EVENT: Shared Opened");
        }
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {
        if(isEnabled()) {
            Helper.Log("EVENT: Add to Scrapbook");
        }
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        if(isEnabled()) {
            Helper.Log("EVENT: Remove from Scrapbook");
        }
    }

    @Override
    public void trackCustomHTMLInteraction(String identifier) {
        if(isEnabled()) {
            Helper.Log("EVENT: CustomHTMLInteraction - %s", identifier);
        }
    }

    @Override
    public void trackFilterClicked(String filterName) {
        if(isEnabled()) {
            Helper.Log("EVENT: Filter clicked - %s", filterName);
        }
    }

    @Override
    public void trackTextResize(String multiplerString) {
        if(isEnabled()) {
            Helper.Log("EVENT: Text Resize: %s", multiplerString);
        }
    }

    @Override
    public void trackLogin() {
        if(isEnabled()) {
            Helper.Log("EVENT: Login");
        }
    }

    @Override
    public void trackLoginFailedWithError(AuthError authError) {
        if(isEnabled()) {
            Helper.Log("EVENT: Login Failed");
        }
    }

    @Override
    public void trackLogout() {
        if(isEnabled()) {
            Helper.Log("EVENT: Logout");
        }
    }

    @Override
    public void trackBackgroundPushReceived() {
        if(isEnabled()) {
            Helper.Log("EVENT: Background Push Received");
        }
    }

    @Override
    public void trackOPDSFeedChecked(String feedURLString) {
        if(isEnabled()) {
            Helper.Log("EVENT: OPDS Feed Checked: %s", feedURLString);
        }
    }

    @Override
    public void trackRestorePurchases() {
        if(isEnabled()) {
            Helper.Log("EVENT: Restore Purchases");
        }
    }

    @Override
    public void trackDownloadStart(Document doc) {
        if(isEnabled()) {
            Helper.Log("EVENT: Download Start: %s", doc.name());
        }
    }

    @Override
    public void trackDownloadEnd(Document doc) {
        if(isEnabled()) {
            Helper.Log("EVENT: Download End: %s", doc.name());
        }
    }

    @Override
    public void trackDownloadFailed(Document doc) {
        if(isEnabled()) {
            Helper.Log("EVENT: Download failed: %s", doc.name());
        }
    }

    @Override
    public void trackShare(PagedDocControl pageControl, String activityType, boolean completed) {
        if(isEnabled()) {
            // completed is printed as YES or NO; pageControl is accepted but not used in the
            // message.
            Helper.Log("EVENT: Share via: %s Succeeded: %s", activityType, (completed ? "YES" : "NO"));
        }
    }

    @Override
    public void trackSearchOpened() {
        if(isEnabled()) {
            Helper.Log("EVENT: Search Opened");
        }
    }

    @Override
    public void trackSearchPerformed(SearchControl searchControl) {
        if(isEnabled()) {
            // The logged term is read from searchControl, so a null control throws
            // NullPointerException.
            Helper.Log("EVENT: Search Performed: %s", searchControl.searchTerm());
        }
    }

    @Override
    public void trackSoundPlayerOpened() {
        if(isEnabled()) {
            Helper.Log("EVENT: Sound Player Opened");
        }
    }

    @Override
    public void trackSoundStarted(String title) {
        if(isEnabled()) {
            Helper.Log("EVENT: Sound Started - %s", title);
        }
    }

    @Override
    public void trackSoundStopped(String title) {
        if(isEnabled()) {
            Helper.Log("EVENT: Sound Stopped - %s", title);
        }
    }

    @Override
    public void trackPromoClicked(String identifier) {
        if(isEnabled()) {
            Helper.Log("EVENT: Promo Clicked - %s", identifier);
        }
    }

    @Override
    public void trackProductShared(String productSKU) {
        if(isEnabled()) {
            Helper.Log("EVENT: Product Shared - %s", productSKU);
        }
    }

    @Override
    public void trackProductShopped(String productSKU) {
        if(isEnabled()) {
            Helper.Log("EVENT: Product Shopped - %s", productSKU);
        }
    }

    @Override
    public void trackProductTapped(String productSKU) {
        if(isEnabled()) {
            Helper.Log("EVENT: Product Tapped - %s", productSKU);
        }
    }

    @Override
    public void trackWishlistAdd(String productSKU) {
        if(isEnabled()) {
            Helper.Log("EVENT: Wishlist Add - %s", productSKU);
        }
    }

    @Override
    public void trackWishlistRemove(String productSKU) {
        if(isEnabled()) {
            Helper.Log("EVENT: Wishlist Remove - %s", productSKU);
        }
    }

    @Override
    public void trackWishlistClear(String productSKU) {
        if(isEnabled()) {
            Helper.Log("EVENT: Wishlist Clear - %s", productSKU);
        }
    }

    @Override
    public void trackWishlistShare(String productSKU) {
        if(isEnabled()) {
            Helper.Log("EVENT: Wishlist Share - %s", productSKU);
        }
    }

    @Override
    public void trackCurrentScreenEvent(String event, String label, ArrayList<String> parameters) {
        if(isEnabled()) {
            // Builds "EVENT: <event>[ - <label>][ - <params>] (custom)"; for example event share,
            // label top and parameters [a, b] give "EVENT: share - top - a, b (custom)".
            StringBuilder eventString = new StringBuilder();
            eventString.append("EVENT: ");

            eventString.append(event);

            if(label != null) {
                eventString.append(" - ");
                eventString.append(label);
            }

            if(parameters != null) {
                eventString.append(" - ");
                // A non-null but empty list makes parameterString return null, which StringBuilder
                // appends as the text null.
                eventString.append(parameterString(parameters));
            }

            eventString.append(" (custom)");
            Helper.Log(eventString.toString());
        }
    }

    @Override
    public void trackCurrentScreenEvent(String event, ArrayList<String> parameters) {
        if(isEnabled()) {
            // Same layout as the three-argument form without a label part.
            if(parameters != null) {
                Helper.Log("EVENT: %s - %s (custom)", event, parameterString(parameters));
            } else {
                Helper.Log("EVENT: %s (custom)", event);
            }
        }
    }

    @Override
    public void trackBackgroundEvent(String event, ArrayList<String> parameters) {
        if(isEnabled()) {
            // Background events are logged exactly like current-screen events; the called method
            // checks isEnabled again.
            trackCurrentScreenEvent(event, parameters);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * Joins items with ", ", so [a, b, c] gives "a, b, c"; null or empty input gives null rather
     * than an empty string. The separator is added only once joined is non-empty, so leading empty
     * items add none.
     */
    String parameterString(ArrayList<String> parameters) {
        String joined = null;
        if(parameters != null && parameters.size() > 0) {
            joined = "";
            for (String item : parameters) {
                if (!joined.equals("")) {
                    joined = joined + ", ";
                }
                joined = joined + item;
            }
        }
        return joined;
    }
}
