/*
 * Downloads a package described by an XML source that lists parts with src and size attributes,
 * each part being an archive unpacked into the cache. Each part is queued with its share of the
 * total size. Progress is the persisted sum of finished shares plus the partial shares of parts
 * still in flight. Finished parts are unzipped on the document's operation queue; a failed unzip
 * sets unzipError, which makes dataSourceForDocument skip the package root and build its Atom feed
 * with no URL.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class PugpigPackageDocumentType 
	implements DocumentTypeDelegate
{
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(PugpigPackageDocumentType.class, "application/pugpigpkg+xml");
	public static void register() {}

	/**
	 * Sum of the shares of fully downloaded parts; it is also written under the document's
	 * configuration path so it can be read back when the map is rebuilt.
	 */
	protected float totalDownloaded;
	private void setTotalDownloaded(float theValue) { totalDownloaded = theValue; }
	private float totalDownloaded() { return totalDownloaded; }	
	protected boolean unzipError;
	private void setUnzipError(boolean theValue) { unzipError = theValue; }
	private boolean unzipError() { return unzipError; }	
	/**
	 * Maps each in-flight part's URL path to its share multiplied by the fraction received.
	 */
	protected Dictionary fractionForURLs;
	private void setFractionForURLs(Dictionary theValue) { fractionForURLs = theValue; }
	private Dictionary fractionForURLs() { return fractionForURLs; }	
	
	protected Object init()
	{
		return this;
	}

	private XMLDOMParser XMLDOMParserFromURL(URL theURL, Document document)
	{
		byte[] data = document.cache().dataForURL(theURL);
		XMLDOMParser parser = (XMLDOMParser)new XMLDOMParser().initWithData(data);
		parser.setBaseURL(theURL);
		return parser;
	}	
	
	//############################## DocumentTypeDelegate ############################### 
	public void documentReset(Document doc)
	{
		setUnzipError(false);
	}
	
	public boolean documentDidFinishDownloadingSourceURL(Document doc, URL url, URLResponse response, Dictionary info)
	{	
		// Queue download of assets
		XMLDOMParser parser = XMLDOMParserFromURL(url, doc);
		
		Node[] parts = parser.nodesFromQuery("/package/part");
		// Starting a source download also resets the total on disk, so an old value is not
		// restored later.
		setTotalDownloaded(0);
		persistTotalDownloadedForDocument(doc);
		setFractionForURLs(new Dictionary());
		if (parts != null)
		{
			if (parts != null) 
			{
				// Sizes are summed first so that each part can be given its share: sizes 300 and
				// 100 give fractionalSize 0.75 and 0.25.
				float totalSize = 0;
				for (int i = 0; i < parts.length; i++)
				{
					Node part = parts[i];
					int partSize = StringUtils.stringIntegerValue(parser.stringFromQuery("@size", part));
					totalSize += partSize;
				}
				for (int i = 0; i < parts.length; i++)
				{
					Node part = parts[i];
					float partSize = StringUtils.stringIntegerValue(parser.stringFromQuery("@size", part));
					
					Dictionary userInfo = new Dictionary();
					userInfo.setFloat(partSize / totalSize, "fractionalSize");
					
					URL src = parser.urlFromQuery("@src", part);
					// The share travels with the download and comes back as info in the callbacks
					// below.
					doc.downloadURL(src, userInfo);
				}
			}
		}
		return true;
	}
	
	public boolean documentDidFinishDownloadingAssetURL(Document doc, URL url, URLResponse response, Dictionary info)
	{
		// Unzip file and store on disk
		if (info != null)
		{
			// Records the part as fully received, so progress reaches its full share before the
			// share moves into totalDownloaded.
			documentDidReceivePartOfURL(doc, url, info, 1);
			totalDownloaded += info.floatForKey("fractionalSize");
			persistTotalDownloadedForDocument(doc);
			
			// Removing the entry stops the share from being counted twice, once in totalDownloaded
			// and once in the map.
			fractionForURLs.removeObjectForKey(url.getPath());
			
			// Drop the per-URL fractions once the download is complete
			if (doc.downloadProgress() >= 1) {
				// With the map null, the next partial callback rebuilds it and reloads the total
				// from disk.
				setFractionForURLs(null);
			}
		}
		
		// Only a non-empty cached file is unzipped, so an archive already replaced with empty data
		// is not unpacked again.
		if (FileManager.fileSize(doc.cache().filePathForURL(url)) > 0)
		{			
			final URL finalSrcUrl = url;
			final Document finalDocument = doc;
			Runnable op = new Runnable() {
				
				@Override
				public void run() {
					boolean success = finalDocument.cache().unzipURL(finalSrcUrl, finalDocument);
					if (success)
					{
						// Stores empty data for the archive once it is unpacked, which the size
						// check above treats as done.
						finalDocument.cache().setData(new byte[0], finalSrcUrl);
					}
					else
					{
						// A failed unzip is remembered for dataSourceForDocument, and the archive
						// is removed from the cache.
						setUnzipError(true);
						finalDocument.cache().removeURL(finalSrcUrl);
					}					
				}
			};
			
			doc.queueDownloadOperation(op);
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public void documentDidReceivePartOfURL(Document doc, URL url, Dictionary info, float percentDownloaded)
	{
		// Only parts count: progress on the package XML itself, or any call without info, is
		// ignored.
		if (!URLUtils.URLIsEqualToURL(url, doc.sourceURL()) && info != null)
		{
			if (fractionForURLs == null) {
				setFractionForURLs(new Dictionary());
				retrieveTotalDownloadedForDocument(doc);
			}
	
			float fractionalSize = info.floatForKey("fractionalSize");
			// If the 0.75 part is half received it adds 0.375, so with totalDownloaded at 0.25 the
			// progress becomes 0.625.
			fractionForURLs.setFloat(fractionalSize * percentDownloaded, url.getPath());
			float totalPercentage = totalDownloaded;
			ArrayList<String> keys = fractionForURLs.allKeys();
			for (int i = 0; i < keys.size(); i++)
			{
				Number fractionForURL = (Number) fractionForURLs.objectForKey(keys.get(i));
				totalPercentage += fractionForURL.floatValue();
			}
			
			// Progress only ever moves forward.
			if (totalPercentage > doc.downloadProgress())
			{
				doc.setDownloadProgress(totalPercentage);
			}
		}
	}
	
	public DocumentDataSource dataSourceForDocument(Document doc)
	{		
		URL sourceURL = doc.sourceURL();
		URL rootURL = null;
		// After an unzip error the package XML is not read, so rootURL and cacheURL stay null.
		if	(!unzipError())
		{
			XMLDOMParser parser = XMLDOMParserFromURL(sourceURL, doc);
			rootURL = parser.urlFromQuery("/package/@root");
		}
		
		URL cacheURL = null;
		if (rootURL != null)
		{
			cacheURL = doc.cache().cacheURLForURL(rootURL);
		}
		
		AtomFeed feed = (AtomFeed)new AtomFeed().initWithContentsOfURL(cacheURL);
		// An empty feed is logged only when unzipping succeeded.
		if (!unzipError() && feed.numberOfEntries() == 0)
		{
			Helper.Log("Package feed malformed: root url = %s", rootURL != null ? rootURL.toString() : "(unknown)");
		}
		return (DocumentDataSource) new AtomFeedDataSource().initWithFeed(feed);
	}
	//############################## DocumentTypeDelegate ############################### 
	
	private void persistTotalDownloadedForDocument(Document doc) 
	{
		// Stored as a float in a file named KGDownloadProgress in the document's configuration
		// directory.
		String path = StringUtils.stringByAppendingPathComponent(doc.configurationPath(), "KGDownloadProgress");
		byte[] data = DataUtils.dataWithFloat(totalDownloaded);
		DataUtils.writeToFile(data, path);
	}
	
	private void retrieveTotalDownloadedForDocument(Document doc)
	{
		String path = StringUtils.stringByAppendingPathComponent(doc.configurationPath(), "KGDownloadProgress");
		byte[] data = DataUtils.dataWithContentsOfFile(path);
		totalDownloaded = DataUtils.floatFromData(data);
	}
}
