package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

/**
 * One issue of the Library: its name, its content folder and the asset downloads running for it.
 * When its last asset has finished, DownloadCompletedNotification is posted with the issue as the
 * object.
 */
public class Issue {
	public static String DownloadCompletedNotification = "NKIssueDownloadCompletedNotification";

	private final String name;
	private final URL contentURL;
	private final ArrayList<AssetDownload> downloadingAssets = new ArrayList<AssetDownload>();

	Issue(String name, URL contentURL) {
		this.name = name;
		this.contentURL = contentURL;
	}

	public String name() {
		return name;
	}

	/** The file: URL of the issue's folder. */
	public URL contentURL() {
		return contentURL;
	}

	/**
	 * The live list: Library.load adds to it directly, without a save.
	 */
	public ArrayList<AssetDownload> downloadingAssets() {
		return downloadingAssets;
	}

	public boolean isDownloadingURL(URL url) {
		for (AssetDownload asset : downloadingAssets) {
			// Compared by URL alone; headers and userInfo do not matter.
			if (URLUtils.URLIsEqualToURL(asset.URLRequest().URL(), url))
				return true;
		}
		return false;
	}

	public AssetDownload addAssetWithRequest(URLRequest request) {
		AssetDownload asset = new AssetDownload(this, request);
		downloadingAssets.add(asset);
		// Saved so that the new download is resumed after a restart.
		Library.sharedLibrary().save();
		return asset;
	}

	void assetFinished(AssetDownload asset) {
		// AssetDownload does not override equals, so this removes that very object.
		downloadingAssets.remove(asset);
		Library.sharedLibrary().save();
		if (downloadingAssets.isEmpty()) {
			// posted, so that an asset queued again in the meantime (a retry) is waited for
			Dispatch.mainQueue().post(new Runnable() {
				public void run() {
					if (downloadingAssets.isEmpty())
						NotificationCenter.postNotification(DownloadCompletedNotification, Issue.this);
				}
			});
		}
	}
}
