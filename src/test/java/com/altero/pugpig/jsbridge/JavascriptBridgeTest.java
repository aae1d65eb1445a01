package com.altero.pugpig.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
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
    public void commandURLRunsItsCommandAndUnknownCommandsAreRefused() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        ResolveInfo calendar = new ResolveInfo();
        calendar.activityInfo = new ActivityInfo();
        calendar.activityInfo.packageName = "org.example.calendar";
        calendar.activityInfo.name = "org.example.calendar.Edit";
        shadowOf(Application.context().getPackageManager())
            .addResolveInfoForIntent(new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI), calendar);
        ShadowApplication app = shadowOf((android.app.Application) Application.context());
        JavascriptBridge bridge = JavascriptBridge.sharedBridge();

        bridge.didExecuteCommand(null, new URL("pugpig://addToCalendar?Title=Launch%20day&location=Hall&startdate=1700000000&allday=yes"));
        Intent event = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(Events.CONTENT_URI, event.getData());
        assertEquals("Launch day", event.getStringExtra(Events.TITLE));
        assertEquals("Hall", event.getStringExtra(Events.EVENT_LOCATION));
        assertTrue(event.getBooleanExtra(Events.ALL_DAY, false));
        assertEquals(1700000000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1700003600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        bridge.didExecuteCommand(null, new URL("pugpig://addToCalendar?startdate=1700000000&enddate=1700007200"));
        event = app.getNextStartedActivity();
        assertEquals(1700007200000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(!event.hasExtra(Events.ALL_DAY) && !event.hasExtra(Events.TITLE));

        // no start date, no such command, a class that is no command
        bridge.didExecuteCommand(null, new URL("pugpig://addToCalendar?title=Launch"));
        bridge.didExecuteCommand(null, new URL("pugpig://openTheVault?all=yes"));
        bridge.didExecuteCommand(null, new URL("pugpig://JavascriptBridgeInterface"));
        assertNull(app.getNextStartedActivity());
    }
}
