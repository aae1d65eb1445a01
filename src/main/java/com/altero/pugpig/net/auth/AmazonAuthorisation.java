/*
 * Grants access to single issues through the Amazon store, using the shared AmazonManager and the
 * publisher's endpoint. Requests join one queue, and processPendingCredentialRequests always
 * serves the product at its head: straight to validateAccess when it is owned, or after a purchase
 * otherwise. Every outcome goes through finish, which answers all queued requests for that product
 * and then starts the next one. processingRequests stops a new request from starting a second
 * round while one is running. A request made while no user is logged in, or for a product outside
 * the prefix, fails at once without being queued.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Single issues bought through the Amazon Appstore: a product not yet owned is bought first, then
 * its receipt token goes to the publisher's server, which answers with download credentials.
 * Requests are served one product at a time, in order.
 */
public class AmazonAuthorisation implements Authorisation
{
    /**
     * A flat list in which each even index holds a product id and the next index holds its
     * handler; every add and remove moves a whole pair, so this alternation holds.
     */
    private ArrayList pendingCredentialsRequests = new ArrayList(); /* pairs of [productIdentifier, completionHandler] */
    private boolean processingRequests;

    AmazonManager manager = AmazonManager.registerInstance();

    private String endPoint;
    private String skuPrefix;

    public AmazonAuthorisation(String endPointTemplate, String identityKeyPrefix)
    {
        // The template comes before the query, and validateAccess fills the three %s in the order
        // user id, product, token, e.g. ".../validate" becomes
        // ".../validate?user_id=u1&sku=s1&token=t1".
        endPoint = endPointTemplate + "?user_id=%s&sku=%s&token=%s";
        skuPrefix = identityKeyPrefix;
    }

    public Boolean storeIsAvailable()
    {
        return manager.storeIsAvailableFlag;
    }

    public String price(String sku)
    {
        return manager.price(sku);
    }

    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        // The prefix is checked first, so ids outside this store's range are never reported as
        // owned.
        return productIdentifier.startsWith(skuPrefix) && manager.hasPurchased(productIdentifier);
    }

    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler authCompletionHandler)
    {
        if (!manager.isLoggedIn() || !productIdentifier.startsWith(skuPrefix)) {
            // Answered right away with an error, leaving the queue and processingRequests
            // untouched.
            authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-1));
            return;
        }
        pendingCredentialsRequests.add(productIdentifier);
        pendingCredentialsRequests.add(authCompletionHandler);
        // While a round runs, the new pair just waits; finish reaches it when the current product
        // is done.
        if (!processingRequests)
            processPendingCredentialRequests();
    }

    private void processPendingCredentialRequests()
    {
        // An empty queue ends the round, and clearing the flag here lets the next request start a
        // new one.
        if (pendingCredentialsRequests.size() == 0) {
            processingRequests = false;
            return;
        }
        processingRequests = true;
        // The head stays in the list until finish removes it, so another request for the same
        // product that arrives meanwhile is answered by this same round.
        final String productIdentifier = (String)pendingCredentialsRequests.get(0);
        // A product that is already owned goes to the server with no purchase.
        if (manager.hasPurchased(productIdentifier)) {
            validateAccess(productIdentifier);
            return;
        }
        manager.purchase(productIdentifier, new RunnableWith<Boolean>() {
            public void run(Boolean bought) {
                // A declined or failed purchase still goes through finish, so the queue moves on.
                if (bought)
                    validateAccess(productIdentifier);
                else
                    finish(productIdentifier, null, null, null, new AuthError(-3, null, null, true));
            }
        });
    }

    /** Sends the receipt token to the server, which answers with credentials or an error. */
    private void validateAccess(final String productIdentifier)
    {
        String url;
        try {
            // Each value is URL-encoded, so characters such as & or = in the token cannot break
            // the query.
            url = String.format(endPoint, URLEncoder.encode(manager.activeUserId(), "UTF-8"),
                    URLEncoder.encode(productIdentifier, "UTF-8"), URLEncoder.encode(manager.tokenForSku(productIdentifier), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this only rethrows a case that should not
            // occur.
            throw new IllegalStateException(e);
        }
        new AsynchronousDownloader().initWithRequest(new URLRequest(URLUtils.URLWithString(url)), new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception error) {
                // Runs on the main thread, where AsynchronousDownloader posts its result; the body
                // is parsed by PugpigAuthorisation.readCredentials.
                PugpigAuthorisation.readCredentials(productIdentifier, data, error, new AuthCompletionHandler() {
                    public void run(String identifier, String userid, String password, Dictionary headers, AuthError authError) {
                        // Only failures post the change notification; a success just reaches the
                        // handlers.
                        if (authError != null)
                            NotificationCenter.postNotification("KGAuthChangeNotification", AmazonAuthorisation.this, AmazonManager.buildNotificationDictionary(ChangeType.error, identifier, null));
                        finish(identifier, userid, password, headers, authError);
                    }
                });
            }
        });
    }

    /** Hands the outcome to every queued request for the product, then serves the next. */
    private void finish(String productIdentifier, String userid, String password, Dictionary headers, AuthError error)
    {
        // i moves on by 2 only when a pair stays. Removing a pair shifts the next pair into place
        // i, so for [A,h1,B,h2,A,h3] finishing A removes at 0 to give [B,h2,A,h3], skips B, then
        // removes at 2 to leave [B,h2].
        for (int i = 0; i < pendingCredentialsRequests.size(); ) {
            if (pendingCredentialsRequests.get(i).equals(productIdentifier)) {
                AuthCompletionHandler handler = (AuthCompletionHandler)pendingCredentialsRequests.get(i + 1);
                // Two removals at the same index drop the id and then the handler that slid into
                // its place.
                pendingCredentialsRequests.remove(i);
                pendingCredentialsRequests.remove(i);
                // The pair is gone before its handler runs, so a handler that queues a new request
                // appends to a consistent list and waits for the current round.
                handler.run(productIdentifier, userid, password, headers, error);
            }
            else
                i += 2;
        }
        // Serves the new head, which is now a different product or an empty queue.
        processPendingCredentialRequests();
    }
}
