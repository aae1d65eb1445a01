package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * The app's purchases: builds the authorisation providers from the config's "Authorisation" list,
 * in its order, and hands them to DocumentManager.authProviders. Each entry is a dictionary whose
 * "Type" is
 * - "Single Issue": "Google Play End Point", "Google Play Public Key", "Amazon End Point",
 *   "Identity Key Prefix" (a store is added when its end point is given);
 * - "Subscription": the same end points and key, "Subscription SKUs" (an array) and
 *   "Amazon Parent SKU";
 * - "Pugpig": "Sign In", "Renew", "Verify", "Temporary Access", "Sign Out" (format strings, see
 *   PugpigAuthorisation), "Post Requests", "Provider Name", "User ID Parameter",
 *   "Password Parameter", "Parameter Formatting".
 */
public class PPPurchasesManager {
    private static PPPurchasesManager sharedManager;

    public KGMultipleStoreAuthorisation singleAuth;
    public KGMultipleStoreSubscriptionAuthorisation subsAuth;
    PPPugpigAuthorisation pugpigAuth;

    /**
     * Built on the first call only, so later changes to the config are not read.
     */
    public static PPPurchasesManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new PPPurchasesManager();
        }
        return sharedManager;
    }

    PPPurchasesManager() {
        // Appends to DocumentManager's own list, in config order; providers already there stay
        // ahead of these.
        ArrayList providers = DocumentManager.sharedManager().authProviders();
        // Entries of any other Type are skipped.
        for (Object o : PPConfig.sharedConfig().authProviders()) {
            Dictionary entry = (Dictionary) o;
            String type = (String) entry.objectForKey("Type");
            String google = (String) entry.objectForKey("Google Play End Point");
            String googleKey = (String) entry.objectForKey("Google Play Public Key");
            String amazon = (String) entry.objectForKey("Amazon End Point");
            if ("Single Issue".equals(type)) {
                String prefix = (String) entry.objectForKey("Identity Key Prefix");
                // A second entry of the same Type replaces this field, but both providers stay in
                // the list.
                singleAuth = new KGMultipleStoreAuthorisation();
                // Each store is added only when its end point is given; an entry with neither adds
                // a provider with no store.
                if (google != null) singleAuth.addGooglePlay(google, googleKey, prefix);
                if (amazon != null) singleAuth.addAmazon(amazon, prefix);
                providers.add(singleAuth);
            }
            else if ("Subscription".equals(type)) {
                // "Subscription SKUs" must be an array; a missing or differently typed value
                // throws here and stops building the rest.
                String[] skus = ((ArrayList<String>) entry.objectForKey("Subscription SKUs")).toArray(new String[0]);
                subsAuth = new KGMultipleStoreSubscriptionAuthorisation();
                if (google != null) subsAuth.addGooglePlay(google, googleKey, skus);
                if (amazon != null) subsAuth.addAmazon(amazon, (String) entry.objectForKey("Amazon Parent SKU"), skus);
                providers.add(subsAuth);
            }
            else if ("Pugpig".equals(type)) {
                pugpigAuth = new PPPugpigAuthorisation();
                pugpigAuth.initWithEndpoints((String) entry.objectForKey("Sign In"), (String) entry.objectForKey("Renew"),
                        (String) entry.objectForKey("Verify"), (String) entry.objectForKey("Temporary Access"),
                        (String) entry.objectForKey("Sign Out"), entry.boolForKey("Post Requests"));
                pugpigAuth.setProviderName((String) entry.objectForKey("Provider Name"));
                pugpigAuth.setUserIDParameter((String) entry.objectForKey("User ID Parameter"));
                pugpigAuth.setPasswordParameter((String) entry.objectForKey("Password Parameter"));
                pugpigAuth.setParameterFormatting((String) entry.objectForKey("Parameter Formatting"));
                providers.add(pugpigAuth);
            }
        }
    }

    /** Subscribed through a store, or signed in to the publisher's account. */
    public boolean isSubscriber() {
        // A held publisher token counts as a subscription whatever the product.
        return (subsAuth != null && subsAuth.isSubscribed()) || (pugpigAuth != null && pugpigAuth.activeToken() != null);
    }

    /** The signed-in account's user info (scheme URI to a list of values), or null. */
    public Dictionary userInfo() {
        return pugpigAuth == null ? null : pugpigAuth.userInfo();
    }

    /** Bought, or open to a subscriber (pages protected or metered in a free issue too). */
    public boolean hasPurchasedDocument(Document document) {
        // A signed-in publisher account makes every document count as bought here.
        return document.isPurchased() || isSubscriber();
    }

    /** Whether the publisher's account sign-in is configured. */
    public boolean hasThirdPartyAuth() {
        return pugpigAuth != null;
    }

    /** Whether a subscription is configured and a store to buy it from is found. */
    public boolean canBuySubscription() {
        // 0 from findStoreToBuyFrom means no store was found.
        return subsAuth != null && subsAuth.findStoreToBuyFrom() != 0;
    }

    /** The publisher's account sign-in, or null when not configured. */
    public PPPugpigAuthorisation pugpigAuthorisation() {
        return pugpigAuth;
    }
}
