/*
 * Static helpers over Document. Most forward straight to the document, while hasPreview and
 * buyDocument add checks and state handling.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

public class PPDocumentUtils {
	public static boolean downloadFailed(Document document) {
		// A null document counts as failed.
		return ((document == null) || document.downloadFailed());
	}
	
	public static void setDataSourceCache(Document document, DocumentDataSource dataSource) {
		document.setDataSourceCache(dataSource);
	}
	
	public static void setRequiresAuthorisation(Document document, boolean requiresAuthorisation) {
		document.setRequiresAuthorisation(requiresAuthorisation);
	}
	
	public static boolean hasPreview(Document document) {
		if (document != null) {
			for (Object o : document.links()) {
				Dictionary attrs = (Dictionary)o;
				// True when any link has the sample acquisition rel and a type equal, ignoring
				// case, to the document's source type.
				if (attrs != null &&
						"http://opds-spec.org/acquisition/sample".equalsIgnoreCase((String)attrs.objectForKey("rel")) &&
						document.sourceType().equalsIgnoreCase((String)attrs.objectForKey("type")))
					return true;
			}
		}
		return false;
	}

	public static void buyDocument(final Document document) {
		if (document != null) {
			PPAnalyticsManager.sharedInstance().trackBuyAction(document);
			final int state = document.state;
			// In state 5 the document is set to state 1 while it authorises. The callback restores
			// the earlier state whether or not authorisation succeeded; any other state starts
			// authorise-and-download.
			if (state == 5) {
				document.state = 1;
				document.authoriseWithClass(null, new RunnableWith<Boolean>() {
					public void run(Boolean success) {
						document.state = state;
					}
				});
			}
			else {
				document.authoriseAndDownload();
			}
		}
	}
	
	public static ArrayList authProviders() {
		return DocumentManager.sharedManager().authProviders();
	}
}
