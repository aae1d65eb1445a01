package com.altero.pugpig.ui;

import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A view that sends actions to targets when control events happen. Events are bits, combined with
 * OR; an action is the name of a method of the target that takes the one argument sent with the
 * event (the control itself, or what the event carries).
 */
public interface Control {
    void addActionForControlEvents(Object target, String action, int controlEvents);

    void removeActionForControlEvents(Object target, String action, int controlEvents);

    void sendActionsForControlEvents(int controlEvents);

    /**
     * Keeps the target/action pairs of a control and sends them by name.
     */
    static class EventManager {
        private final Object owner;
        /**
         * The events are a boxed Integer in entry[2], changed in place by add and remove.
         */
        private final ArrayList<Object[]> actions = new ArrayList<Object[]>(); // {target, action, events}

        public EventManager(Object owner) {
            this.owner = owner;
        }

        /**
         * Adding a target/action pair again adds the new events to it, so it is still sent once.
         */
        public synchronized void addActionForControlEvents(Object target, String action, int controlEvents) {
            // A pair is the same target object, by identity, with an equal action name.
            Object[] entry = find(target, action);
            if (entry != null)
                entry[2] = (Integer)entry[2] | controlEvents;
            else
                actions.add(new Object[]{target, action, controlEvents});
        }

        /**
         * Takes the events off the pair; a pair left with no events is dropped.
         */
        public synchronized void removeActionForControlEvents(Object target, String action, int controlEvents) {
            Object[] entry = find(target, action);
            if (entry != null) {
                entry[2] = (Integer)entry[2] & ~controlEvents;
                if ((Integer)entry[2] == 0)
                    actions.remove(entry);
            }
        }

        /**
         * Calls target.action(sender) for every pair registered for any of the events, private
         * methods included; a null sender sends the control itself. Targets may add or remove
         * actions while this runs.
         */
        public void sendActionsForControlEvents(int controlEvents, Object sender) {
            Object arg = sender != null ? sender : owner;
            ArrayList<Object[]> copy;
            // Sent from a copy taken under the lock, so targets may change the actions meanwhile;
            // changes apply from the next send.
            synchronized (this) {
                copy = new ArrayList<Object[]>(actions);
            }
            for (Object[] entry : copy) {
                // A pair matching several of the events is still called once.
                if (((Integer)entry[2] & controlEvents) == 0)
                    continue;
                Object target = entry[0];
                String action = (String)entry[1];
                // Looked up by the argument's runtime class; a target without the method fails the
                // whole send with NoSuchMethodError, and later pairs are not called.
                Method m = Dispatch.method(target.getClass(), action, arg.getClass(), false);
                if (m == null)
                    throw new NoSuchMethodError(Dispatch.describeMethod(target.getClass(), action, new Class[]{arg.getClass()}));
                Dispatch.invokeMethod(m, target, arg);
            }
        }

        private Object[] find(Object target, String action) {
            for (Object[] entry : actions)
                if (entry[0] == target && entry[1].equals(action))
                    return entry;
            return null;
        }
    }
}
