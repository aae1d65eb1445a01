/*
 * Deep-link activity that reads the intent's URI, picks an action from its host, and then finishes
 * itself, showing the splash screen when the link was not handled. Settings, login and subscribe
 * hosts open the matching app screens through the app delegate. Content links take editionID and
 * pageURL from the query, look the edition up by uuid, and resolve the page number from a file URL
 * under the document's cache folder. If that lookup returns -1, it retries with a path cut from
 * the cached source URL.
 */
package com.altero.pugpig.products;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.URLUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class DeepLinkHelper extends StandardViewController {
	private static String parameterEditionID = "editionID=";
	private static String parameterPageURL = "pageURL=";
	private AppDelegate appDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		Uri uri = intent.getData();
		boolean isLinkHandled = openURL(uri);
		if (!isLinkHandled) {
			appDelegate().showSplashScreen();
		}
		finish();
	}

	private AppDelegate appDelegate() {
		if (appDelegate == null) {
			// Resolved lazily on first use and cached, with the global delegate cast to this
			// package's AppDelegate.
			appDelegate = (AppDelegate) (Application.delegate());
		}

		return appDelegate;
	}

	private boolean openURL(Uri uri) {

		boolean isLinkHandled = true;
		StringTokenizer queryString = null;
		String query = uri.getQuery();
		if (query != null) {
			// Stays null when the URI has no query, so a content link then looks up an empty
			// edition id.
			queryString = new StringTokenizer(query, "&");
		}

		String host = uri.getHost();
		// Only the URI host selects the action; any other host, or none, leaves the link unhandled
		// so the splash screen is shown instead.
		switch (host == null ? "" : host) {
			case "settings":
				this.appDelegate().showSettings();
				break;
			case "login":
				this.appDelegate().showAccount();
				break;
			case "subscribe":
				this.appDelegate().showSubscribe();
				break;
			case "content":
				String editionID = "";
				String pageURL = "";
				while (queryString != null && queryString.hasMoreElements()) {
					String queryParam = queryString.nextToken();
					// Parameters are found by substring and the prefix is removed with replace, so
					// "editionID=abc" gives "abc"; a later duplicate overwrites an earlier one.
					if (queryParam.contains(DeepLinkHelper.parameterEditionID)) {
						editionID = queryParam.replace(DeepLinkHelper.parameterEditionID, "");
					} else if (queryParam.contains(DeepLinkHelper.parameterPageURL)){
						pageURL = queryParam.replace(DeepLinkHelper.parameterPageURL, "");
					}

				}

				Document requestedDocument = DocumentManager.sharedManager().documentWithUuid(editionID);
				if (requestedDocument != null)
				{
					int pageNumber = this.getPageNumberFromPageURL(requestedDocument, editionID, pageURL);
					this.appDelegate().openDocument(requestedDocument, pageNumber);
				}
				else
				{
					// Unknown edition: treat the link as not handled
					isLinkHandled = false;
				}

				break;
			default:
				isLinkHandled = false;
		}

		return isLinkHandled;
	}

	private int getPageNumberFromPageURL(Document doc, String editionID, String pageURL)
	{
		// Mapping the root http URL through the cache yields the cache folder, whose path is
		// prefixed to pageURL.
		URL cacheDir = doc.cache().cacheURLForURL(URLUtils.URLWithString("http:///")); //Get the document cache url

		String documentContentPath = cacheDir.getPath();
		int pageNumber = getPageNumber(documentContentPath + pageURL, doc);

		//The requested page is not found in the cache folder.
		//Try the path derived from the cached source URL.
		if (pageNumber == -1)
		{
			//Find the source url's path
			URL page = doc.cache().cacheURLForURL(doc.sourceURL());
			String path = page.getPath();
			String matchString = "/" + editionID + "/";
			int index = path.indexOf(matchString);

			// For path "/c/abc/x.html" and edition "abc", this keeps "/c/abc/" and appends
			// pageURL.
			String newURL = path.substring(0, index + matchString.length()) + pageURL;
			pageNumber = this.getPageNumber(newURL, doc);
		}

		return pageNumber;
	}

	private int getPageNumber(String path, Document doc)
	{
		// -1 means not found, and is also returned when the file URL cannot be built.
		int pageNumber = -1;
		try
		{
			URL url = new URL("file", "", path);
			pageNumber = doc.dataSource().pageNumberForURL(url);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		return pageNumber;
	}
}
