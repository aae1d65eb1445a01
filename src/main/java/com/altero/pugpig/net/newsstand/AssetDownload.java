package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

/**
 * One asset of an issue to download: its request and the caller's userInfo. The bytes go to a
 * temporary file in the issue's "Downloads" folder named after the URL, so a download that was
 * cut off can be resumed from what it had written.
 */
public class AssetDownload {
	private final Issue issue;
	private final URLRequest request;
	private Dictionary userInfo;

	AssetDownload(Issue issue, URLRequest request) {
		this.issue = issue;
		this.request = request;
	}

	public URLRequest URLRequest() {
		return request;
	}

	public Dictionary userInfo() {
		return userInfo;
	}

	public void setUserInfo(Dictionary userInfo) {
		this.userInfo = userInfo;
		// userInfo is saved with the unfinished download, so each change asks the Library to save.
		Library.sharedLibrary().save();
	}

	/** Starts the download, or resumes it from the temporary file when one is there. */
	public AssetURLConnection downloadWithDelegate(AssetURLConnectionDelegate delegate) {
		AssetURLConnection connection = new AssetURLConnection(this, delegate);
		connection.start();
		return connection;
	}

	Issue issue() {
		return issue;
	}

	String temporaryPath() {
		// The same URL always gives the same name, which lets a restarted download find its bytes.
		String name = DataUtils.MD5DigestString(StringUtils.stringDataUsingEncoding(request.URL().toString(), "UTF-8"));
		return issue.contentURL().getPath() + "/Downloads/" + name;
	}

	/** What the Library keeps of an unfinished download. */
	Dictionary dictionary() {
		// Only the URL, headers and userInfo are kept; withDictionary rebuilds the request from
		// these alone.
		Dictionary dict = Dictionary.withObject(request.URL().toString(), "url");
		dict.setObject(request.allHTTPHeaderFields(), "headers");
		if (userInfo != null)
			dict.setObject(userInfo, "userInfo");
		return dict;
	}

	static AssetDownload withDictionary(Issue issue, Dictionary dict) {
		URLRequest request = new URLRequest(URLUtils.URLWithString((String)dict.objectForKey("url")));
		request.setAllHTTPHeaderFields((Dictionary)dict.objectForKey("headers"));
		AssetDownload asset = new AssetDownload(issue, request);
		// Set directly rather than through setUserInfo, so loading does not ask for a save. A
		// userInfo that was null was not written and reads back as null.
		asset.userInfo = (Dictionary)dict.objectForKey("userInfo");
		return asset;
	}
}
