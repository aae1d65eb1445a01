/*
 * Push provider that accepts every call and does nothing: both init forms return the instance and
 * received notifications are ignored.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

public class KGParsePushNotificationProvider implements KGPushProvider
{

    public Object init()
    {
        return this;
    }

    public Object init(Dictionary userInfo)
    {

        return this;
    }

    public void didReceiveNotification(Dictionary userInfo)
    {

    }
}
