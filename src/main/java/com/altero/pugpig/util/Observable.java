/*
 * Defines a key-value observing contract and a helper that implements it for any object.
 * ObservationManager keeps one KeyDetails per observed key. KeyDetails reads the key's value
 * through a getter resolved from the key name. willChangeValueForKey records the old value and
 * notifies prior observers. didChangeValueForKey reads the new value and notifies all observers
 * through their observeValueForKeyPath method. Observers added or removed during a notification go
 * into copied lists, so the running loop is unaffected.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public interface Observable {

	/**
	 * These are bit flags that callers OR together into the options argument.
	 */
	public static final int OptionNew = 0x0001;
	public static final int OptionOld = 0x0002;
	public static final int OptionInitial = 0x0004;
	public static final int OptionPrior = 0x0008;
	public static final String ChangeNewKey = "new";
	public static final String ChangeOldKey = "old";
	public static final String ChangeNotificationIsPriorKey = "notificationIsPrior";

	public void addObserver(Object observer, String key, int options, Object context);
	public void removeObserver(Object observer, String key);
	public void willChangeValueForKey(String key);
	public void didChangeValueForKey(String key);

	public static class ObservationManager {

		private Object object;
		/**
		 * KeyDetails entries are created lazily on the first addObserver for a key and are never
		 * removed.
		 */
		private HashMap<String, KeyDetails> keys = new HashMap<String, KeyDetails>();

		public ObservationManager(Object object) {
			this.object = object;
		}

		public void addObserver(Object observer, String key, int options, Object context) {
			if (!keys.containsKey(key))
				keys.put(key, new KeyDetails(object, key));
			keys.get(key).addObserver(new Observer(observer, options, context));
		}

		public void removeObserver(Object observer, String key) {
			// The key must have been observed before; otherwise keys.get returns null and this
			// throws NullPointerException.
			keys.get(key).removeObserver(observer);
		}

		public void willChangeValueForKey(String key) {
			// Changes to keys nobody has observed cost nothing.
			if (keys.containsKey(key))
				keys.get(key).willChangeValue(key, object);
		}

		public void didChangeValueForKey(String key) {
			if (keys.containsKey(key))
				keys.get(key).didChangeValue(key, object);
		}

		private static class KeyDetails {
			private Method method;
			private ArrayList<Observer> preObservers = new ArrayList<Observer>();
			private ArrayList<Observer> postObservers = new ArrayList<Observer>();
			/**
			 * This holds the value captured by willChangeValue until the matching didChangeValue
			 * reports and clears it.
			 */
			private Object oldValue;
			private boolean iteratingPreObservers;
			private boolean iteratingPostObservers;
			private boolean needOldValue = false;
			private boolean needNewValue = false;
			private KeyDetails(Object object, String key) {
				this.method = Dispatch.method(object.getClass(), key, null, false);
			}
			private void addObserver(Observer observer) {
				cloneObserversIfIterating();
				// Prior observers are kept in both lists, so they are called before and after the
				// change.
				if ((observer.options & OptionPrior) != 0)
					preObservers.add(observer);
				postObservers.add(0, observer); // newest observers are notified first
				// Needs only grow here. removeObserver recomputes them from the observers that
				// remain.
				needOldValue |= (observer.options & OptionOld) != 0;
				needNewValue |= (observer.options & OptionNew) != 0;
			}
			private void removeObserver(Object observer) {
				cloneObserversIfIterating();
				boolean needOldValue = false;
				boolean needNewValue = false;
				// Each entry for this observer instance is removed from both lists, whatever its
				// options. The index is stepped back so the next entry is not skipped.
				for (int i = 0; i < postObservers.size(); i++) {
					Observer o = postObservers.get(i);
					if (o.observer == observer) {
						postObservers.remove(i);
						i--;
						preObservers.remove(o);
					}
					else {
						needOldValue |= (o.options & OptionOld) != 0;
						needNewValue |= (o.options & OptionNew) != 0;
					}
				}
				if (postObservers.size() == 0) {
					needOldValue = false;
					needNewValue = false;
				}
				this.needOldValue = needOldValue;
				this.needNewValue = needNewValue;
			}
			private void willChangeValue(String key, Object object) {
				// The getter is called only when some observer asked for OptionOld.
				this.oldValue = needOldValue ? getValue(object) : null;
				try {
					iteratingPreObservers = true;
					for (Observer o : preObservers)
						o.report(key, object, true, oldValue, null);
				}
				finally {
					iteratingPreObservers = false;
				}
			}
			private void didChangeValue(String key, Object object) {
				final Object newValue = needNewValue ? getValue(object) : null;
				try {
					iteratingPostObservers = true;
					for (Observer o : postObservers)
						o.report(key, object, false, oldValue, newValue);
				}
				finally {
					iteratingPostObservers = false;
					// oldValue is cleared even if an observer throws, so a stale value can't leak
					// into the next change.
					oldValue = null;
				}
			}
			/**
			 * A loop that is running keeps its list reference, so swapping in a copy lets
			 * additions and removals proceed safely.
			 */
			private void cloneObserversIfIterating() {
				if (iteratingPreObservers) {
					preObservers = (ArrayList)preObservers.clone();
					iteratingPreObservers = false;
				}
				if (iteratingPostObservers) {
					postObservers = (ArrayList)postObservers.clone();
					iteratingPostObservers = false;
				}
			}
			private Object getValue(Object object) {
				return Dispatch.invokeMethod(method, object);
			}
		}

		private static class Observer {
			/**
			 * The reflective lookup is cached per observer class and shared by all instances.
			 */
			private static HashMap<Class, Method>cachedObserveMethods = new HashMap<Class, Method>();
			private Object observer;
			private int options;
			private Object context;
			private Method method;
			private Observer(Object observer, int options, Object context) {
				this.observer = observer;
				this.options = options;
				this.context = context;
				try {
					Class observerClass = observer.getClass();
					this.method = cachedObserveMethods.get(observerClass);
					if (this.method == null) {
						// Observers need a public observeValueForKeyPath(String, Object,
						// Dictionary, Object). Without one, construction throws NoSuchMethodError.
						this.method = observerClass.getMethod("observeValueForKeyPath", new Class[]{String.class, Object.class, Dictionary.class, Object.class});
						cachedObserveMethods.put(observerClass, this.method);
					}
				}
				catch (NoSuchMethodException ex) {
					throw new NoSuchMethodError(ex.getMessage());
				}
			}
			private void report(String key, Object object, boolean pre, Object oldValue, Object newValue) {
				Dictionary d = null;
				// The change dictionary is null only for a post report with options 0. With
				// OptionOld and OptionNew, a pre report holds "old" and notificationIsPrior, while
				// a post report holds "old" and "new".
				if (pre || options != 0) {
					d = new Dictionary();
					if ((options & Observable.OptionOld) != 0)
						d.setObject(oldValue, Observable.ChangeOldKey);
					if (!pre && (options & Observable.OptionNew) != 0)
						d.setObject(newValue, Observable.ChangeNewKey);
					if (pre)
						d.setBool(true, Observable.ChangeNotificationIsPriorKey);
				}
				Dispatch.invokeMethod(method, observer, key, object, d, context);
			}
		}
	}
}
