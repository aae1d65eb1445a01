package com.altero.pugpig.net.auth;

/**
 * A source of download credentials for products: a store purchase, a subscription or a
 * publisher account. DocumentManager keeps a list of them and Document asks them in turn.
 */
public interface Authorisation
{
    /**
     * The kind of change posted as "type" in a KGAuthChangeNotification's userInfo.
     */
    enum ChangeType { error, purchase, subscribe, restore }

    /**
     * Whether this provider already owns or entitles the product.
     */
    boolean hasPurchasedProductIdentifier(String productIdentifier);

    /**
     * Asynchronously obtains credentials for the product; the handler gets either userid and
     * password and/or headers, or an error.
     */
    void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler authCompletionHandler);
}
