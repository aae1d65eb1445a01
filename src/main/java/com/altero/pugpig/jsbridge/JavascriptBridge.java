package com.altero.pugpig.jsbridge;

import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Helper;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * JavascriptBridge provides a conduit between the HTML/JS content and some as
 * yet native functionality.
 * 
 * It is held in a singleton that is the receiver for commands triggered in the
 * PDC (via URLs being navigated to) and translates these into their Java
 * classes, calling the didExecuteCommand method on them.
 * 
 */
public class JavascriptBridge implements JavascriptBridgeInterface {

	public static JavascriptBridge sharedBridge = null;

	/**
	 * Lazily creates the singleton. There is no synchronisation, so the first call should come
	 * from a single thread.
	 */
	public static JavascriptBridge sharedBridge() {
		if (sharedBridge == null) {
			sharedBridge = new JavascriptBridge();
		}
		return sharedBridge;
	}

	protected JavascriptBridge() {
	}

	@Override
	public void didExecuteCommand(final PagedDocControl pageControl, URL url) {
		// The URL host names the command class, so "addToCalendar" resolves to that class in this
		// package. Class names are case-sensitive.
		String command = url.getHost();
		try {
			Class<?> commandClass = Class.forName("com.altero.pugpig.jsbridge." + command);
			// Each command gets a fresh instance, so commands need a public no-arg constructor and
			// must not rely on state kept between calls.
			JavascriptBridgeInterface c = (JavascriptBridgeInterface) commandClass.newInstance();
			c.didExecuteCommand(pageControl, url);
		} catch (ClassNotFoundException e) {
			// We can't find it!
			Helper.Log("Attempted to run unsupported bridge function: %s", url.toString());
		} catch (InstantiationException e) {
			// We can't create it
			Helper.Log("Attempted to run unsupported bridge function: %s", url.toString());
		} catch (IllegalAccessException e) {
			// It sounds constructor wasn't public
			Helper.Log("Attempted to run unsupported bridge function: %s", url.toString());
		}
	}

	/**
	 * Parameter names are lower-cased, and with duplicate names the last value wins. A URL that
	 * cannot be converted to a URI yields an empty map.
	 */
	static Map<String, String> parametersFromURL(URL url) {
		Map<String, String> parameters = new HashMap<String, String>();
		try {
			URI uri = url.toURI();
			String charset = Charset.defaultCharset().name();
			List<NameValuePair> params = URLEncodedUtils.parse(uri, charset);
			for (NameValuePair nameValuePair : params) {
				parameters.put(nameValuePair.getName().toLowerCase(), nameValuePair.getValue());
			}
		} catch (URISyntaxException e) {
		}
		return parameters;
	}
}
