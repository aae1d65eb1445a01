package com.altero.pugpig.net;

import static org.junit.Assert.assertSame;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PPAnalyticsManagerTest {

    @Test
    public void theOneManagerIsAPPAnalyticsManagerWhicheverGetterRunsFirst() throws Exception {
        Field shared = KGAnalyticsManager.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
        KGAnalyticsManager.sharedInstance();
        PPAnalyticsManager manager = PPAnalyticsManager.sharedInstance();
        assertSame(manager, KGAnalyticsManager.sharedInstance());

        shared.set(null, null);
        manager = PPAnalyticsManager.sharedInstance();
        assertSame(manager, KGAnalyticsManager.sharedInstance());
        assertSame(manager, PPAnalyticsManager.sharedInstance());
    }
}
