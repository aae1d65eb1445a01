package com.altero.pugpig.net.pushnotification;

import static org.junit.Assert.assertEquals;

import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class KGPushProviderManagerTest {

    @Test
    public void payloadReachesEachRegisteredProviderInOrder() {
        final ArrayList<String> got = new ArrayList<String>();
        for (final String name : new String[] {"a", "b"})
            KGPushProviderManager.sharedInstance().addPushProvider(new KGParsePushNotificationProvider() {
                public void didReceiveNotification(Dictionary userInfo) { got.add(name + userInfo.objectForKey("alert")); }
            });
        KGPushProviderManager.sharedInstance().didReceiveNotification(Dictionary.withObject(":New issue", "alert"));
        assertEquals("[a:New issue, b:New issue]", got.toString());
    }
}
