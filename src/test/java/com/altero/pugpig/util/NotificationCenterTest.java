/*
 * Checks NotificationCenter delivery by name and sender, removal of observers, and observers that
 * post and register during a delivery. Also checks the key-value change reports that
 * OperationQueue sends for operationCount.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    static class Listener {
        final ArrayList<String> heard = new ArrayList<String>();
        /**
         * Records the notification's name and its userInfo value under "k".
         */
        private void started(Notification n) { heard.add("started " + n.name() + " " + n.userInfo().objectForKey("k")); }
        void anything() { heard.add("anything"); }
        void relay() { NotificationCenter.postNotification("Inner", null); }
        void join() { NotificationCenter.addObserver(this, "anything", "Late", null); }
        public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            heard.add(keyPath + " " + (change == null ? null : change.objectForKey(Observable.ChangeOldKey) + "->"
                    + change.objectForKey(Observable.ChangeNewKey)) + " " + context);
        }
    }

    @Test
    public void postsToObserversByNameAndSender() {
        Listener l = new Listener();
        Object sender = new Object();
        // started hears only Start from this sender; anything hears every notification from any
        // sender.
        NotificationCenter.addObserver(l, "started", "Start", sender);
        NotificationCenter.addObserver(l, "anything", null, null);

        NotificationCenter.postNotification("Start", sender, Dictionary.withObject("v", "k"));
        NotificationCenter.postNotification("Start", new Object());
        NotificationCenter.removeObserver(l, "Start", null);
        NotificationCenter.postNotification("Start", sender);
        NotificationCenter.removeObserver(l, null, null);
        NotificationCenter.postNotification("Other", null);

        // First post: started and anything; the post from another sender: anything only; after
        // Start is removed: anything; after everything is removed, Other is unheard.
        assertEquals("[started Start v, anything, anything, anything]", l.heard.toString());
    }

    @Test
    public void observersMayPostAndThenJoinDuringDispatch() {
        Listener l = new Listener();
        NotificationCenter.addObserver(l, "relay", "Outer", null);
        NotificationCenter.addObserver(l, "join", "Outer", null);

        NotificationCenter.postNotification("Outer", null);
        NotificationCenter.postNotification("Late", null);
        NotificationCenter.removeObserver(l, null, null);

        assertEquals("[anything]", l.heard.toString());
    }

    @Test
    public void observableReportsKeyChanges() {
        OperationQueue queue = new OperationQueue();
        Listener withValues = new Listener();
        Listener plain = new Listener();
        // OptionNew and OptionOld ask for old and new values in the change dictionary; withValues
        // also gets the context "ctx".
        queue.addObserver(withValues, "operationCount", Observable.OptionNew | Observable.OptionOld, "ctx");
        queue.addObserver(plain, "operationCount", 0, null);

        Runnable nothing = new Runnable() { public void run() { } };
        queue.addOperation(nothing);
        queue.removeObserver(withValues, "operationCount");
        queue.addOperation(nothing);

        // Only the first addOperation reaches withValues, as 0->1; plain asked for no values, so
        // its change is null, and it hears both.
        assertEquals("[operationCount 0->1 ctx]", withValues.heard.toString());
        assertEquals("[operationCount null null, operationCount null null]", plain.heard.toString());
    }
}
