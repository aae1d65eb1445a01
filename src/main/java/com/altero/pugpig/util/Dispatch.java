package com.altero.pugpig.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Queues and selectors: the main and background queues as Handlers, methods found and called by
 * name (private and inherited ones included), and selectors performed later on the main thread.
 */
public class Dispatch {

    private static Handler mainQueue;
    /**
     * One Handler and thread for each distinct priority value. They are never removed, so each
     * value used keeps a thread alive.
     */
    private static final HashMap<Integer, Handler> globalQueues = new HashMap<Integer, Handler>();
    /** Performs waiting on the main queue, so they can be cancelled by target, selector and argument. */
    private static final ArrayList<Perform> pending = new ArrayList<Perform>();

    /**
     * Synchronized so concurrent first calls still create only one Handler.
     */
    public static synchronized Handler mainQueue() {
        if (mainQueue == null)
            mainQueue = new Handler(Looper.getMainLooper());
        return mainQueue;
    }

    /** A background queue (one serial thread) per priority; a higher priority runs at a higher thread priority. */
    public static synchronized Handler globalQueue(int priority) {
        Handler queue = globalQueues.get(priority);
        if (queue == null) {
            HandlerThread thread = new HandlerThread("Dispatch.globalQueue(" + priority + ")",
                    priority > 0 ? Process.THREAD_PRIORITY_DEFAULT : Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            queue = new Handler(thread.getLooper());
            globalQueues.put(priority, queue);
        }
        return queue;
    }

    /**
     * Finds the method called name on c or its superclasses, whatever its access, and makes it
     * accessible; null when there is none.
     * - paramType given: a method of one parameter that accepts a paramType (with boxing), or, if
     *   paramOptional, one without parameters when there is no such method;
     * - paramType null: a method without parameters (so fetchInventory() and not
     *   fetchInventory(boolean)); for a key "x" it falls back to the getters isX() and getX().
     */
    public static Method method(Class c, String name, Class paramType, boolean paramOptional) {
        Method m = findMethod(c, name, paramType, paramOptional);
        // The getter fallback applies only when no parameter is asked for. For "title" it tries
        // title(), then isTitle(), then getTitle().
        if (m == null && paramType == null && name.length() > 0) {
            String key = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            m = findMethod(c, "is" + key, null, false);
            if (m == null)
                m = findMethod(c, "get" + key, null, false);
        }
        if (m != null)
            m.setAccessible(true);
        return m;
    }

    private static Method findMethod(Class c, String name, Class paramType, boolean paramOptional) {
        Method noArgs = null;
        // Subclasses are searched before superclasses. A one-parameter match anywhere wins at
        // once; otherwise the most derived no-argument method is kept.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // Bridge methods are skipped, so a generic override is matched by its declared
                // parameter type, not the erased one.
                if (!m.getName().equals(name) || m.isBridge())
                    continue;
                Class[] types = m.getParameterTypes();
                if (types.length == 0 && noArgs == null && (paramType == null || paramOptional))
                    noArgs = m;
                else if (types.length == 1 && paramType != null && boxed(types[0]).isAssignableFrom(paramType))
                    return m;
            }
        }
        return noArgs;
    }

    /** The wrapper class of a primitive type, other types unchanged. */
    public static Class boxed(Class type) {
        if (!type.isPrimitive())
            return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == long.class) return Long.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        // Of the primitive types, only void is left here.
        return Void.class;
    }

    /** Calls the method and returns its result; what the method throws is rethrown unchecked. */
    public static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException ex) {
            // Unwraps the reflection wrapper so callers see the method's own exception. Checked
            // exceptions are wrapped in a RuntimeException.
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException)cause;
            if (cause instanceof Error)
                throw (Error)cause;
            throw new RuntimeException(cause);
        }
        catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Text naming a method for a NoSuchMethodError; null params means any parameters. */
    public static String describeMethod(Class c, String name, Class[] params) {
        StringBuilder s = new StringBuilder(c.getName()).append('.').append(name).append('(');
        if (params == null)
            s.append("...");
        else
            for (int i = 0; i < params.length; i++)
                s.append(i > 0 ? ", " : "").append(params[i] == null ? "null" : params[i].getName());
        return s.append(')').toString();
    }

    /**
     * Calls target's method sel on the main thread after the delay: sel() when arg is null,
     * otherwise the sel taking arg's type.
     */
    public static void performSelectorAfterDelay(Object target, String sel, Object arg, double seconds) {
        Perform perform = new Perform(target, sel, arg);
        synchronized (pending) {
            // Added before posting: if run came first, its remove would miss and the entry would
            // stay in pending for good.
            pending.add(perform);
        }
        // Fractions of a millisecond are dropped: 0.25 s posts with 250 ms, and 0.0015 s with 1
        // ms.
        mainQueue().postDelayed(perform, (long)(seconds * 1000));
    }

    /** Calls target's method sel (as performSelectorAfterDelay) on the main thread, queued. */
    public static void performSelectorOnMainThread(Object target, String sel, Object arg) {
        // Even at delay 0 it is posted, so it runs after the current main-thread work, also when
        // called on the main thread.
        performSelectorAfterDelay(target, sel, arg, 0);
    }

    /** Cancels the performs of sel on target with an equal argument that have not run yet. */
    public static void cancelPreviousPerformRequestsWithSelector(Object target, String sel, Object arg) {
        synchronized (pending) {
            for (Iterator<Perform> it = pending.iterator(); it.hasNext(); ) {
                Perform p = it.next();
                // Target is compared by identity, argument by equals.
                if (p.target == target && p.sel.equals(sel) && (arg == null ? p.arg == null : arg.equals(p.arg))) {
                    // Each Perform is its own Runnable, so this removes only this request from the
                    // queue.
                    mainQueue().removeCallbacks(p);
                    it.remove();
                }
            }
        }
    }

    private static class Perform implements Runnable {
        private final Object target;
        private final String sel;
        private final Object arg;
        private final Method method;

        private Perform(Object target, String sel, Object arg) {
            this.target = target;
            this.sel = sel;
            this.arg = arg;
            // The lookup uses arg's runtime class, so a method taking one of its supertypes
            // matches. When arg is given, a no-argument method never stands in.
            Class type = arg == null ? null : arg.getClass();
            // Looked up now, so a wrong selector fails at the caller and not later on the main thread.
            this.method = method(target.getClass(), sel, type, false);
            if (method == null)
                throw new NoSuchMethodError(describeMethod(target.getClass(), sel, type == null ? new Class[0] : new Class[]{type}));
        }

        public void run() {
            synchronized (pending) {
                // Removed before invoking, so the method may schedule or cancel the same selector
                // again. An exception it throws leaves no stale entry.
                pending.remove(this);
            }
            if (arg == null)
                invokeMethod(method, target);
            else
                invokeMethod(method, target, arg);
        }
    }
}
