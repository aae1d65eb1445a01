/*
 * Deletes files in a document's cache directory that none of its pages need. gc queues a document
 * under gcLock, and one worker thread, started with the shared instance, takes queued documents in
 * order from gcDocumentOffset. For each one it lists every cached file and subtracts the needed
 * set: the source, the feed, the cover, each page's URL, manifest, manifest assets and zip
 * enclosures, plus the plist sibling of each. It then deletes what is left. When it finishes, a
 * main-queue task restores the document's state and drops it from the queue.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Node;

public class GarbageCollector {
	private static GarbageCollector sharedInstance;

	/**
	 * Creation is lazy; the worker thread is started only on the call that creates the instance,
	 * and its loop never ends.
	 */
	public static GarbageCollector sharedGarbageCollector() {
		if (sharedInstance == null) {
			sharedInstance = new GarbageCollector();
			new Thread(new Runnable() {
				public void run() {
					sharedInstance.gcThread();
				}
			}).start();
		}
		return sharedInstance;
	}

	private ConditionLock gcLock = new ConditionLock();
	/**
	 * Index of the next document the worker takes; entries before it are done or in progress and
	 * wait for their main-queue removal. Guarded by gcLock.
	 */
	private int gcDocumentOffset;
	/**
	 * Queue shared by gc, the worker and the main-queue cleanup, always touched under gcLock.
	 */
	private ArrayList<Document> gcDocumentList = new ArrayList<Document>();


	void downloadCompleted(Notification notification) {
		Issue issue = (Issue)notification.object();
		// The issue's name is used as the document uuid; if no document matches, nothing is
		// collected.
		Document doc = DocumentManager.sharedManager().documentWithUuid(issue.name());
		if (doc != null) {
			gc(doc);
		}
	}

	/**
	 * Only documents in state 5 are queued; they move to state 6 while collected and the worker
	 * sets them back to 5 when done. A document already in the list is not added twice. Only an
	 * Atom feed data source tells what its pages need (manifests, enclosures); for any other the
	 * assets of the pages would be removed, so those documents are left alone.
	 */
	public void gc(Document doc) {
		if (doc.state() == 5 && doc.dataSource() instanceof AtomFeedDataSource) {
			doc.setState(6);
			gcLock.lock();
			if (!gcDocumentList.contains(doc)) {
				gcDocumentList.add(doc);
				gcLock.signalAll();
			}
			gcLock.unlock();
		}
	}

	// Build a list of all the files in the cache
	private HashSet<String> buildCachedFileList(final String base) {
		HashSet<String> fileSet = new HashSet<String>();
		File baseFile = new File(base);
		File[] files = baseFile.listFiles();
		// listFiles gives null when the base is not a readable directory, so the cache then counts
		// as empty and nothing is deleted.
		if (files == null) {
			return fileSet;
		}
		for (File f : files) {
			String path = null;
			// A file whose canonical path cannot be resolved is left out of the set, so it is
			// never deleted.
			try {
				path = f.getCanonicalPath();
			} catch (IOException e) {
			}
			if (path != null) {
				// Only regular files are collected; directories are recursed into but never
				// listed, so they are never removed.
				if (f.isDirectory()) {
					fileSet.addAll(buildCachedFileList(path));
				} else {
					fileSet.add(path);
				}
			}
		}
		return fileSet;
	}

	private URL remoteURLForCacheURL(URL url, DocumentCache cache) {
		URL baseURL = URLUtils.URLWithString("http:///");
		URL baseCacheURL = cache.cacheURLForURL(baseURL);
		String basePath = baseCacheURL.getPath();
		String urlPath = url.getPath();
		String path = urlPath.substring(basePath.length());
		return URLUtils.URLWithString(path, baseURL);
	}

	private HashSet<String> assetsForPageNumber(int pageNumber, Document document) {
		HashSet<String> requirements = new HashSet<String>();

		// add the file at the url
		try {
			// toURI().getPath() decodes percent escapes so the result matches the path on disk; if
			// the URL is not a valid URI, the raw path is used instead.
			requirements.add(document.dataSource().urlForPageNumber(pageNumber).toURI().getPath());
		} catch (URISyntaxException e) {
			requirements.add(document.dataSource().urlForPageNumber(pageNumber).getPath());
		}

		if (document.dataSource() instanceof AtomFeedDataSource) {
			URL manifestUrl = ((AtomFeedDataSource)document.dataSource()).entryForPageNumber(pageNumber).relatedLinkOfType("text/cache-manifest");
			if (manifestUrl != null) {
				requirements.add(manifestUrl.getPath());
				HTMLManifest manifest = (HTMLManifest)new HTMLManifest().initWithContentsOfURL(manifestUrl);
				// Manifest entries are resolved against the remote URL so that cacheURLForURL can
				// map each of them back into the cache.
				URL remoteManifestURL = remoteURLForCacheURL(manifestUrl, document.cache());
				if (manifest != null) {
					manifest.setBaseURL(remoteManifestURL);
				}
				if (manifest != null && manifest.cacheURLs() != null) {
					for (URL assetURL : manifest.cacheURLs()) {
						requirements.add(getUnescapedPath(document.cache().cacheURLForURL(assetURL)));
					}
				}
			}

			HashSet<String> enclosures = enclosuresForPageNumber(pageNumber, (AtomFeedDataSource)document.dataSource());
			requirements.addAll(enclosures);
		}
		return requirements;
	}

	private HashSet<String> enclosuresForPageNumber(int pageNumber, AtomFeedDataSource dataSource) {
		// Selects the entry's enclosure links of zip type. Each href path is added as given,
		// without mapping it through the cache.
		String query = "atom:link[@rel='enclosure' and @type='application/zip']";
		HashSet<String> enclosures = new HashSet<String>();

		AtomEntry entry = dataSource.entryForPageNumber(pageNumber);

		AtomFeed feed = entry.feed();
		Node[] enclosureQuery = feed.nodesFromQuery(query, entry.node());
		if (enclosureQuery != null) {
			for (Node node : enclosureQuery) {
				URL href = feed.urlFromQuery("@href",node);
				enclosures.add(href.getPath());
			}
		}
		return enclosures;
	}

	private String getUnescapedPath(final URL url) {
		// Drops the scheme and its colon and keeps the rest of the URL text, query included;
		// "file:/c/a.css" becomes "/c/a.css".
		return url.toString().substring(url.getProtocol().length() + 1);		
	}


	private void gcThread() {
		while (true) {
			gcLock.lock();
			// Waits until a document past the offset exists; gc signals when it queues one.
			while (gcDocumentOffset >= gcDocumentList.size()) 
				gcLock.await();
			final Document doc = gcDocumentList.get(gcDocumentOffset);
			// The lock is released for the scan, so gc can queue more documents meanwhile.
			gcLock.unlock();

			final DocumentCache docCache = doc.cache;

			URL cacheBase = docCache.cacheURLForURL(URLUtils.URLWithString("http:///"));
			HashSet<String> cachedURLs = buildCachedFileList(cacheBase.getPath());
			HashSet<String> neededURLs = new HashSet<String>();
			
			neededURLs.add(docCache.cacheURLForURL(doc.sourceURL).getPath());
			// and the feed of the pages, which for a package is its root feed, read from the cache
			if (doc.dataSource().numberOfPages() > 0)
				neededURLs.add(((AtomFeedDataSource)doc.dataSource()).entryForPageNumber(0).feed().baseURL().getPath());
			// and the cover, which the library reads from the cache
			if (doc.coverImageURL() != null)
				neededURLs.add(docCache.cacheURLForURL(doc.coverImageURL()).getPath());

			for (int i=0; i<doc.dataSource().numberOfPages(); i++) {
				neededURLs.addAll(assetsForPageNumber(i,doc));
			}

			// What remains in cachedURLs is every cached file that no page needs.
			cachedURLs.removeAll(neededURLs);

			String plistExt = "plist";
			// The path with the plist extension appended is kept for each needed file, so metadata
			// beside a kept file survives.
			for (String s : neededURLs) {
				cachedURLs.remove(StringUtils.stringByAppendingPathExtension(s, plistExt));
			}

			for (String s : cachedURLs) {
				FileManager.removeItemAtPath(s);
			}

			gcLock.lock();
			// The document stays in the list until the main-queue task runs, so gc's contains
			// check keeps it from being queued again meanwhile.
			gcDocumentOffset++;
			gcLock.unlock();

			Dispatch.mainQueue().post(new Runnable() {
				public void run() {
					doc.setState(5);
					gcLock.lock();
					int offset = gcDocumentList.indexOf(doc);
					if (offset != -1) {
						gcDocumentList.remove(offset);
						// Keeps the offset on the same next document. With list [A,B], offset 1,
						// removing A at index 0 gives [B] and offset 0.
						if (offset < gcDocumentOffset)
							gcDocumentOffset--;
						gcLock.signalAll();
					}
					gcLock.unlock();
				}
			});
		}
	}


}
