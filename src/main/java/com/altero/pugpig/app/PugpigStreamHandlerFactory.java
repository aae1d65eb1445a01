package com.altero.pugpig.app;

import java.lang.reflect.Constructor;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

/**
 * The URL stream handler factory that Application installs: it creates the handler class
 * registered for a scheme, and leaves every other scheme to the platform.
 */
public class PugpigStreamHandlerFactory implements URLStreamHandlerFactory {

	/**
	 * One shared instance, because the platform accepts a stream handler factory only once per
	 * process.
	 */
	private static final PugpigStreamHandlerFactory instance = new PugpigStreamHandlerFactory();
	/**
	 * Maps a scheme to its handler class. It is guarded by the class lock, which the static
	 * synchronized methods also take.
	 */
	private static final HashMap<String, Class<? extends URLStreamHandler>> handlers =
			new HashMap<String, Class<? extends URLStreamHandler>>();

	public static PugpigStreamHandlerFactory getInstance() {
		return instance;
	}

	public static synchronized void registerProtocolHandler(String protocol, Class<? extends URLStreamHandler> handlerClass) {
		handlers.put(protocol, handlerClass);
	}

	public static synchronized void unregisterProtocolHandler(String protocol) {
		handlers.remove(protocol);
	}

	/**
	 * A new instance of the class registered for the scheme, through its no-argument constructor
	 * even when the class is not public (such as a nested Handler); null for other schemes.
	 */
	public URLStreamHandler createURLStreamHandler(String protocol) {
		Class<? extends URLStreamHandler> handlerClass;
		// Only the lookup holds the lock, so building a handler never holds up registration.
		synchronized (PugpigStreamHandlerFactory.class) {
			handlerClass = handlers.get(protocol);
		}
		// A null return makes java.net.URL fall back to its built-in handler for the scheme.
		if (handlerClass == null)
			return null;
		try {
			// A class without a no-argument constructor, or one that fails to build, ends up as an
			// Error rather than a checked exception.
			Constructor<? extends URLStreamHandler> constructor = handlerClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		}
		catch (ReflectiveOperationException ex) {
			throw new Error(ex);
		}
	}

}
