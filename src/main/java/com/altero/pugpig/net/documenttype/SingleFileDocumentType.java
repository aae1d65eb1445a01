/*
 * Treats the source as one opaque file. Nothing is queued after it downloads, progress follows the
 * fraction received, and the data source is an HTMLManifestDataSource whose URL list holds only
 * the cached file.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class SingleFileDocumentType
	implements DocumentTypeDelegate
{
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(SingleFileDocumentType.class, "application/octet-stream");
	public static void register() {}

	//############################## DocumentTypeDelegate ############################### 
	public void documentReset(Document doc)
	{
		//Do nothing		
	}
	
	public boolean documentDidFinishDownloadingSourceURL(Document doc, URL url, URLResponse response, Dictionary info)
	{
		return true;
	}
	
	public boolean documentDidFinishDownloadingAssetURL(Document doc, URL url, URLResponse response, Dictionary info)
	{
		return true;
	}
	
	public void documentDidReceivePartOfURL(Document doc, URL url, Dictionary info, float fractionReceived)
	{
		// Progress never moves backwards, so a late 0.4 after 0.6 is ignored.
		if (fractionReceived > doc.downloadProgress())
		{
			doc.setDownloadProgress(fractionReceived);
		}
	}
	
	public DocumentDataSource dataSourceForDocument(Document doc)
	{
		HTMLManifestDataSource ds = new HTMLManifestDataSource();
		// Set the single url			
		URL target = doc.cache().cacheURLForURL(doc.sourceURL());
		// A missing cache file gives an empty URL list rather than a URL for a file that does not
		// exist.
		if (!FileManager.fileExistsAtPath(target.getPath()))
		{
			target = null;
		}
		try {
			// The data source is built without a manifest and its private urls field is written by
			// reflection; any exception leaves the data source as newly constructed.
			Field mUrls = ds.getClass().getDeclaredField("urls");
			mUrls.setAccessible(true);
			mUrls.set(ds, target == null ? new ArrayList<URL>() : new ArrayList<URL>(Arrays.asList(target)));			
		} catch (Exception e) {	}
		
		return ds;
	}	
	//############################## DocumentTypeDelegate ############################### 
}
