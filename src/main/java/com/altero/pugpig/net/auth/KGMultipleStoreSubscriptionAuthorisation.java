/*
 * Subscription form of the multi-store authorisation: one Amazon authorisation for a parent SKU,
 * and one Google authorisation per child SKU, kept in arrays with matching indexes. Credential
 * requests and isSubscribed go to the first store where the user is subscribed, checking Amazon
 * and then Google in array order. Subscribe and price go to the store chosen by
 * findStoreToBuyFrom. That method adds a fallback to the Google subscriptions when the base class
 * finds only the Amazon sandbox.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.GoogleSubscriptionAuthorisation;
import com.altero.pugpig.util.PPLog;

public class KGMultipleStoreSubscriptionAuthorisation extends KGMultipleStoreAuthorisation {

    String[] googleChildSubscriptionSkus; /* array */
    String[] amazonChildSubscriptionSkus; /* array */
    /**
     * Index i belongs to googleChildSubscriptionSkus[i]. A slot stays null when its construction
     * threw.
     */
    GoogleAuthorisation googleAuthorisations[];    /* one subscription authorisation per Google child subscription SKU */

    String parentSubscriptionSku = null;

    /**
     * Overloads the base method, since the third parameter is an array. Each success also sets
     * googleAuthorisation, so the base class sees the last one built. Returns true if at least one
     * was built. A null array throws inside the outer try, leaving the SKUs null and returning
     * false.
     */
    public boolean addGooglePlay(String googlePlayEndPoint, String googlePlayPublicKey, String[] childSubscriptionSkus)
    {
        GoogleAuthorisation.setPublicKey(googlePlayPublicKey);
        boolean addedSubscriptionAuthorisation = false;

        googleChildSubscriptionSkus = childSubscriptionSkus;
        try
        {
            googleAuthorisations = new GoogleAuthorisation[childSubscriptionSkus.length];
            for (int i=0; i < childSubscriptionSkus.length; i++) {
                try {
                    googleAuthorisations[i] = new GoogleSubscriptionAuthorisation(googlePlayEndPoint, childSubscriptionSkus[i]);
                    googleAuthorisation = googleAuthorisations[i];
                    addedSubscriptionAuthorisation = true;
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {}
        return addedSubscriptionAuthorisation;
    }

    /**
     * Overloads the base method and installs an AmazonSubscriptionAuthorisation bound to the
     * parent SKU. It returns true when the constructor does not throw.
     */
    public boolean addAmazon(String amazonEndPoint, String parentSubscriptionSku, String[] childSubscriptionSkus) {
        this.parentSubscriptionSku = parentSubscriptionSku;
        amazonChildSubscriptionSkus = childSubscriptionSkus;

        boolean addedSubscriptionAuthorisation = false;
        try {
            amazonAuthorisation = new AmazonSubscriptionAuthorisation(amazonEndPoint, this.parentSubscriptionSku);
            addedSubscriptionAuthorisation = true;
        } catch (Exception e) {}
        return addedSubscriptionAuthorisation;
    }

    /**
     * The product identifier is ignored, so any active subscription counts as owning every
     * product.
     */
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        return isSubscribed();
    }

    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler authCompletionHandler)
    {
        // The store is chosen by where the user is subscribed, not by findStoreToBuyFrom. If no
        // store has a subscription, the handler gets -1.
        Authorisation activeAuthInstance = subscribedStore();
        if (activeAuthInstance != null) {
            PPLog.Log("Subscribed store requestCredentialsForProductIdentifier: %s", activeAuthInstance.toString());
            activeAuthInstance.requestCredentialsForProductIdentifier(productIdentifier, authCompletionHandler);
        }
        else {
            PPLog.Log("No subscribed store");
            authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-1));
        }
    }

    /**
     * The base class returns AMAZON_STORE while storeToBuyFrom is still 0 only in its sandbox
     * case, so this condition detects exactly that case. The first Google slot that reports itself
     * available is then remembered. Otherwise the unremembered Amazon result is kept.
     */
    int findStoreToBuyFrom() {
        int store = super.findStoreToBuyFrom();

        // Fallback when only the Amazon sandbox was found: check the Google subscriptions
        if (storeToBuyFrom == 0 &&
            store == AMAZON_STORE &&
            googleAuthorisations != null)
        {
            for (int i = 0; i < googleAuthorisations.length; i++)
            {
                PPLog.Log("Google subscription store check: %d", i);
                // A null slot from a failed construction is skipped.
                if (googleAuthorisations[i] != null && Boolean.TRUE.equals(googleAuthorisations[i].storeIsAvailable()))
                {
                    storeToBuyFrom = GOOGLE_STORE;
                    store = storeToBuyFrom;
                    break;
                }
            }
        }

        PPLog.Log("Subscription found store: %d", store);
        return store;
    }

    /**
     * Throws IllegalArgumentException when no store is found, so callers must be ready for it.
     */
    public void subscribe(String childSubscriptionSkuToPurchase) {
        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                PPLog.Log("Amazon subscription, %s : %s", parentSubscriptionSku, childSubscriptionSkuToPurchase);
                ((AmazonSubscriptionAuthorisation)amazonAuthorisation).subscribe(childSubscriptionSkuToPurchase);
                break;
            case GOOGLE_STORE:
                // Index matches googleChildSubscriptionSkus; an unknown SKU or a null slot does nothing.
                for (int i=0; i < googleAuthorisations.length; i++)
                {
                    // A SKU that matches no Google slot, or matches a null slot, starts no
                    // purchase.
                    if (googleAuthorisations[i] != null && googleChildSubscriptionSkus[i].equals(childSubscriptionSkuToPurchase))
                    {
                        PPLog.Log("Google subscription, %s", childSubscriptionSkuToPurchase);
                        ((GoogleSubscriptionAuthorisation)googleAuthorisations[i]).subscribe();
                        break;
                    }
                }
                break;
            default:
                PPLog.Log("No store to subscribe through.");
                throw new IllegalArgumentException("No subscription store is available.");


        }
    }

    public boolean isSubscribed()
    {
        return subscribedStore() != null;
    }

    // Returns the first store authorisation through which the user is subscribed, or null
    private Authorisation subscribedStore()
    {
        Authorisation activeAuthInstance = null;

        // Amazon first...
        try
        {
            if (amazonAuthorisation != null && ((AmazonSubscriptionAuthorisation)amazonAuthorisation).isSubscribed())
            {
                PPLog.Log("Amazon : isSubscribed");
                activeAuthInstance = amazonAuthorisation;
            }
        }
        catch (Exception e) {}

        // ... then Google
        if (activeAuthInstance == null && googleAuthorisations != null)
        {
            for (int i=0; i < googleAuthorisations.length; i++)
            {
                try
                {
                    if (googleAuthorisations[i] != null && ((GoogleSubscriptionAuthorisation)googleAuthorisations[i]).isSubscribed())
                    {
                        PPLog.Log("Google Play : isSubscribed (%d)", i);
                        activeAuthInstance = googleAuthorisations[i];
                        break;
                    }
                }
                catch (Exception e) {}
            }
        }

        return activeAuthInstance;
    }

    /**
     * Returns null when no store is found, or when Google has no authorisation for this SKU.
     */
    public String price(String productIdentifer) {
        String price = null;
        switch(findStoreToBuyFrom()) {
            case AMAZON_STORE:
                price = ((AmazonSubscriptionAuthorisation)amazonAuthorisation).price(productIdentifer);
                PPLog.Log("Amazon subs price %s -> %s (store: %d)", productIdentifer, price == null ? "NULL" : price, storeToBuyFrom);
                break;
            case GOOGLE_STORE:
                for (int i=0; i < googleAuthorisations.length; i++)
                {
                    // Only a listed child SKU with an authorisation gets a price; any other stays null.
                    if (googleAuthorisations[i] != null && googleChildSubscriptionSkus[i].equals(productIdentifer))
                    {
                        price = ((GoogleSubscriptionAuthorisation)googleAuthorisations[i]).price();
                        PPLog.Log("Google subs price %s -> %s (store: %d)", productIdentifer, price == null ? "NULL" : price, storeToBuyFrom);
                        break;
                    }
                }
                break;
            default:
                // price is null
        }

        return price;
    }
}
