/*
 * Adds notifications to HTML manifest handling. After the parent processes a downloaded asset, a
 * manifest, recognised by MIME type or by a .manifest extension, is announced with its cache URL.
 * A PPCAtomFeedDataSource already attached to the document is also told about it directly.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.datasource.PPCAtomFeedDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;

public class PPCHTMLManifestDocumentType
	extends HTMLManifestDocumentType
{	
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(PPCHTMLManifestDocumentType.class, "text/cache-manifest");
	public static void register() {}
	
	public static String DocumentDataSourceAssetListUpdate = "KGDocumentDataSourceAssetListUpdate";
	
	//############################## DocumentTypeDelegate ############################### 
	public boolean documentDidFinishDownloadingAssetURL(Document doc, URL url, URLResponse response, Dictionary info) 
	{
		// The parent runs first, so a manifest's own assets are already queued before listeners
		// hear of it.
		boolean ret = super.documentDidFinishDownloadingAssetURL(doc, url, response, info);
		
		String ext = StringUtils.stringPathExtension(url.getPath());
		
		String mimeType = (response != null ? response.MIMEType() : null);
		boolean isManifest = mimeType != null && mimeType.startsWith("text/cache-manifest");
		if (!isManifest)
		{
			isManifest = ext.equals("manifest");
		}
		
		if (isManifest)
		{
			// The user info carries the cache location, not the remote URL, under the key url.
			Dictionary userInfo = Dictionary.withObject(doc.cache().cacheURLForURL(url), "url");
			NotificationCenter.postNotification(DocumentDataSourceAssetListUpdate, this, userInfo);
						
			if (doc.dataSource() instanceof PPCAtomFeedDataSource)
			{
				PPCAtomFeedDataSource source = (PPCAtomFeedDataSource) doc.dataSource();
				source.newManifestReceived(userInfo);
			}
		}
		return ret;
	}
	//############################## DocumentTypeDelegate ###############################
}
