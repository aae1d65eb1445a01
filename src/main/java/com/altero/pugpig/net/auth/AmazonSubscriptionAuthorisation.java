/*
 * Fetches access credentials for product identifiers by checking that the user holds one parent
 * subscription SKU and then asking a back end to confirm its token. Requests sit in a single queue
 * and are validated one at a time: the head product's URL is built from the user id, product,
 * parent SKU and token, downloaded, and the XML reply is parsed. When a reply arrives, every
 * waiting handler for that product is answered and removed (all handlers on a -4 failure), and
 * processing moves on to the new head until the queue is empty. Price, subscribe and subscription
 * checks are passed straight to the shared manager.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class AmazonSubscriptionAuthorisation implements Authorisation
{
    /**
     * Flat list where each even index holds a product identifier and the next odd index holds its
     * handler. Pairs are added and removed together, so the size stays even.
     */
    private ArrayList pendingCredentialsRequests = new ArrayList(); /* array of [productIdentifier, completionHandler] */

    /**
     * True while a validation chain is running, so a new request joins the queue instead of
     * starting a second chain. It is cleared only when processing finds the queue empty.
     */
    private boolean processingRequests;

    AmazonManager manager = AmazonManager.registerInstance();

    private String endPoint;
    private String parentSubscriptionSku;

    public AmazonSubscriptionAuthorisation(String endPointTemplate, String parentSubscriptionSku_)
    {
        // The four %s placeholders are filled in order by validateAccess. Any other % in the
        // template would also be read by String.format.
        endPoint = endPointTemplate + "?user_id=%s&product_sku=%s&subs_sku=%s&token=%s";
        parentSubscriptionSku = parentSubscriptionSku_;
    }

    public String price(String childSubscriptionSubscriptionSku)
    {
        return manager.price(childSubscriptionSubscriptionSku);
    }

    public boolean isSubscribed()
    {
        return manager.hasPurchased(parentSubscriptionSku);
    }

    public void subscribe(String childSubscriptionSubscriptionSku)
    {
        manager.subscribe(childSubscriptionSubscriptionSku, parentSubscriptionSku);
    }

    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        return isSubscribed();
    }

    /**
     * Both preconditions are checked at once and answer the handler directly, without queueing:
     * not logged in gives -1, and not subscribed gives -4.
     */
    public void requestCredentialsForProductIdentifier(String productIdentifier, final AuthCompletionHandler authCompletionHandler)
    {
        if (!manager.isLoggedIn()) {
            authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-1));
            return;
        }
        if (!isSubscribed()) {
            authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-4));
            return;
        }

        pendingCredentialsRequests.add(productIdentifier);
        pendingCredentialsRequests.add(authCompletionHandler);

        // If a chain is running, this pair waits. It is answered with the head's result if it asks
        // for the same product, or else when it reaches the head.
        if (!processingRequests)
            processPendingCredentialRequests();
    }

    /**
     * Subscription is checked again for the head, because it can lapse while requests wait.
     */
    private void processPendingCredentialRequests()
    {
        if (pendingCredentialsRequests.size() > 0)
        {
            processingRequests = true;
            String productIdentifier = (String)pendingCredentialsRequests.get(0);
            if (manager.hasPurchased(parentSubscriptionSku))
            {
                validateAccess(productIdentifier);
            }
            else
            {
                // A -4 failure answers and removes every pending pair, so the recursive call finds
                // the queue empty and clears processingRequests. Display is suppressed on this
                // path.
                sendFailedNotifications(-4, null, true);
                NotificationCenter.postNotification("KGAuthChangeNotification", this, AmazonManager.buildNotificationDictionary(ChangeType.error, productIdentifier, null));
                processPendingCredentialRequests();
            }
        }
        else
        {
            processingRequests = false;
        }
    }

    private void validateAccess(final String productIdentifier)
    {
        final String token = manager.tokenForSku(parentSubscriptionSku);

        // Each value is URL-encoded before substitution, so a user id of "a b" is sent as "a+b".
        URL url = URLUtils.URLWithString(String.format(endPoint,
                URLEncoder.encode(manager.activeUserId()),
                URLEncoder.encode(productIdentifier),
                URLEncoder.encode(parentSubscriptionSku),
                URLEncoder.encode(token)));
        URLRequest request = new URLRequest(url);

        /* Ask the back end to validate the subscription token and return credentials */
        AsynchronousDownloader downloader = new AsynchronousDownloader();
        downloader.initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                // The code starts at -2, which AuthHelper shows as a network failure, for a
                // missing body or a download error. Any body raises it to -1, and a matching
                // status can then change it to -3 or -4.
                boolean validated = false;
                int errorCode = -2;
                String errorMessage = null;

                if (data != null && error == null) {
                    errorCode = -1;

                    XMLDOMParser doc = (XMLDOMParser)new XMLDOMParser().initWithData(data);
                    // A top-level /error status takes precedence; /credentials/error is read only
                    // when it is absent. The message is taken only from /credentials/error.
                    String errorStatus = doc.stringFromQuery("/error/@status");
                    if (errorStatus == null)
                        errorStatus = doc.stringFromQuery("/credentials/error/@status");
                    errorMessage = doc.stringFromQuery("/credentials/error/@message");

                    if (errorStatus != null && errorStatus.length() > 0) {
                        if (errorStatus.equalsIgnoreCase("PurchaseCancelled"))
                            errorCode = -3;
                        else if (errorStatus.equalsIgnoreCase("SubscriptionExpired"))
                            errorCode = -4;
                    }

                    // Credentials are either a non-empty userid/password pair or a set of headers
                    String credentialsUserId = doc.stringFromQuery("/credentials/userid");
                    String credentialsPassword = doc.stringFromQuery("/credentials/password");

                    Dictionary fieldsArray = doc.dictionaryFromQuery("/credentials/header", "@name");
                    // Success needs either a non-empty userid and a non-empty password, or at
                    // least one header. A userid "u" with an empty password and no headers fails
                    // with the code set above. A status read earlier does not block success when
                    // credentials are present.
                    if (((credentialsUserId != null && credentialsPassword != null && credentialsUserId.length() > 0 && credentialsPassword.length() > 0) || (fieldsArray != null && fieldsArray.count() > 0))) {
                        sendSuccessfulNotifications(credentialsUserId, credentialsPassword, fieldsArray);
                        validated = true;
                    }
                }

                if (!validated) {
                    sendFailedNotifications(errorCode, errorMessage, false);
                    NotificationCenter.postNotification("KGAuthChangeNotification", AmazonSubscriptionAuthorisation.this, AmazonManager.buildNotificationDictionary(ChangeType.error, productIdentifier, null));
                }

                // The answered pairs have already been removed, so this continues with the next
                // head. It runs after both success and failure.
                processPendingCredentialRequests();
            }
        });
    }

    /**
     * Handlers are answered in queue order for every pair whose product equals the head's.
     * Removing index i twice drops the pair and shifts the next pair into i, so i advances only
     * when a pair is skipped.
     */
    private void sendSuccessfulNotifications(String userId, String password, Dictionary headerfields)
    {
        if (pendingCredentialsRequests.size() > 0)
        {
            String notificationProductIdentifer = (String)pendingCredentialsRequests.get(0);

            /* Notify all the authCompletionHandlers which were waiting for the same product identifier */
            for (int i=0; i < pendingCredentialsRequests.size(); )
            {
                String pendingProductIdentifier = (String)pendingCredentialsRequests.get(i);
                if (pendingProductIdentifier.equals(notificationProductIdentifer))
                {
                    AuthCompletionHandler authCompletionHandler = (AuthCompletionHandler)pendingCredentialsRequests.get(i+1);
                    authCompletionHandler.run(pendingProductIdentifier, userId, password, headerfields, null);
                    pendingCredentialsRequests.remove(i);
                    pendingCredentialsRequests.remove(i);
                }
                else
                {
                    i += 2;
                }
            }
        }
    }

    private void sendFailedNotifications(int errorCode, String errorMessage, boolean suppressDisplay)
    {
        // suppressDisplay is true on the subscription re-check path and false after a server round
        // trip. AuthHelper reads it to decide whether to show an alert.
        AuthError error = new AuthError(errorCode, errorMessage, null, suppressDisplay);
        // The queue is expected to be non-empty, because the head is read before the loop.
        String notificationProductIdentifer = (String)pendingCredentialsRequests.get(0);

        /* Notify the waiting authCompletionHandlers: all of them if the subscription expired, else those for the same product identifier */
        for (int i=0; i < pendingCredentialsRequests.size(); )
        {
            String pendingProductIdentifer = (String)pendingCredentialsRequests.get(i);
            if (errorCode == -4 || pendingProductIdentifer.equals(notificationProductIdentifer))
            {
                AuthCompletionHandler authCompletionHandler = (AuthCompletionHandler)pendingCredentialsRequests.get(i+1);
                authCompletionHandler.run(pendingProductIdentifer, null, null, null, error);
                pendingCredentialsRequests.remove(i);
                pendingCredentialsRequests.remove(i);
            }
            else
                i+=2;
        }
    }

    /**
     * Returns the manager's Boolean flag unchanged. KGMultipleStoreAuthorisation treats a null
     * here as a third state, separate from false.
     */
    public Boolean storeIsAvailable() {
        return manager.storeIsAvailableFlag;
    }

}
