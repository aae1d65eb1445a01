package com.altero.pugpig.net;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Keeps the issue list: the Documents of the active OPDS feed, each saved in its own file under
 * "Documents" in the app's files dir. Finishes a document's download when its Issue's assets are
 * done (before the GarbageCollector sees it), archives issues, and passes download events on to
 * the download delegate when one is set.
 */
public class DocumentManager {
	public static String OPDSChangedNotification = "KGDocumentManagerOPDSChangedNotification";

	static final String ATOM = "http://www.w3.org/2005/Atom";
	static final String DCTERMS = "http://purl.org/dc/terms/";
	static final String IMAGE = "http://opds-spec.org/image";
	static final String ACQUISITION = "http://opds-spec.org/acquisition";
	static final String BUY = "http://opds-spec.org/acquisition/buy";

	/** What DocumentManager passes on; PPDownloadDelegate has these methods. */
	public interface DownloadDelegate {
		boolean connectionDidFailWithError(URLConnection connection, Exception error);
		boolean shouldDisplayError(Exception error, String title, String message);
		void willSendRequest(URLRequest request);
	}

	private static DocumentManager sharedInstance;

	private ArrayList<Document> documents = new ArrayList<Document>();
	private ArrayList authProviders = new ArrayList();
	/**
	 * Names of issues between clearIssue and the end of their folder's deletion; clearingIssue
	 * reads this set.
	 */
	private HashSet<String> clearingIssues = new HashSet<String>();
	private DownloadDelegate downloadDelegate;
	private Document currentlyReadingDocument;
	/**
	 * Count of started network activities; the indicator shows while it is above zero.
	 */
	private int networkActivityCount;

	public static DocumentManager sharedManager() {
		if (sharedInstance == null) {
			sharedInstance = new DocumentManager();	// set first: loading documents asks for it
			sharedInstance.init();
		}
		return sharedInstance;
	}

	/** The cache is always revalidated with conditional requests, never trusted by age. */
	public static boolean useCacheAge() {
		return false;
	}

	public static Class cacheClass() {
		return FileURLCache.class;
	}

	/** Loads the saved documents, hooks up download completion and resumes unfinished downloads. */
	private void init() {
		// Subscribed before the GarbageCollector, so a Document finishes its download before the
		// collector handles the same notification. Keep this order.
		NotificationCenter.addObserver(this, "issueDownloadCompleted", Issue.DownloadCompletedNotification, null);
		NotificationCenter.addObserver(GarbageCollector.sharedGarbageCollector(), "downloadCompleted", Issue.DownloadCompletedNotification, null);

		// listFiles gives null when the folder does not exist yet, e.g. before any feed has been
		// saved.
		File[] files = new File(documentsPath()).listFiles();
		if (files != null) {
			for (File file : files) {
				// A file that gives no Document is skipped, not deleted.
				Document document = (Document)new Document().initWithContentsOfFile(file.getPath());
				if (document != null)
					documents.add(document);
			}
		}
		// Sorted first, so downloads resume in list order, newest issue first.
		sortDocuments();
		for (Document document : documents)
			document.resumeDownloads();
	}

	public ArrayList<Document> documents() {
		return documents;
	}

	public Document documentWithUuid(String uuid) {
		for (Document document : documents) {
			if (document.uuid().equals(uuid))
				return document;
		}
		return null;
	}

	public ArrayList authProviders() {
		return authProviders;
	}

	public void setDownloadDelegate(DownloadDelegate delegate) {
		downloadDelegate = delegate;
	}

	public Document currentlyReadingDocument() {
		return currentlyReadingDocument;
	}

	public void setCurrentlyReadingDocument(Document document) {
		currentlyReadingDocument = document;
	}

