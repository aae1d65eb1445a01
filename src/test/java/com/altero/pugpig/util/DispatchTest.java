/*
 * Checks how Dispatch resolves a selector name and argument type to a method, and how it schedules
 * calls on the main looper. Base and Target record each call they receive in calls, so the tests
 * compare the order of calls as a string. Base holds the members that must be found through the
 * subclass.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    static class Base {
        final ArrayList<String> calls = new ArrayList<String>();
        private void hidden() { calls.add("hidden"); }
        void fetchInventory() { calls.add("fetchInventory()"); }
        void fetchInventory(boolean force) { calls.add("fetchInventory(" + force + ")"); }
        boolean isFullPageMode() { return true; }
    }

    static class Target extends Base {
        private void savePage(Number page) { calls.add("savePage " + page); }
        private void setFlag(boolean flag) { calls.add("setFlag " + flag); }
        private void changed() { calls.add("changed"); }
        private void fail() { throw new IllegalStateException("failed"); }
    }

    @Test
    public void findsMethodsByTheSelectorRules() {
        Target t = new Target();
        // hidden is private in Base yet is found through Target.class, so the lookup searches
        // superclasses and private methods.
        Dispatch.invokeMethod(Dispatch.method(Target.class, "hidden", null, false), t);
        // A null argument type picks the no-argument overload of fetchInventory.
        Dispatch.invokeMethod(Dispatch.method(Target.class, "fetchInventory", null, false), t);
        // An Integer argument type matches the Number parameter, and on the next line Boolean
        // matches the primitive boolean.
        Dispatch.invokeMethod(Dispatch.method(Target.class, "savePage", Integer.class, false), t, 3);
        Dispatch.invokeMethod(Dispatch.method(Target.class, "setFlag", Boolean.class, false), t, true);
        // With the last flag true, a method without parameters answers a Notification selector;
        // with it false the lookup gives null.
        Dispatch.invokeMethod(Dispatch.method(Target.class, "changed", Notification.class, true), t);
        assertEquals("[hidden, fetchInventory(), savePage 3, setFlag true, changed]", t.calls.toString());

        assertNull(Dispatch.method(Target.class, "changed", Notification.class, false));
        assertNull(Dispatch.method(Target.class, "savePage", String.class, false));
        // fullPageMode resolves to the isFullPageMode getter.
        assertEquals(Boolean.TRUE, Dispatch.invokeMethod(Dispatch.method(Target.class, "fullPageMode", null, false), t));
        // The method's own exception reaches the caller unwrapped.
        assertThrows(IllegalStateException.class, () -> Dispatch.invokeMethod(Dispatch.method(Target.class, "fail", null, false), t));
    }

    @Test
    public void performsSelectorsOnTheMainLooper() {
        Target t = new Target();
        // Delays are in seconds; the cancel below removes only the savePage request for 8.
        Dispatch.performSelectorAfterDelay(t, "savePage", 7, 1.0);
        Dispatch.performSelectorAfterDelay(t, "savePage", 8, 1.0);
        Dispatch.performSelectorAfterDelay(t, "fetchInventory", null, 0.5);
        Dispatch.cancelPreviousPerformRequestsWithSelector(t, "savePage", 8);
        // Even this call is only queued, so nothing has run before the looper idles.
        Dispatch.performSelectorOnMainThread(t, "setFlag", false);
        assertEquals("[]", t.calls.toString());

        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the ready task; moving the clock on 1 second then runs fetchInventory at 0.5
        // s and savePage 7 at 1.0 s.
        assertEquals("[setFlag false]", t.calls.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[setFlag false, fetchInventory(), savePage 7]", t.calls.toString());

        // No savePage takes a String, so scheduling fails at once.
        assertThrows(NoSuchMethodError.class, () -> Dispatch.performSelectorAfterDelay(t, "savePage", "x", 0));
    }
}
