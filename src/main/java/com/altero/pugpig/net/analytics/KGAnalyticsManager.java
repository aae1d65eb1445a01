/*
 * Forwards each call of the KGAnalytics interface to a list of back ends, in the order they were
 * added, so callers use one object and every registered delegate gets the same event with the same
 * arguments. The shared instance is created on first use, and its init reads a stored "disabled"
 * flag from user defaults. setEnabled writes that flag back and passes the new state to every
 * delegate, and addAnalytics gives each newly added delegate the current state. Calls made before
 * any addAnalytics reach an empty list and do nothing. An exception thrown by one delegate leaves
 * the loop, so delegates later in the list miss that event.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

// This implements a single interface that covers multiple analytics backends.
// Call sharedInstance and then addAnalytics with your own implementation of the interface.
public class KGAnalyticsManager implements KGAnalytics {

    public Object init() {
        // The result is the negation of what boolForKey gives for the key, so only a stored true
        // starts the manager disabled. Returning this lets sharedInstance() cast and store the
        // result in one expression.
        _enabled = !new UserDefaults().boolForKey("KGAnalyticsManagerDisabled");
        return this;
    }

    public Object init(Dictionary dictionary) {
        // The settings dictionary is ignored. Building the manager through the config-driven path
        // therefore behaves exactly like init(), including the read of the stored flag.
        return init();
    }

    /**
     * Back ends in call order. ArrayList does not reject duplicates, so a delegate added twice
     * receives every event twice.
     */
    private ArrayList<KGAnalytics> _delegates;
    /**
     * Every forwarding method reads the list through this getter and never through the field, so
     * the field is never used while still null.
     */
    private ArrayList<KGAnalytics> delegates() {
        if (_delegates == null) {
            _delegates = new ArrayList<KGAnalytics>();

        }
        return _delegates;
    }

    protected static KGAnalyticsManager sharedInstance;

    public static KGAnalyticsManager sharedInstance() {

        // Created and initialised on the first call only, and reused after that. That first call
        // is also when the stored disabled flag is read.
        if (sharedInstance == null) {
            sharedInstance = (KGAnalyticsManager)new KGAnalyticsManager().init();
        }
        return sharedInstance;

    }

    public void addAnalytics(KGAnalytics delegate) {

        // The delegate is appended to the end, so it is called after every back end added before
        // it.
        delegates().add(delegate);
        // The new delegate is synced to the manager's current state at once. For example, a
        // delegate added after setEnabled(false) starts out disabled as well.
        delegate.setEnabled(isEnabled());

    }

    public void removeAnalytics(KGAnalytics delegate) {

        // ArrayList.remove(Object) drops only the first element that equals the argument. A
        // delegate added twice therefore stays registered once. The removed delegate keeps
        // whatever enabled state it last had.
        delegates().remove(delegate);

    }

    public void setVersion(String version) {

        // The value is not stored here, only passed on. A delegate added afterwards never receives
        // it, so set version, app name and feed name after all addAnalytics calls.
        for (KGAnalytics delegate : delegates()) {
            delegate.setVersion(version);
        }

    }

    public void setAppName(String appName) {

        for (KGAnalytics delegate : delegates()) {
            delegate.setAppName(appName);
        }
    }


    public void setFeedName(String feedName) {

        // Same rule as setVersion: a delegate added later does not see the feed name.
        for (KGAnalytics delegate : delegates()) {
            delegate.setFeedName(feedName);
        }
    }

    public void setCustomUserProperties(Dictionary properties) {

        for (KGAnalytics delegate : delegates()) {
            // The same Dictionary reference goes to every delegate, so if one delegate changes it,
            // the delegates after it see the change.
            delegate.setCustomUserProperties(properties);
        }
    }

    public void setScreen(String screenName) {

        for (KGAnalytics delegate : delegates()) {
            delegate.setScreen(screenName);
        }
    }

    public void setScreen(String screenName, Document doc) {

        // Each overload forwards to the delegate overload with the same parameter types, with no
        // conversion between the document, scrapbook and plain forms.
        for (KGAnalytics delegate : delegates()) {
            delegate.setScreen(screenName, doc);
        }
    }


    public void setScreen(String screenName, Scrapbook scrapbook) {

        for (KGAnalytics delegate : delegates()) {
            delegate.setScreen(screenName, scrapbook);
        }
    }


    public void setPageViewInPageControl(PagedDocControl pageControl) {

        for (KGAnalytics delegate : delegates()) {
            delegate.setPageViewInPageControl(pageControl);
        }
    }


    public void setPageViewInPageControl(PagedDocControl pageControl, Document doc) {

        // KGAnalyticsHelper calls this on each pageNumber change of the observed page control,
        // passing the document it was given when it started observing.
        for (KGAnalytics delegate : delegates()) {
            delegate.setPageViewInPageControl(pageControl, doc);
        }
    }


    public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook) {
        for (KGAnalytics delegate : delegates()) {
            delegate.setPageViewInPageControl(pageControl, scrapbook);
        }
    }


    public void trackBackgroundPushReceived() {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackBackgroundPushReceived();
        }
    }

    public void trackOPDSFeedChecked(String urlString) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackOPDSFeedChecked(urlString);
        }

    }

    public void trackRestorePurchases() {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackRestorePurchases();
        }
    }

    public void trackDownloadStart(Document doc) {

        // KGAnalyticsHelper calls this when an observed document's state becomes 3.
        for (KGAnalytics delegate : delegates()) {
            delegate.trackDownloadStart(doc);
        }
    }

    public void trackDownloadEnd(Document doc) {

        // KGAnalyticsHelper calls this when an observed document's state becomes 5, except when
        // the old state was 6.
        for (KGAnalytics delegate : delegates()) {
            delegate.trackDownloadEnd(doc);
        }
    }

    public void trackDownloadFailed(Document doc) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackDownloadFailed(doc);
        }

    }

    public void trackTextResize(String sizeLabel) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackTextResize(sizeLabel);
        }
    }

    public void trackFilterClicked(String filterName) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackFilterClicked(filterName);
        }
    }

    public void trackLogin() {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackLogin();
        }
    }

    public void trackLoginFailedWithError(AuthError error) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackLoginFailedWithError(error);
        }

    }

    public void trackLogout() {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackLogout();
        }
    }

    public void trackSubscriptionAction() {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackSubscriptionAction();
        }
    }

    public void trackSubscriptionChosen(String productIdentifier) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackSubscriptionChosen(productIdentifier);
        }
    }

    public void trackSubscriptionPurchase(String productIdentifier, String currency, double amount) {

        // Currency and amount are passed through unchanged. KGAnalyticsHelper reads them from the
        // subscription store authorisation for the identifier it received.
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSubscriptionPurchase(productIdentifier, currency, amount);
        }

    }


    public void trackSingleIssuePurchase(String productIdentifier, String currency, double amount) {

        // KGAnalyticsHelper calls this for a purchase change, with price data taken from the
        // single-issue store authorisation.
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSingleIssuePurchase(productIdentifier, currency, amount);
        }
    }


    public void trackArchive(Document doc) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackArchive(doc);
        }

    }

    public void trackDownloadAction(Document doc) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackDownloadAction(doc);
        }

    }

    public void trackUpdateAction(Document doc) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackUpdateAction(doc);
        }

    }

    public void trackDocumentOpen(Document doc) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackDocumentOpen(doc);
        }

    }

    public void trackBuyAction(Document doc) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackBuyAction(doc);
        }

    }

    public void trackRefreshAction(Document doc) {


        for (KGAnalytics delegate : delegates()) {
            delegate.trackRefreshAction(doc);
        }
    }


    public void trackPreviewAction(Document doc) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackPreviewAction(doc);
        }
    }


    public void trackPreviewOpen(Document doc) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackPreviewOpen(doc);
        }

    }

    public void trackExternalLinkOpened(String urlString) {


        for (KGAnalytics delegate : delegates()) {
            delegate.trackExternalLinkOpened(urlString);
        }

    }

    public void trackFullScreenImage(String imageID) {


        for (KGAnalytics delegate : delegates()) {
            delegate.trackFullScreenImage(imageID);
        }

    }

    public void trackTableOfContentsHidden(boolean hidden) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackTableOfContentsHidden(hidden);
        }

    }

    public void trackTableOfContentsItemClicked() {


        for (KGAnalytics delegate : delegates()) {
            delegate.trackTableOfContentsItemClicked();
        }

    }

    public void trackNavigatorHidden(boolean hidden) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackNavigatorHidden(hidden);
        }


    }

    public void trackNavigatorItemClicked() {


        for (KGAnalytics delegate : delegates()) {
            delegate.trackNavigatorItemClicked();
        }

    }


    public void trackAddToScrapbook(Scrapbook scrapbook) {


        for (KGAnalytics delegate : delegates()) {
            delegate.trackAddToScrapbook(scrapbook);
        }

    }

    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {


        for (KGAnalytics delegate : delegates()) {
            delegate.trackRemoveFromScrapbook(scrapbook);
        }
    }

    public void trackCustomHTMLInteraction(String name) {

        for (KGAnalytics delegate : delegates()) {
            delegate.trackCustomHTMLInteraction(name);
        }
    }

    public void trackShareOpened() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackShareOpened();
        }
    }

    public void trackShare(PagedDocControl pageControl, String activityType, boolean success) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackShare(pageControl, activityType, success);
        }
    }

    public void trackSearchOpened() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSearchOpened();
        }
    }

    public void trackSearchPerformed(SearchControl searchControl) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSearchPerformed(searchControl);
        }
    }

    public void trackSoundPlayerOpened() {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSoundPlayerOpened();
        }
    }

    public void trackSoundStarted(String title) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSoundStarted(title);
        }
    }

    public void trackSoundStopped(String title) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackSoundStopped(title);
        }
    }

    public void trackPromoClicked(String identifier) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackPromoClicked(identifier);
        }
    }

    public void trackProductShared(String skuString) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackProductShared(skuString);
        }
    }

    public void trackProductShopped(String skuString) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackProductShopped(skuString);
        }
    }

    public void trackProductTapped(String skuString) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackProductTapped(skuString);
        }
    }

    public void trackWishlistAdd(String skuString) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackWishlistAdd(skuString);
        }
    }

    public void trackWishlistRemove(String skuString) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackWishlistRemove(skuString);
        }
    }

    public void trackWishlistClear(String skuString) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackWishlistClear(skuString);
        }
    }

    public void trackWishlistShare(String skuString) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackWishlistShare(skuString);
        }
    }

    public void trackCurrentScreenEvent(String event, String category, ArrayList<String> values) {
        for (KGAnalytics delegate : delegates()) {
            // The same values list is passed to every delegate, so changes made by one delegate
            // are visible to the delegates after it.
            delegate.trackCurrentScreenEvent(event, category, values);
        }
    }

    public void trackCurrentScreenEvent(String event, ArrayList data) {
        // The raw ArrayList is passed on untouched. Its element types are whatever the caller and
        // the delegates agree on.
        for (KGAnalytics delegate : delegates()) {
            delegate.trackCurrentScreenEvent(event, data);
        }
    }

    public void trackBackgroundEvent(String event, ArrayList data) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackBackgroundEvent(event, data);
        }
    }

    public void trackBackgroundEvent(String event, Document document, ArrayList data) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackBackgroundEvent(event, document, data);
        }
    }

    private boolean _enabled = true;

    public void setEnabled(boolean enabled) {
        // Only a real change acts. Passing the current value again writes nothing and calls no
        // delegate. For example, when the manager is enabled, setEnabled(false) sets the field to
        // false, disables each delegate in order, and then stores true under the key.
        if (enabled != _enabled) {
            _enabled = enabled;
            for (KGAnalytics delegate : delegates()) {
                delegate.setEnabled(enabled);
            }

            UserDefaults settings = new UserDefaults();
            // The inverse is stored because this is the key init reads and negates, so the choice
            // survives a restart.
            settings.setBool(!enabled, "KGAnalyticsManagerDisabled");
            // synchronize() is called straight after the write so the stored value is saved now
            // rather than later.
            settings.synchronize();
        }
    }

    public boolean isEnabled() {
        // Gives the value from init or from the last setEnabled call that changed it. addAnalytics
        // uses it to set each new delegate's state.
        return _enabled;
    }

    public void trackViewWillAppear(ViewController viewController) {
        // View appearance and disappearance are forwarded to every delegate unchanged.
        for (KGAnalytics delegate : delegates()) {
            delegate.trackViewWillAppear(viewController);
        }
    }

    public void trackViewWillDisappear(ViewController viewController) {
        for (KGAnalytics delegate : delegates()) {
            delegate.trackViewWillDisappear(viewController);
        }
    }
}
