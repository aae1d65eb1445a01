package com.altero.pugpig.promoslots;

import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;

/**
 * Fetches the images of the promo slots through a cache in the app's cache folder: a fresh copy
 * is used as it is, otherwise the image is downloaded (conditionally when a copy is kept) and the
 * copy is used, even when the download failed.
 */
public class PromoSlotsManager {

	private static PromoSlotsManager sharedInstance;

	private final DocumentCache cache;

	PromoSlotsManager() {
		cache = new FileURLCache();
		cache.initWithPath(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "PromoSlots"));
	}

	/**
	 * Synchronized so threads racing on first use share one cache.
	 */
	public static synchronized PromoSlotsManager sharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new PromoSlotsManager();
		return sharedInstance;
	}

	/**
	 * Hands the data of the URL to completion on the main thread, or null when there is none.
	 */
	public void fetchDataForURL(final URL url, final RunnableWith<byte[]> completion) {
		// A fresh copy is used without a download; the completion then runs before this method
		// returns.
		if (!cache.isURLStale(url)) {
			completion.run(cache.dataForURL(url));
			return;
		}
		cache.downloadURL(url, new RunnableWith<Boolean>() {
			@Override
			public void run(Boolean downloaded) {
				// The download result is ignored, so a failed fetch still hands over any kept
				// copy, or null.
				completion.run(cache.dataForURL(url));
			}
		});
	}
}
