/*
 * Delivers named notifications to observers registered reflectively in one static table.
 * addObserver resolves a method on the observer and adds an entry keyed by observer, name and
 * sender. postNotification calls every matching entry synchronously on the calling thread.
 * removeObserver drops entries by observer, with optional name and sender filters. Any add or
 * remove during a dispatch replaces the table with a copy.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class NotificationCenter {

	/**
	 * Holds one registration. A null name or sender acts as a wildcard.
	 */
	private static class DispatchEntry {
		private Object observer;
		private Method method;
		private String name;
		private Object sender;
		private DispatchEntry(Object observer, Method method, String name, Object sender) {
			this.observer = observer;
			this.method = method;
			this.name = name;
			this.sender = sender;
		}
		/**
		 * This is used for removal. The observer must be the same instance, and a null name or
		 * sender here removes entries for any name or sender.
		 */
		private boolean matches(Object observer, String name, Object sender) {
			return this.observer == observer &&
				   (name == null || name.equals(this.name)) &&
				   (sender == null || sender == this.sender);
		}
		/**
		 * An entry with a null name or sender accepts any notification name or object.
		 */
		private boolean matches(Notification notification) {
			return (this.name == null || this.name.equals(notification.name())) &&
				   (this.sender == null || this.sender == notification.object());
		}
		private void invoke(Notification notification) {
			// The resolved method may take either no parameters or the Notification.
			if (method.getParameterTypes().length == 0)
				Dispatch.invokeMethod(method, observer);
			else
				Dispatch.invokeMethod(method, observer, notification);
		}
	}

	private static ArrayList<DispatchEntry> dispatchTable = new ArrayList<DispatchEntry>();
	/**
	 * This is true while some postNotification loop is walking the current table.
	 */
	private static boolean iteratingTable;

	public static void postNotification(String name, Object sender) {
		postNotification(name, sender, null);
	}

	public static void postNotification(String name, Object sender, Dictionary userinfo) {
		final Notification notification = new Notification(name, sender, userinfo);
		// N.B. observers added or removed during dispatch cause the table to be cloned, so iteration stays stable
		final boolean wasIterating = iteratingTable;
		try {
			iteratingTable = true;
			for (DispatchEntry entry : dispatchTable)
				if (entry.matches(notification))
					entry.invoke(notification);
		}
		finally {
			// a post from an observer leaves the outer dispatch still iterating
			iteratingTable = wasIterating;
		}
	}

	public static void addObserver(Object observer, String selector, String name, Object sender) {
		final Method method = Dispatch.method(observer.getClass(), selector, Notification.class, true);
		cloneTableIfIterating();
		final DispatchEntry entry = new DispatchEntry(observer, method, name, sender);
		dispatchTable.add(entry);
	}

	public static void removeObserver(Object observer, String name, Object sender) {
		cloneTableIfIterating();
		int entries = dispatchTable.size();
		// Walking backwards means a removal only shifts entries already visited.
		while (entries-- > 0) { // NB. order is irrelevant
			final DispatchEntry entry = dispatchTable.get(entries);
			if (entry.matches(observer, name, sender))
				dispatchTable.remove(entries);
		}
	}

	/**
	 * The running for-each keeps iterating the old list while mutations go to the copy. Clearing
	 * the flag limits this to one copy per dispatch.
	 */
	private static void cloneTableIfIterating() {
		if (iteratingTable) {
			dispatchTable = (ArrayList)dispatchTable.clone();
			iteratingTable = false;
		}
	}
}
