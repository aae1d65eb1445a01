package com.altero.pugpig.jsbridge;

import com.altero.pugpig.ui.PagedDocControl;

import java.net.URL;

/**
 * A command the page content can run through a "&lt;scheme&gt;://&lt;Command&gt;?params" URL.
 * JavascriptBridge creates the class named by the command through its public no-argument
 * constructor and passes it the page control and the URL.
 */
public interface JavascriptBridgeInterface {
	/**
	 * Gets the whole command URL; reading any parameters from its query is up to the
	 * implementation.
	 */
	void didExecuteCommand(PagedDocControl pageControl, URL url);
}
