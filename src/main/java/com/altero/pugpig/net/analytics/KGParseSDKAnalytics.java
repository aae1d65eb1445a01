/*
 * Sends selected analytics events to Parse and manages Parse push channel subscriptions tied to
 * them. Each override first calls the KGAnalyticsContext version, so the shared context keeps
 * updating, then fires ParseAnalytics.trackEventInBackground. Download completion, edition opens,
 * purchases and login also subscribe to a push channel, and logout unsubscribes. Dots in document
 * and product identifiers are replaced with underscores before they go into event and channel
 * names.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.parse.ParseAnalytics;
import com.parse.ParsePush;

import java.util.HashMap;
import java.util.Map;

public class KGParseSDKAnalytics extends KGAnalyticsContext {

    /**
     * Shared by trackLogin and trackLogout, so a logout removes exactly the channel a login added.
     */
    private final String mLoggedIn = "LoggedIn";

    public KGParseSDKAnalytics() {
        super();
    }

    @Override
    public void trackDownloadEnd(Document doc) {
        super.trackDownloadEnd(doc);
        // Example: uuid abc.v2 gives DownloadCompleted-abc_v2, used both as the event name and as
        // the push channel.
        String downloadID = "DownloadCompleted-"+doc.uuid().replace('.', '_');
        ParseAnalytics.trackEventInBackground(downloadID);
        ParsePush.subscribeInBackground(downloadID);
    }

    @Override
    public void trackDocumentOpen(Document doc) {
        super.trackDocumentOpen(doc);
        String openID = "EditionOpened-"+doc.uuid().replace('.', '_');
        ParseAnalytics.trackEventInBackground(openID);
        ParsePush.subscribeInBackground(openID);
    }

    @Override
    public void trackSingleIssuePurchase(String issueID, String currencyCode, double price) {
        super.trackSingleIssuePurchase(issueID, currencyCode, price);
        Map<String, String> dimensions = new HashMap<String, String>();
        // Price and currency go as string dimensions, e.g. 2.99 and GBP; a null currency becomes
        // the text null.
        dimensions.put("Value", String.valueOf(price));
        dimensions.put("Currency", String.valueOf(currencyCode));
        ParseAnalytics.trackEventInBackground("SingleIssuePurchase-"+issueID.replace('.', '_'), dimensions);
        ParsePush.subscribeInBackground("SingleIssuePurchased-"+issueID.replace('.', '_'));
    }

    @Override
    public void trackLogin() {
        super.trackLogin();
        ParseAnalytics.trackEventInBackground("Login");
        ParsePush.subscribeInBackground(mLoggedIn);
    }

    @Override
    public void trackLoginFailedWithError(AuthError authError) {
        super.trackLoginFailedWithError(authError);
        ParseAnalytics.trackEventInBackground("LoginFailed");
    }

    @Override
    public void trackSubscriptionPurchase(String skuID, String currencyCode, double price) {
        super.trackSubscriptionPurchase(skuID, currencyCode, price);
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("Value", String.valueOf(price));
        dimensions.put("Currency", String.valueOf(currencyCode));
        ParseAnalytics.trackEventInBackground("SubscriptionPurchase-"+skuID.replace('.', '_'), dimensions);
        // Every subscription purchase subscribes to one fixed channel, whatever the sku.
        ParsePush.subscribeInBackground("SubscriptionPurchased");
    }

    @Override
    public void trackDownloadFailed(Document doc) {
        super.trackDownloadFailed(doc);
        String failID = "DownloadFailed"+doc.uuid().replace('.', '_');
        ParseAnalytics.trackEventInBackground(failID);
    }

    @Override
    public void trackLogout() {
        super.trackLogout();
        ParseAnalytics.trackEventInBackground("Logout");
        ParsePush.unsubscribeInBackground(mLoggedIn);
    }
}
