/*
 * Extends the Atom feed document type in two ways. It posts IssueDataSourceReadyNotification with
 * the document once the parent accepts a downloaded source feed. It also builds its data source as
 * a PPCAtomFeedDataSource over the feed read from the cache.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.datasource.PPCAtomFeedDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;

import java.net.URL;

public class PPCAtomFeedDocumentType 
	extends AtomFeedDocumentType
{
	/**
	 * Class initialization first runs AtomFeedDocumentType's initialization, then registers this
	 * class for application/atom+xml.
	 */
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(PPCAtomFeedDocumentType.class, "application/atom+xml");
	public static void register() {}

	public static String IssueDataSourceReadyNotification = "KGIssueDataSourceReadyNotification";

	//############################## DocumentTypeDelegate ############################### 
	public boolean documentDidFinishDownloadingSourceURL(Document doc, URL url, URLResponse response, Dictionary info)
	{
		boolean ret = super.documentDidFinishDownloadingSourceURL(doc, url, response, info);
		// Observers are told only when the parent reports success.
		if (ret)
		{
			NotificationCenter.postNotification(IssueDataSourceReadyNotification, doc);			
		}		
		return ret;
	}
		
	public DocumentDataSource dataSourceForDocument(Document doc)
	{
		URL cacheURL = doc.cache().cacheURLForURL(doc.sourceURL());
		// A missing cache file is only logged, and the feed is still built from that URL.
		if (!FileManager.fileExistsAtPath(cacheURL.getPath()))
		{
			Helper.Log("cacheUrl %s does not exist", cacheURL.getPath());
		}
		AtomFeed feed = (AtomFeed)new AtomFeed().initWithContentsOfURL(cacheURL);		
		return (DocumentDataSource)new PPCAtomFeedDataSource().initWithFeed(feed);
	}
	//############################## DocumentTypeDelegate ############################### 	
}
