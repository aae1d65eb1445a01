package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import store.AmazonAppstore;

/**
 * The app's link to the Amazon Appstore: one shared manager registered as the store's observer.
 * It keeps the store's user, the prices asked for and a receipt token for each owned SKU (for a
 * subscription, under its parent SKU), and posts KGAuthChangeNotification when a purchase ends.
 */
public class AmazonManager implements AmazonAppstore.Observer
{
    private static AmazonManager sharedInstance;

    /** Null until the store answers; FALSE in sandbox mode. */
    Boolean storeIsAvailableFlag = null;

    private String userId;
    private final HashMap<String, String> prices = new HashMap<String, String>();
    private final HashMap<String, String> tokens = new HashMap<String, String>();
    private final HashSet<String> pendingSubscriptions = new HashSet<String>();
    private final HashMap<String, RunnableWith<Boolean>> pendingPurchases = new HashMap<String, RunnableWith<Boolean>>();

    /**
     * Creates the manager once and registers it as the store's observer; later calls return the
     * same instance without registering again.
     */
    public static AmazonManager registerInstance()
    {
        if (sharedInstance == null) {
            sharedInstance = new AmazonManager();
            AmazonAppstore.registerObserver(sharedInstance);
        }
        return sharedInstance;
    }

    /** The store's price string; null until the store has answered (the first call asks it). */
    public String price(String sku)
    {
        String price = prices.get(sku);
        // Each call without a known price asks the store again; the answer lands in onItemData, so
        // only a later call sees it.
        if (price == null)
            AmazonAppstore.requestItemData(Collections.singleton(sku));
        return price;
    }

    public boolean hasPurchased(String sku)
    {
        return tokens.containsKey(sku);
    }

    public String tokenForSku(String sku)
    {
        return tokens.get(sku);
    }

    public boolean isLoggedIn()
    {
        return userId != null;
    }

    public String activeUserId()
    {
        return userId;
    }

    /** Buys a single item; completion hears whether it was bought. */
    public void purchase(String sku, RunnableWith<Boolean> completion)
    {
        // Completions are keyed by SKU: a second purchase of the same SKU before the first answer
        // replaces the earlier completion.
        pendingPurchases.put(sku, completion);
        AmazonAppstore.purchase(sku, null);
    }

    /** Buys a subscription term; its receipt is kept under the parent SKU. */
    public void subscribe(String childSku, String parentSku)
    {
        // Marks the parent SKU so that onPurchase for that SKU reports subscribe rather than
        // purchase.
        pendingSubscriptions.add(parentSku);
        AmazonAppstore.purchase(childSku, parentSku);
    }

    public static Dictionary buildNotificationDictionary(Authorisation.ChangeType type, String sku, Object extra)
    {
        Dictionary dict = new Dictionary();
        dict.setObject("Amazon", "provider");
        if (sku != null) dict.setObject(sku, "identifier");
        dict.setObject(type, "type");
        if (extra != null) dict.setObject(extra, "extra");
        return dict;
    }

    @Override
    public void onSdkAvailable(boolean sandbox)
    {
        // Starts the chain: user id, then onUserId asks for purchase updates, which fill tokens
        // and post a restore.
        storeIsAvailableFlag = !sandbox;
        AmazonAppstore.requestUserId();
    }

    @Override
    public void onUserId(String userId)
    {
        this.userId = userId;
        AmazonAppstore.requestPurchaseUpdates();
    }

    @Override
    public void onItemData(Map<String, String> prices)
    {
        this.prices.putAll(prices);
    }

    @Override
    public void onPurchaseUpdates(Map<String, String> tokens)
    {
        // Tokens are only added here, never removed; the restore notification carries no
        // identifier.
        this.tokens.putAll(tokens);
        NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.restore, null, null));
    }

    @Override
    public void onPurchase(String sku, String token)
    {
        boolean subscription = pendingSubscriptions.remove(sku);
        if (token != null)
            tokens.put(sku, token);
        // A null token is an error for subscriptions too; the notification is posted before the
        // completion runs.
        Authorisation.ChangeType type = token == null ? Authorisation.ChangeType.error : subscription ? Authorisation.ChangeType.subscribe : Authorisation.ChangeType.purchase;
        NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(type, sku, null));
        RunnableWith<Boolean> completion = pendingPurchases.remove(sku);
        if (completion != null)
            completion.run(token != null);
    }
}
