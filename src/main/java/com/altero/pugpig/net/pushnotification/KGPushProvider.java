package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

/**
 * A receiver of push notifications. KGPushProviderManager hands each received payload to the
 * providers added to it.
 */
public interface KGPushProvider
{
    /**
     * Sets up a provider that takes no config.
     */
    Object init();

    /**
     * The config may set up the provider; providers that need none ignore it.
     */
    Object init(Dictionary config);

    /**
     * Called with the payload of a received notification.
     */
    void didReceiveNotification(Dictionary userInfo);
}
