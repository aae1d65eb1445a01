/*
 * Holds optional Amazon and Google authorisations, chooses one store, and forwards price and
 * credential requests to it. findStoreToBuyFrom tries, in order: a remembered choice, the app's
 * installer package, Amazon availability, Google availability, and an Amazon sandbox case. The
 * remembered choice is static, so it is shared by all instances, including the subscription
 * subclass, and is never recomputed once set.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.pm.PackageManager;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.util.PPLog;

public class KGMultipleStoreAuthorisation implements Authorisation
{
    static final int AMAZON_STORE = 1;
    static final int GOOGLE_STORE = 2;
    /**
     * 0 means no store has been chosen. Once it is non-zero, findStoreToBuyFrom returns it without
     * checking again.
     */
    static int storeToBuyFrom = 0;

    Authorisation amazonAuthorisation; /* optional */
    Authorisation googleAuthorisation; /* optional */

    public boolean addGooglePlay(String googlePlayEndPoint, String googlePlayPublicKey, String identityKeyPrefix)
    {
        GoogleAuthorisation.setPublicKey(googlePlayPublicKey);
        // A failed construction leaves the field null, which the store checks treat as not
        // configured.
        try { googleAuthorisation = new GoogleAuthorisation(googlePlayEndPoint, identityKeyPrefix); } catch (Exception e) {}
        return false;
    }
    public boolean addAmazon(String amazonEndPoint, String identityKeyPrefix) {
        try { amazonAuthorisation = new AmazonAuthorisation(amazonEndPoint, identityKeyPrefix); } catch (Exception e) {}
        return false;
    }


    /**
     * Returns true if either store reports the purchase. An exception from one store counts as not
     * purchased, and the other store is still asked.
     */
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        try { if (amazonAuthorisation != null && amazonAuthorisation.hasPurchasedProductIdentifier(productIdentifier)) return true; } catch (Exception e) {}
        try { if (googleAuthorisation != null && googleAuthorisation.hasPurchasedProductIdentifier(productIdentifier)) return true; } catch (Exception e) {}
        return false;
    }

    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler authCompletionHandler)
    {
        switch (findStoreToBuyFrom())
        {
            case AMAZON_STORE:
                PPLog.Log("Amazon item requestCredentialsForProductIdentifier %s (store: %d)", productIdentifier, storeToBuyFrom);
                amazonAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, authCompletionHandler);
                break;
            case GOOGLE_STORE:
                PPLog.Log("Google item requestCredentialsForProductIdentifier %s (store: %d)", productIdentifier, storeToBuyFrom);
                googleAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, authCompletionHandler);
                break;
            default:
                // When no store is found, the handler is answered at once with error -1.
                authCompletionHandler.run(productIdentifier, null, null, null, new AuthError(-1));
                break;
        }
    }

    int findStoreToBuyFrom()
    {
        if (storeToBuyFrom != 0)
        {
            return storeToBuyFrom;
        }

        //
        // If the app was installed from the Google Play or Amazon store and
        // that store's authorisation is configured, use that store.
        //
        PPLog.Log("findStoreToBuyFrom : checking for package installer reference");
        try
        {
            PackageManager pm = Application.context().getPackageManager();
            Context c = Application.context();
            String packageName = c.getPackageName();
            // The installer name can be null, for example when the installer is unknown. Calling
            // equals on the literal keeps a null from throwing.
            String installerPackageName = pm.getInstallerPackageName(packageName);

            // An installer match is used only when that store's authorisation is configured;
            // otherwise the availability checks below decide.
            if("com.android.vending".equals(installerPackageName) && googleAuthorisation != null)
            {
                PPLog.Log("findStoreToBuyFrom : GoogleAuthorisation store is available (via package)");
                storeToBuyFrom = GOOGLE_STORE;
                return storeToBuyFrom;
            }
            else if("com.amazon.venezia".equals(installerPackageName) && amazonAuthorisation != null)
            {
                PPLog.Log("findStoreToBuyFrom : AmazonAuthorisation store is available (via package)");
                storeToBuyFrom = AMAZON_STORE;
                return storeToBuyFrom;
            }
        }
        catch (Exception e) {}

        //
        // If the package installer was not Amazon or Google, just check
        // both of them.
        //
        Boolean storeAvailable = null; // Tri-state: uninitialised, true, false.
        // storeAvailable stays null unless the Amazon instance is one of the two checked classes
        // and reports a value. An exception leaves it at the last value set.
        if (amazonAuthorisation != null) {
            try {
                if (amazonAuthorisation instanceof AmazonAuthorisation){
                    storeAvailable = ((AmazonAuthorisation)amazonAuthorisation).storeIsAvailable();
                }
                if (amazonAuthorisation instanceof AmazonSubscriptionAuthorisation){
                    storeAvailable = ((AmazonSubscriptionAuthorisation)amazonAuthorisation).storeIsAvailable();
                }
                if (Boolean.TRUE.equals(storeAvailable))
                {
                    PPLog.Log("findStoreToBuyFrom : AmazonAuthorisation store is available");
                    storeToBuyFrom = AMAZON_STORE;
                    return storeToBuyFrom;
                }
            }
            catch (Exception e) {}
        }
        // Google is considered only after Amazon did not report itself available, and it must
        // report exactly TRUE.
        if (googleAuthorisation != null && Boolean.TRUE.equals(((GoogleAuthorisation)googleAuthorisation).storeIsAvailable()))
        {
            PPLog.Log("findStoreToBuyFrom : GoogleAuthorisation store is available");
            storeToBuyFrom = GOOGLE_STORE;
        }
        else  if (amazonAuthorisation != null && Boolean.FALSE.equals(storeAvailable)) {
            // Haven't found a store, but it looks like we're in Amazon sandbox mode; not remembered

            PPLog.Log("findStoreToBuyFrom : AmazonAuthorisation (sandbox mode)");
            // The sandbox case needs Amazon to report FALSE rather than null, with Google not
            // available. It is returned without being stored, so every later call repeats the
            // checks. For example, Amazon FALSE and Google null give AMAZON_STORE each time while
            // storeToBuyFrom stays 0.
            return AMAZON_STORE;
        }
        else
        {
            PPLog.Log("findStoreToBuyFrom : no store found");

        }
        // At this point the result is either GOOGLE_STORE or 0.
        return storeToBuyFrom;
    }

    /**
     * Returns null when no store is found.
     */
    public String price(String productIdentifer) {
        String price = null;
        switch(findStoreToBuyFrom())
        {
            case AMAZON_STORE:
                price = ((AmazonAuthorisation)amazonAuthorisation).price(productIdentifer);
                PPLog.Log("Amazon item price %s -> %s (store: %d)", productIdentifer, price == null ? "NULL" : price, storeToBuyFrom);
                break;
            case GOOGLE_STORE:
                price = ((GoogleAuthorisation)googleAuthorisation).price(productIdentifer);
                PPLog.Log("Google item price %s -> %s (store: %d)", productIdentifer, price == null ? "NULL" : price, storeToBuyFrom);
                break;
        }

        return price;
    }

    /**
     * The Amazon branch leaves the value at 0, as does finding no store. Only Google supplies a
     * number.
     */
    public double getPriceValue(String productIdentifer) {
        double price = 0;
        switch(findStoreToBuyFrom())
        {
            case AMAZON_STORE:
                PPLog.Log("Amazon item price %s -> %s (store: %d)", productIdentifer, price, storeToBuyFrom);
                break;
            case GOOGLE_STORE:
                price = ((GoogleAuthorisation)googleAuthorisation).priceValue(productIdentifer);
                PPLog.Log("Google item price %s -> %s (store: %d)", productIdentifer, price, storeToBuyFrom);
                break;
        }

        return price;
    }

    /**
     * The Amazon branch gives an empty string, and finding no store gives null.
     */
    public String getPriceCurrency(String productIdentifer) {
        String currency = null;
        switch(findStoreToBuyFrom())
        {
            case AMAZON_STORE:
                currency = "";
                PPLog.Log("Amazon item price %s -> %s (store: %d)", productIdentifer, currency, storeToBuyFrom);
                break;
            case GOOGLE_STORE:
                currency = ((GoogleAuthorisation)googleAuthorisation).priceCurrency(productIdentifer);
                PPLog.Log("Google item price %s -> %s (store: %d)", productIdentifer, currency == null ? "NULL" : currency, storeToBuyFrom);
                break;
        }

        return currency;
    }


}