	/**
	 * Makes the OPDS feed at the URL the active one and loads it: its entries become the document
	 * list, in order of issue date, newest first.
	 */
	public void loadEndpoint(String urlString) {
		final URL feedURL = URLUtils.URLWithString(urlString);
		URLRequest request = new URLRequest(feedURL);
		willSendRequest(request);
		startNetworkActivity();
		new AsynchronousDownloader().initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
			public void run(URLResponse response, byte[] data, Exception error) {
				endNetworkActivity();
				// Only 2xx counts: 204 / 100 == 2. Any other status, e.g. 304, is logged and
				// leaves the list unchanged. error is checked first because response is null when
				// it is set.
				if (error == null && response.statusCode() / 100 == 2)
					updateDocumentsFromFeed(data, feedURL);
				else
					Helper.Log("OPDS feed %s: %s", feedURL, error != null ? error : response.statusCode());
			}
		});
	}

	void updateDocumentsFromFeed(byte[] data, URL feedURL) {
		NodeList entries;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Namespace-aware, so entries are matched by the Atom namespace, not by prefix. A feed
			// that does not parse leaves the list unchanged and posts nothing.
			entries = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getElementsByTagNameNS(ATOM, "entry");
		} catch (Exception e) {
			Helper.Log("OPDS feed %s: %s", feedURL, e);
			return;
		}

		ArrayList<Document> newDocuments = new ArrayList<Document>();
		for (int i = 0; i < entries.getLength(); i++) {
			// A known uuid yields the existing object, so the contains check below finds it.
			Document document = documentFromEntry((Element)entries.item(i), feedURL);
			if (document != null)
				newDocuments.add(document);
		}

		// Documents no longer in the feed lose their saved file and their issue content.
		for (Document document : documents) {
			if (!newDocuments.contains(document)) {
				FileManager.removeItemAtPath(document.filePath());
				clearIssue(document.issue());
			}
		}
		// The list is replaced rather than edited, so a list obtained earlier from documents()
		// keeps its old contents.
		documents = newDocuments;
		sortDocuments();
		NotificationCenter.postNotification(OPDSChangedNotification, this);
	}

	/** The entry's document, made new or updated in place; null for an entry without id or date. */
	Document documentFromEntry(Element entry, URL feedURL) {
		String uuid = text(entry, ATOM, "id");
		Date updatedDate = date(text(entry, ATOM, "updated"));
		Date issueDate = date(text(entry, DCTERMS, "issued"));
		// Without dcterms:issued, the Atom updated date is the issue date.
		if (issueDate == null)
			issueDate = updatedDate;
		if (uuid == null || issueDate == null)
			return null;

		Document document = documentWithUuid(uuid);
		if (document == null) {
			document = new Document();
			document.initWithUuid(uuid, issueDate);
			// Saved under the Documents folder that init reads back; the folder is created in case
			// this is the first document.
			document.setFilePath(new File(documentsPath(), document.uniqueName() + ".plist").getPath());
			FileManager.createDirectoryAtPath(documentsPath(), true);
		}

		// For an existing document these overwrite earlier values, with null when the entry has no
		// title, summary or author.
		document.setIssueDate(issueDate);
		if (updatedDate != null)
			document.setUpdatedDate(updatedDate);
		document.setName(text(entry, ATOM, "title"));
		document.setDescription(text(entry, ATOM, "summary"));
		NodeList authors = entry.getElementsByTagNameNS(ATOM, "author");
		// Only the first author's name is kept.
		document.setAuthor(authors.getLength() > 0 ? text((Element)authors.item(0), ATOM, "name") : null);

		ArrayList<Dictionary> categories = new ArrayList<Dictionary>();
		NodeList nodes = entry.getElementsByTagNameNS(ATOM, "category");
		for (int i = 0; i < nodes.getLength(); i++) {
			Dictionary category = attributes((Element)nodes.item(i), "scheme", "term", "label");
			if (category.objectForKey("scheme") != null)	// Document.categoryWithScheme needs one
				categories.add(category);
		}
		document.setCategories(categories);

		ArrayList<Dictionary> links = new ArrayList<Dictionary>();
		URL coverURL = null, sourceURL = null;
		String sourceType = null;
		boolean requiresAuthorisation = false;
		nodes = entry.getElementsByTagNameNS(ATOM, "link");
		for (int i = 0; i < nodes.getLength(); i++) {
			Dictionary link = attributes((Element)nodes.item(i), "rel", "type", "href");
			String rel = (String)link.objectForKey("rel");
			// Relative hrefs resolve against the feed URL. A link that does not resolve is also
			// left out of links.
			URL href = URLUtils.URLWithString((String)link.objectForKey("href"), feedURL);
			if (href == null)
				continue;
			link.setObject(href.toString(), "href");
			links.add(link);

			// The first image link is the cover. The first acquisition or buy link is the source,
			// and a buy link requires authorisation. Later ones stay only in links.
			if (IMAGE.equals(rel) && coverURL == null) {
				coverURL = href;
			} else if ((ACQUISITION.equals(rel) || BUY.equals(rel)) && sourceURL == null) {
				sourceURL = href;
				sourceType = (String)link.objectForKey("type");
				requiresAuthorisation = BUY.equals(rel);
			}
		}
		document.setLinks(links);
		document.setCoverImageURL(coverURL);
		document.setSourceURL(sourceURL, sourceType, requiresAuthorisation);
		return document;
	}

	private void sortDocuments() {
		Collections.sort(documents, new Comparator<Document>() {
			public int compare(Document a, Document b) {
				// b before a gives newest first; Collections.sort is stable, so equal dates keep
				// their feed order.
				return b.issueDate().compareTo(a.issueDate());
			}
		});
	}

	/** The text of the first element of that name in the element, trimmed; null if there is none. */
	private static String text(Element entry, String namespace, String name) {
		NodeList nodes = entry.getElementsByTagNameNS(namespace, name);
		// Whitespace-only text gives "", not null.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}

	private static Dictionary attributes(Element element, String... names) {
		Dictionary dict = new Dictionary();
		for (String name : names) {
			// Absent attributes are left out, not stored as empty strings.
			if (element.hasAttribute(name))
				dict.setObject(element.getAttribute(name), name);
		}
		return dict;
	}

	/** An RFC 3339 date-time or a plain date; null if it is neither. */
	private static Date date(String string) {
		try {
			// A null string also gives null, because the parser throws.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(string).toGregorianCalendar().getTime();
		} catch (Exception e) {
			return null;
		}
	}

	private static String documentsPath() {
		return new File(Application.filesDir(), "Documents").getPath();
	}

	// ******************************** issue content ******************************** //

	/** The issue's Document finishes its download; subscribed ahead of the GarbageCollector. */
	void issueDownloadCompleted(Notification notification) {
		// An Issue's name is its Document's uuid; issues with no matching document are ignored.
		Document document = documentWithUuid(((Issue)notification.object()).name());
		if (document != null)
			document.downloadCompleteNotification();
	}

	/**
	 * Archives the issue: the Library forgets it and its folder is removed in the background;
	 * then its document is Downloadable (0) again.
	 */
	public void clearIssue(final Issue issue) {
		// Marked before deletion starts, so clearingIssue stays true for the whole removal.
		clearingIssues.add(issue.name());
		Library.sharedLibrary().removeIssue(issue);
		new Thread(new Runnable() {
			public void run() {
				FileManager.removeItemAtURL(issue.contentURL());
				Dispatch.mainQueue().post(new Runnable() {
					public void run() {
						clearingIssues.remove(issue.name());
						Document document = documentWithUuid(issue.name());
						// Only a document still in state 6 goes back to 0; one whose state changed
						// meanwhile is left alone.
						if (document != null && document.state() == 6)
							document.setState(0);
					}
				});
			}
		}, "DocumentManager.clearIssue").start();
	}

	public boolean clearingIssue(Issue issue) {
		return clearingIssues.contains(issue.name());
	}

	// ******************************** download delegate ******************************** //

	public void willSendRequest(URLRequest request) {
		if (downloadDelegate != null)
			downloadDelegate.willSendRequest(request);
	}

	/** True when the error should be shown; always, when there is no delegate. */
	public boolean shouldDisplayError(Exception error, String title, String message) {
		return downloadDelegate == null || downloadDelegate.shouldDisplayError(error, title, message);
	}

	/** True when the delegate handled the error (a retry) or suppresses it. */
	public boolean connectionDidFailWithError(AssetURLConnection connection, Exception error) {
		return downloadDelegate != null && downloadDelegate.connectionDidFailWithError(connection, error);
	}

	public void startNetworkActivity() {
		// Only the first start shows the indicator; nested starts just count.
		if (networkActivityCount++ == 0)
			Application.setNetworkActivityIndicatorVisible(true);
	}

	public void endNetworkActivity() {
		// Extra ends at zero are ignored, so the count never goes negative.
		if (networkActivityCount > 0 && --networkActivityCount == 0)
			Application.setNetworkActivityIndicatorVisible(false);
	}
}
