/*
 * Handles documents whose source is an HTML cache manifest. The manifest's cached URLs are queued
 * as downloads, each downloaded HTML page is scanned for a manifest attribute whose manifest is
 * then queued, and each downloaded manifest queues its own assets in turn. The counters and the
 * set of URLs that already generated downloads are shared state: documentReset clears them and the
 * download callbacks build the set if it is missing. After every asset completes, the counts feed
 * a progress estimate that never moves backwards, and dataSourceForDocument later rebuilds the
 * manifest from the cache to serve the document.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class HTMLManifestDocumentType 
	implements DocumentTypeDelegate
{
	/**
	 * Runs when the class is initialized, so calling the empty register() is enough to map the
	 * text/cache-manifest MIME type to this class.
	 */
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(HTMLManifestDocumentType.class, "text/cache-manifest");
	public static void register() {}

	protected int pageCount;
	public void setPageCount(int theValue) { pageCount = theValue; }
	public int pageCount() { return pageCount; }	
	protected int manifestCount;
	public void setManifestCount(int theValue) { manifestCount = theValue; }
	public int manifestCount() { return manifestCount; }	
	protected int assetCount;
	public void setAssetCount(int theValue) { assetCount = theValue; }
	public int assetCount() { return assetCount; }	
	protected int manifestsReceived;
	private void setManifestsReceived(int theValue) { manifestsReceived = theValue; }
	private int manifestsReceived() { return manifestsReceived; }	
	protected int totalReceived;
	private void setTotalReceived(int theValue) { totalReceived = theValue; }
	private int totalReceived() { return totalReceived; }	
	protected float lastProgress;
	private void setLastProgress(float theValue) { lastProgress = theValue; }
	private float lastProgress() { return lastProgress; }	
	/**
	 * Holds the string form of each manifest or HTML page URL that has already produced downloads,
	 * so each one queues its follow-ups only once.
	 */
	protected HashSet<Serializable> downloadGeneratingUrls;
	private void setDownloadGeneratingUrls(HashSet<Serializable> theValue) { downloadGeneratingUrls = theValue; }
	private HashSet<Serializable> downloadGeneratingUrls() { return downloadGeneratingUrls; }
	
	protected Object init()
	{
		return this;
	}
	
	private URL manifestURLFromHTML(byte[] data, URL baseUrl)
	{
		// Looks for a manifest attribute within the first 1023 bytes, after "<html"
		URL manifestURL = null;
		if (data != null) {
			// Caps the scan at 1023 bytes, so a manifest attribute further into the page is not
			// found.
			int length = Math.min(data.length, 1023);
			// Lowercasing makes the match case-insensitive, and it also lowercases the path that
			// is extracted.
			String s = StringUtils.stringWithData(data, 0, length, "UTF-8").toLowerCase(Locale.US);
			
			int i = s.indexOf("<html");
			// Each pass looks for the next "manifest" after i, and a candidate that fails a check
			// continues from just past that word.
			while (i != -1)
			{
				i = s.indexOf("manifest", i);
				if (i == -1)
				{
					return null;
				}
				// i now points just past the word, so i - 9 below is the character in front of it.
				i += "manifest".length();
				// Only accept "manifest" when preceded by whitespace, otherwise look for the next one
				if ((" \t\r\n").indexOf(s.charAt(i - 9)) == -1)
				{
					continue;
				}
				
				// Skip to = sign from i
				while (i < s.length() && (" \t\r\n").indexOf(s.charAt(i)) != -1)
					i++;
				
				// Without an equals sign after the word it is not an attribute, so the search
				// moves on.
				if (i >= s.length() || s.charAt(i) != '=') {
					continue;
				}
				i += 1;
				
				// Skip to quote from i
				while (i < s.length() && (" \t\r\n").indexOf(s.charAt(i)) != -1)
					i++;
				int j = i;
				
				// Accepts a single quote, a backtick or a double quote as the delimiter.
				if (i < s.length() && ("'`\"").indexOf(s.charAt(i)) != -1) 
				{				
					// Quote of some sort, match them up
					char separator = s.charAt(i);
					// Move i past quote
					i += 1;
					// Seek to next separator from i
					j = s.indexOf(separator, i);
					// An unclosed quote takes the rest of the scanned text as the path.
					if (j == -1) {
						j = s.length();
					}
				}
				else
				{
					// Seek until brackets or whitespace
					while (j < s.length() && (">< \t\r\n").indexOf(s.charAt(j)) == -1) 
					{
						j++;
					}
				}			
				
				// i to j is the path
				String manifestPath = s.substring(i, j);
				// Resolves the extracted path against the page URL passed in.
				manifestURL = URLUtils.URLWithString(manifestPath, baseUrl);
				return manifestURL;
			}
		}
		
		return manifestURL;
	}
	/**
	 * Queues each cache URL of a manifest that is already in the document cache and returns how
	 * many downloads doc.downloadURL accepted. A manifest seen before returns 0 without being read
	 * again, and assets whose URL is already in the set are skipped.
	 */
	private int downloadAssetsForManifestURL(URL theManifestURL, Document doc)
	{
		int numQueued = 0;
		if (!downloadGeneratingUrls.contains(theManifestURL.toString()))
		{
			downloadGeneratingUrls.add(theManifestURL.toString());
			
			byte[] data = doc.cache().dataForURL(theManifestURL);
			HTMLManifest manifest = (HTMLManifest)new HTMLManifest().initWithData(data);
			manifest.setBaseURL(theManifestURL);
			// A manifest that fails to parse is only logged, and the loop guard below then queues
			// nothing.
			if (manifest.cacheURLs() == null)
			{
				Helper.Log("Manifest malformed: %s", theManifestURL);			
			}
			ArrayList<URL> cacheUrls = manifest.cacheURLs();				
			for (int i = 0; cacheUrls != null && i < cacheUrls.size(); i++)
			{				
				URL assetURL = cacheUrls.get(i);
				if (!downloadGeneratingUrls.contains(assetURL.toString()))
				{
					boolean queued = doc.downloadURL(assetURL);
					if (queued) { numQueued++; }
				}
			}
		}
		return numQueued;
	}
	

	/**
	 * Without a page count the ratio is received over received plus still downloading. Otherwise
	 * each expected manifest counts as itself plus its average asset count: pageCount 5,
	 * manifestCount 2 and no manifest yet gives 5 + 2 * 11 = 27, so 9 received is 0.33; after one
	 * manifest with 20 assets the total is 5 + 2 * 21 = 47. The result is capped at 1 and is never
	 * lower than the last value returned.
	 */
	private float calculateProgressWithAssetsRemaining(int assetsRemaining)
	{
		float progress = 0;
		if (pageCount() == 0)
		{
			float assetsCompleted = totalReceived;
			float totalAssets = assetsCompleted + assetsRemaining;
			progress = assetsCompleted / totalAssets;
		}
		else
		{
			float totalPages = pageCount();
			if (manifestCount() != 0)
			{
				float averageAssets;
				if (manifestsReceived() != 0) {
					averageAssets = (float)assetCount() / manifestsReceived();
				} else {
					// No manifest received yet, so assume an average
					averageAssets = 10;
				}
				totalPages += manifestCount() * (1 + averageAssets);
			}
			progress = totalReceived / totalPages;
			if (progress > 1) { progress = 1; }
		}
		if (progress > lastProgress()) { setLastProgress(progress); }
		return lastProgress();
	}
	
	//############################## DocumentTypeDelegate ############################### 
	public void documentReset(Document doc)
	{		
		// Clears all counters and the URL set so a new download starts from zero progress.
		pageCount = 0;
		manifestCount = 0;
		assetCount = 0;
		manifestsReceived = 0;
		totalReceived = 0;
		lastProgress = 0;			
		this.setDownloadGeneratingUrls(new HashSet<Serializable>());
	}
	
	public boolean documentDidFinishDownloadingSourceURL(Document doc, URL url, URLResponse response, Dictionary info)
	{
		// The source is a manifest, so queue its assets
		if (downloadGeneratingUrls == null) {
			// Builds the set here in case no reset came before this callback.
			this.setDownloadGeneratingUrls(new HashSet<Serializable>());
		}
		// The source itself is the manifest, so the number of assets it queues becomes the page
		// count used by the progress estimate.
		pageCount = downloadAssetsForManifestURL(url, doc);
		
		return true;
	}
		
	public boolean documentDidFinishDownloadingAssetURL(Document doc, URL url, URLResponse response, Dictionary info) 
	{
		if (downloadGeneratingUrls == null) {
			this.setDownloadGeneratingUrls(new HashSet<Serializable>());
		}
		
		String ext = URLUtils.URLPathExtension(url);
		
		String mimeType = (response != null ? response.MIMEType() : null);
		boolean isManifest = mimeType != null && mimeType.startsWith("text/cache-manifest");
		// HTML pages may be served as text/html or application/xhtml+xml
		boolean checkForManifest = mimeType != null && (mimeType.startsWith("text/html") || mimeType.startsWith("application/xhtml+xml"));
		
		
		// Fall back to the file extension when the mime type is not recognised
		if (!isManifest && !checkForManifest)
		{
			// A URL ending in .htm that has no MIME type or an unrecognised one is still scanned
			// for a manifest.
			isManifest = ext.equals("manifest");
			checkForManifest = (ext.equals("html") || ext.equals("htm") || ext.equals("xhtml"));
		}
		
		if (isManifest)
		{
			int previousTotalReceived = totalReceived;
			// Adds the number of assets this manifest queued, which together with
			// manifestsReceived gives the average used in the progress estimate.
			assetCount += downloadAssetsForManifestURL(url, doc);
			assetCount += totalReceived - previousTotalReceived;
			manifestsReceived++;
			
		}
		else if (checkForManifest)
		{
			byte[] data = doc.cache().dataForURL(url);
			URL manifestURL = manifestURLFromHTML(data, url);
			// Queues the page's manifest only if it has not already generated downloads, and
			// manifestCount counts only downloads that were accepted.
			if (manifestURL != null && !downloadGeneratingUrls.contains(manifestURL.toString()))
			{
				boolean queued = doc.downloadURL(manifestURL); 
				if (queued) { manifestCount++; }
			}
			// Marks the page so that no later manifest queues it again as an asset.
			downloadGeneratingUrls.add(url.toString());
		}
		
		// A 304 reply means the cached copy is unchanged, so no page update is sent, but the reply
		// still counts as received.
		if (response == null || response.statusCode() != 304)
		{
			doc.sendPageUpdateNotificationForURL(url);	
		}
		totalReceived++;
		
		// The count of assets still downloading is used only in the branch with no page count.
		float progress = calculateProgressWithAssetsRemaining(doc.numberOfDownloadingAssets());
		doc.setDownloadProgress(progress);
		
		return true;
	}
	
	public void documentDidReceivePartOfURL(Document doc, URL url, Dictionary info, float fractionReceived)
	{
	}
	
	public DocumentDataSource dataSourceForDocument(Document doc)
	{
		// Reads the manifest from its cached copy rather than from the network.
		URL cacheURL = doc.cache().cacheURLForURL(doc.sourceURL());
		HTMLManifest manifest = (HTMLManifest)new HTMLManifest().initWithContentsOfURL(cacheURL);
		return (DocumentDataSource)new HTMLManifestDataSource().initWithManifest(manifest);
	}
	//############################## DocumentTypeDelegate ############################### 
}
