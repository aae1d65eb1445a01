/*
 * Reports app usage to Quantcast, treating view appearance and disappearance as the start and end
 * of a measured activity. init(Dictionary) reads the API key that activityStart uses, so it must
 * run before the first trackViewWillAppear. Between appear and disappear, setters and screen
 * methods append strings to the shared labels list, with dots in identifiers replaced by
 * underscores; trackViewWillDisappear sends the collected labels with activityStop and then clears
 * the list. syncContext copies up to four context values into labels and runs again whenever user
 * properties, feed, purchases or login change, so the same label can be added more than once.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.quantcast.measurement.service.QCNetworkMeasurement;
import com.quantcast.measurement.service.QuantcastClient;

import java.util.ArrayList;

public class KGQuantcastAnalytics extends KGAnalyticsContext {

    /**
     * Keys looked up in the superclass context by syncContext; only entries that are present
     * become labels.
     */
    static final String KGAnalyticsContextFeed = "KGAnalyticsContextFeed";
    static final String KGAnalyticsContextOrientation = "KGAnalyticsContextOrientation";
    static final String KGAnalyticsContextConnectivity = "KGAnalyticsContextConnetivity";
    static final String KGAnalyticsContextSubscriberStatus = "KGAnalyticsContextSubscriberStatus";

    String apiKey;
    /**
     * Labels gathered for the current activity; emptied after each activityStop.
     */
    ArrayList<String> labels = new ArrayList<String>();

    @Override
    public void trackViewWillAppear(ViewController appearingController) {
        super.trackViewWillAppear(appearingController);
        QCNetworkMeasurement.activityStart(Application.context(), apiKey, "QUANTCAST_NETWORK_CODE", null, null, null, false);

    }

    @Override
    public void trackViewWillDisappear(ViewController disappearingController) {
        super.trackViewWillDisappear(disappearingController);
        // The same label array is passed as both arguments, and clearing afterwards starts the
        // next activity with no labels.
        QCNetworkMeasurement.activityStop(labels.toArray(new String[labels.size()]), labels.toArray(new String[labels.size()]));
        labels.clear();
    }

    @Override
    public Object init(Dictionary fileConfig) {
        // Calls the no-argument super.init, then reads the "API Key" entry; a missing entry leaves
        // apiKey null and a non-String value throws ClassCastException.
        super.init();
        apiKey = (String) fileConfig.objectForKey("API Key");
        QuantcastClient.enableLogging(true);
        return this;
    }

    @Override
    public void setAppName(String appName) {
        super.setAppName(appName);
        // A null app name throws NullPointerException at replace.
        labels.add(appName.replace(".", "_"));
    }

    @Override
    public void setVersion(String appVersion) {
        super.setVersion(appVersion);
        labels.add(appVersion.replace(".", "_"));
    }

    @Override
    public void setCustomUserProperties(Dictionary customUserProperties) {
        super.setCustomUserProperties(customUserProperties);
        syncContext();
    }

    @Override
    public void setFeedName(String feedName) {
        super.setFeedName(feedName);
        syncContext();
    }

    @Override
    public void trackSubscriptionPurchase(String skuID, String currencyCode, double price) {
        super.trackSubscriptionPurchase(skuID, currencyCode, price);
        syncContext();
    }

    @Override
    public void trackSingleIssuePurchase(String issueID, String currencyCode, double price) {
        super.trackSingleIssuePurchase(issueID, currencyCode, price);
        syncContext();
    }

    @Override
    public void trackLogin() {
        super.trackLogin();
        syncContext();
    }

    @Override
    public void syncContext() {

        if(context().objectForKey(KGAnalyticsContextFeed) != null) {
            // Each present value is cast to String, so a non-String context value throws
            // ClassCastException.
            labels.add(((String) context().objectForKey(KGAnalyticsContextFeed)).replace(".", "_"));
        }
        if(context().objectForKey(KGAnalyticsContextOrientation) != null) {
            labels.add(((String) context().objectForKey(KGAnalyticsContextOrientation)).replace(".", "_"));
        }
        if(context().objectForKey(KGAnalyticsContextConnectivity) != null) {
            labels.add(((String) context().objectForKey(KGAnalyticsContextConnectivity)).replace(".", "_"));
        }
        if(context().objectForKey(KGAnalyticsContextSubscriberStatus) != null) {
            labels.add(((String) context().objectForKey(KGAnalyticsContextSubscriberStatus)).replace(".", "_"));
        }
    }

    @Override
    public void setScreen(String screenName) {
        // The screen overloads do not call the superclass, so only a label is recorded and the
        // shared context is not changed here.
        labels.add(screenName);
    }

    @Override
    public void setScreen(String screenName, Document doc) {
        String suffix = "";
        if(doc != null) {
            // Example: screen /Edition with uuid a.b gives /Edition.a_b; a null doc leaves the
            // screen name unchanged.
            suffix += String.format(".%s", doc.uuid().replace(".", "_"));
        }
        labels.add(screenName + suffix);
    }

    @Override
    public void setScreen(String screenName, Scrapbook scrapbook) {
        labels.add(screenName);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document currentDocument) {
        // Example: uuid a.b and unique page name p3 give /Edition/PageView.a_b.p3; the page name
        // from uniqueNameForPage keeps any dots it has.
        StringBuilder builder = new StringBuilder("/Edition/PageView");
        if(currentDocument != null) {
            builder.append(String.format(".%s", currentDocument.uuid().replace(".", "_")));
        }
        String suffix = uniqueNameForPage(pageControl);

        builder.append(String.format(".%s", suffix));
        labels.add(builder.toString());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Opts out while disabled, and keeps no state of its own; isEnabled reports only the
        // superclass value.
        QuantcastClient.setOptOut(Application.context(), !enabled);
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled();
    }
}
