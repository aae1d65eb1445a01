package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLConnection;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.newsstand.PPDownloadDelegate;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;

/**
 * The app's delegate, named by the manifest's "ApplicationDelegate" meta-data and made by
 * Application.initialise. At launch it loads the active OPDS feed into the DocumentManager; it
 * takes the app back to the start screen (the launcher activity, StartViewController).
 */
public class AppDelegate implements ApplicationDelegate {

	/** UserDefaults key of the feed URL chosen with resetActiveEndpoint. */
	static final String ACTIVE_ENDPOINT_KEY = "KGActiveEndpoint";

	public AppDelegate() {
	}

	// ******************************** life cycle ******************************** //

	/**
	 * The DocumentManager's downloads ask a PPDownloadDelegate (the feed's credentials, retries of
	 * failed assets); then the active feed loads.
	 */
	public void didFinishLaunching() {
		final PPDownloadDelegate downloadDelegate = new PPDownloadDelegate();
		DocumentManager.sharedManager().setDownloadDelegate(new DocumentManager.DownloadDelegate() {
			public boolean connectionDidFailWithError(URLConnection connection, Exception error) {
				return downloadDelegate.connectionDidFailWithError(connection, error);
			}
			public boolean shouldDisplayError(Exception error, String title, String message) {
				return downloadDelegate.shouldDisplayError(error, title, message);
			}
			public void willSendRequest(URLRequest request) {
				downloadDelegate.willSendRequest(request);
			}
		});
		loadActiveEndpoint();
	}

	/** Back from the background: the feed may list new issues since. */
	public void willEnterForeground() {
		loadActiveEndpoint();
	}

	public void didBecomeActive() {
	}

	public void didEnterBackground() {
	}

	public void willResignActive() {
	}

	// ******************************** feed ******************************** //

	/**
	 * The URL of the OPDS feed the library shows: the one chosen with resetActiveEndpoint, else
	 * the first of Config "OPDS Feeds"; null when there is none.
	 */
	public String activeEndpoint() {
		String endpoint = new UserDefaults().stringForKey(ACTIVE_ENDPOINT_KEY);
		if (endpoint == null) {
			ArrayList feeds = PPConfig.sharedConfig().endpoints();
			if (feeds.size() > 0)
				endpoint = (String)((Dictionary)feeds.get(0)).objectForKey("URL");
		}
		return endpoint;
	}

	/**
	 * The "user:password" of the active feed URL (http://user:password@host/...), which the
	 * download delegate sends as Basic authorisation with the feed request; null when it has none.
	 */
	public String activeGlobalAuthCredentials() {
		URL url = URLUtils.URLWithString(activeEndpoint());
		return url != null ? url.getUserInfo() : null;
	}

	/** Makes the feed at the URL the active one, kept for later starts, and loads it. */
	public void resetActiveEndpoint(String url) {
		UserDefaults defaults = new UserDefaults();
		defaults.setObject(url, ACTIVE_ENDPOINT_KEY);
		defaults.synchronize();
		DocumentManager.sharedManager().loadEndpoint(url);
	}

	private void loadActiveEndpoint() {
		String endpoint = activeEndpoint();
		if (endpoint != null)
			DocumentManager.sharedManager().loadEndpoint(endpoint);
	}

	/**
	 * The "refresh" toolbar icon: reloads the feed; when it shows that the document being read has
	 * an update, the update is downloaded. False when there is no feed.
	 */
	public boolean updateCurrentDocument() {
		String endpoint = activeEndpoint();
		if (endpoint == null)
			return false;
		NotificationCenter.removeObserver(this, DocumentManager.OPDSChangedNotification, null);
		NotificationCenter.addObserver(this, "updateCurrentDocumentFromFeed", DocumentManager.OPDSChangedNotification, null);
		DocumentManager.sharedManager().loadEndpoint(endpoint);
		return true;
	}

	/** Called by name when the feed has loaded after updateCurrentDocument. */
	void updateCurrentDocumentFromFeed() {
		NotificationCenter.removeObserver(this, DocumentManager.OPDSChangedNotification, null);
		Document document = DocumentManager.sharedManager().currentlyReadingDocument();
		if (document != null && document.state() == 1)	// update available
			document.authoriseAndDownload();
	}

	// ******************************** start screen ******************************** //

	/**
	 * Brings the start screen (the launcher activity) to the front, closing the screens above it.
	 * Works from any context, also from an activity that finishes at once (DeepLinkHelper).
	 */
	public boolean returnToDocumentPicker() {
		Context context = Application.context();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null)
			return false;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		return true;
	}

	/** Shows the start screen, for a link the app does not handle. */
	public void showSplashScreen() {
		returnToDocumentPicker();
	}
}
