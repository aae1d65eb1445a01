package com.altero.pugpig.net.pushnotification;

import static org.junit.Assert.assertEquals;

import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KGPushProviderManagerTest {

    @Test
    public void receivedPayloadReachesEachRegisteredProviderInOrder() {
        final List<String> received = new ArrayList<String>();
        KGPushProviderManager manager = KGPushProviderManager.sharedInstance();
        for (final String name : new String[] {"first", "second"}) {
            manager.addPushProvider(new KGParsePushNotificationProvider() {
                public void didReceiveNotification(Dictionary userInfo) {
                    received.add(name + ":" + userInfo.objectForKey("alert"));
                }
            });
        }
        manager.didReceiveNotification(Dictionary.withObject("New issue", "alert"));
        assertEquals("[first:New issue, second:New issue]", received.toString());
    }
}
