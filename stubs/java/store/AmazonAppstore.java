package store;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the Amazon Appstore's in-app purchasing service as AmazonManager uses it: one
 * observer, every answer posted to the main thread. It runs in sandbox mode (it is not the live
 * store), knows one user, offers every SKU it is asked about at one price and owns nothing at
 * first. A purchase answers "not bought" unless a test has called pay(sku) first; then the store
 * keeps a receipt token for it, under the parent SKU for a subscription term. The publisher
 * stand-in checks receipts with verifyReceipt.
 */
public class AmazonAppstore {

    /** What the store tells the app. */
    public interface Observer {
        void onSdkAvailable(boolean sandbox);

        void onUserId(String userId);

        void onItemData(Map<String, String> prices);

        /** Receipt tokens of everything the user owns, by SKU. */
        void onPurchaseUpdates(Map<String, String> tokens);

        /** The token is null when nothing was bought. */
        void onPurchase(String sku, String token);
    }

    public static final String USER = "amzn1.account.standin";
    private static Observer observer;
    private static final Set<String> paying = Collections.synchronizedSet(new HashSet<String>());
    private static final Map<String, String> owned = Collections.synchronizedMap(new HashMap<String, String>());
    private static int receipts;

    public static void registerObserver(final Observer o) {
        observer = o;
        post(() -> o.onSdkAvailable(true));
    }

    public static void requestUserId() {
        post(() -> observer.onUserId(USER));
    }

    /**
     * Every SKU gets a price here, whereas Amazon reports SKUs it does not know as unavailable.
     */
    public static void requestItemData(Set<String> skus) {
        final Map<String, String> prices = new HashMap<String, String>();
        for (String sku : skus) {
            prices.put(sku, "\u00a30.99");
        }
        post(() -> observer.onItemData(prices));
    }

    /**
     * All receipts come in one answer here, whereas Amazon pages them with hasMore.
     */
    public static void requestPurchaseUpdates() {
        final Map<String, String> tokens = new HashMap<String, String>(owned);
        post(() -> observer.onPurchaseUpdates(tokens));
    }

    /** parentSku: the subscription a term SKU belongs to, or null for a single item. */
    public static void purchase(String sku, String parentSku) {
        final String receiptSku = parentSku != null ? parentSku : sku;
        final String token = paying.remove(sku) ? "receipt-" + (++receipts) : null;
        if (token != null) {
            owned.put(receiptSku, token);
        }
        post(() -> observer.onPurchase(receiptSku, token));
    }

    /** A test's own call: the user pays at the next purchase of sku. */
    public static void pay(String sku) {
        paying.add(sku);
    }

    /** The SKU this user's receipt token is for, or null (the store's receipt verification). */
    public static String verifyReceipt(String userId, String token) {
        if (!USER.equals(userId)) {
            return null;
        }
        synchronized (owned) {
            for (Map.Entry<String, String> receipt : owned.entrySet()) {
                if (receipt.getValue().equals(token)) {
                    return receipt.getKey();
                }
            }
        }
        return null;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
