package com.altero.pugpig.jsbridge;

import static android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME;
import static android.provider.CalendarContract.EXTRA_EVENT_END_TIME;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract.Events;

import com.altero.pugpig.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class JavascriptBridgeTest {

    @Test
    public void commandURLRunsItsCommandAndOthersAreRefused() throws Exception {
        // The bridge reaches Android through the application's static context, so that context is
        // set first.
        Application.initialise(RuntimeEnvironment.getApplication());
        ComponentName calendar = new ComponentName("org.example.calendar", "org.example.calendar.Edit");
        // Matches the insert intent that addToCalendar sends: ACTION_INSERT with a content-scheme
        // URI in the default category.
        IntentFilter insert = new IntentFilter(Intent.ACTION_INSERT);
        insert.addDataScheme("content");
        insert.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Application.context().getPackageManager()).addActivityIfNotPresent(calendar);
        shadowOf(Application.context().getPackageManager()).addIntentFilterForActivity(calendar, insert);
        ShadowApplication app = shadowOf((android.app.Application) Application.context());
        JavascriptBridge bridge = JavascriptBridge.sharedBridge();

        // Passes a null first argument. The key "Title" is written in capitals yet still fills the
        // title, and the start date in seconds becomes milliseconds: 1700000000 × 1000 =
        // 1700000000000.
        bridge.didExecuteCommand(null, new URL("pugpig://addToCalendar?Title=Launch%20day&startdate=1700000000"));
        Intent event = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Launch day", event.getStringExtra(Events.TITLE));
        assertEquals(1700000000000L, event.getLongExtra(EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1700003600000L, event.getLongExtra(EXTRA_EVENT_END_TIME, 0)); // an hour later

        // An explicit end date is scaled the same way: 1700007200 × 1000.
        bridge.didExecuteCommand(null, new URL("pugpig://addToCalendar?startdate=1700000000&enddate=1700007200"));
        assertEquals(1700007200000L, app.getNextStartedActivity().getLongExtra(EXTRA_EVENT_END_TIME, 0));

        // no start date; no such command; a class that is no command
        bridge.didExecuteCommand(null, new URL("pugpig://addToCalendar?title=Launch"));
        bridge.didExecuteCommand(null, new URL("pugpig://openTheVault?all=yes"));
        bridge.didExecuteCommand(null, new URL("pugpig://JavascriptBridgeInterface"));
        // The two earlier intents were already taken from the queue, so null here means none of
        // the three URLs started anything.
        assertNull(app.getNextStartedActivity());
    }
}
