/*
 * Checks the Parse push path end to end. Two providers are registered, and a broadcast shaped like
 * Parse's receive intent is sent to the app's own package. After the main looper runs, each
 * provider must have received the alert in registration order, one notification must show the
 * alert text, and firing that notification's content intent must start StartViewController.
 */
package com.altero.pugpig.net.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class KGPushProviderManagerTest {

    @Test
    public void parsePushShowsItsNotificationReachesEachProviderInOrderAndOpensTheApp() throws Exception {
        final ArrayList<String> got = new ArrayList<String>();
        // Each provider prefixes its name, so the joined list shows both delivery and the order of
        // registration.
        for (final String name : new String[] {"a", "b"})
            KGPushProviderManager.sharedInstance().addPushProvider(new KGParsePushNotificationProvider() {
                public void didReceiveNotification(Dictionary userInfo) { got.add(name + userInfo.objectForKey("alert")); }
            });
        // a push as Parse's service broadcasts it
        Context context = RuntimeEnvironment.getApplication();
        // setPackage confines the broadcast to this app's receivers.
        context.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(context.getPackageName())
            .putExtra("com.parse.Data", "{\"alert\":\":New issue\"}"));
        // Broadcast delivery and the receivers' work run on the main looper, so nothing is
        // recorded until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[a:New issue, b:New issue]", got.toString());

        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(":New issue", shadowOf(shown).getContentText());
        // opening it starts the app's launcher activity
        Instrumentation.ActivityMonitor app = ShadowInstrumentation.getInstrumentation().addMonitor(StartViewController.class.getName(), null, true);
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.getHits());
    }
}
