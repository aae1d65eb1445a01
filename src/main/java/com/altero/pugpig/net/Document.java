/*
 * Holds one downloadable publication's metadata, download state and credentials, and persists them
 * as a dictionary file. Loading goes through initWithUuid or initWithContentsOfFile into
 * initWithDictionary, which binds the object to a library Issue and a DocumentCache. Setters mark
 * the object dirty, and the first dirty flag posts one main-queue task that writes the dictionary
 * back through synchronize. download clears per-session state and requests the source URL. As
 * connection delegate, this object stores finished responses in the cache and hands them to the
 * type delegate, which may request more URLs or queue operations. When assets and queued
 * operations are done, completion checks the data source's page count and sets the final state.
 */
package com.altero.pugpig.net;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DiskImageStore;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetDownload;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.AssetURLConnectionDelegate;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.DomainError;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.OperationQueue;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as its own observable for the "state", "downloadProgress" and "coverImage" keys, and as the
 * delegate of every AssetDownload it starts, so all connection callbacks land here.
 */
public class Document implements AssetURLConnectionDelegate, Observable
{
	/**
	 * Posted by sendPageUpdateNotificationForURL, with this document as sender and the page's
	 * cache URL under "url".
	 */
	public static String PageUpdateNotification = "KGDocumentPageUpdateNotification";
	/**
	 * Bound used by the no-argument coverImage(); it is static and not final, so one assignment
	 * changes it for every document.
	 */
	public static Size coverImageSizeLimit = new Size(256, 256);

	/**
	 * Extra request headers added to each request while requiresAuthorisation is set; they are
	 * persisted only when sourceURL is non-null.
	 */
	protected Dictionary authHeaders;
	/**
	 * Set to 1 while a credentials request is outstanding and back to 0 in its callback.
	 */
	protected int authOperationsTaskId;
	protected String authPassword;
	protected String authUserid;
	protected String author;
	protected DocumentCache cache;
	protected ArrayList categories;
	protected URL coverImageURL;
	/**
	 * setCoverModified copies its value into coverShouldRefresh; refreshCover clears only
	 * coverShouldRefresh, so the two differ while a cover download is in flight.
	 */
	protected boolean coverModified;
	protected boolean coverShouldRefresh;
	/**
	 * Built lazily by dataSource() and dropped after a successful download, unless this is the
	 * document being read.
	 */
	protected DocumentDataSource dataSourceCache;
	/**
	 * MD5 of the concatenated page URLs; it is persisted so a changed page list is detected across
	 * launches.
	 */
	protected byte[] dataSourceHash;
	protected String description;
	protected boolean dirty;
	protected boolean downloadFailed;
	/**
	 * Serial queue created on the first queueDownloadOperation; completion waits for it to empty.
	 */
	protected OperationQueue downloadOperationsQueue;
	protected int downloadOperationsTaskId;
	protected float downloadProgress;
	protected boolean draft;
	protected String filePath;
	protected boolean hasAuthorisation;
	protected Issue issue;
	protected Date issueDate;
	/**
	 * Seconds since the epoch of the last cover fetch; 0 lets the next attempt through at once.
	 */
	protected double lastCoverImageDownloadAttempt;
	protected Date lastDownloadedDate;
	protected ArrayList links;
	protected String name;
	protected boolean previousDownloadFailed;
	/**
	 * Pending main-queue save task; while it is non-null, further setDirty calls do not post
	 * another.
	 */
	private Runnable releaser;
	protected boolean requiresAuthorisation;
	/**
	 * URL strings already requested in the current download session; downloadURL refuses repeats.
	 */
	protected Set<String> sessionUrls;
	/**
	 * HTTP responses keyed by original request URL string, written on response and read when the
	 * download finishes.
	 */
	protected Dictionary sourceResponses;
	protected String sourceType;
	protected DocumentTypeDelegate sourceTypeDelegate;
	protected URL sourceURL;
	protected int state;
	protected String uniqueName;
	protected Date updatedDate;
	protected String uuid;

	protected Object init()
	{
		return this;
	}
	
	/**
	 * Builds a dictionary from just the uuid and issue date. No file path is set, so the save
	 * scheduled by setDirty(true) writes nothing until a path is assigned.
	 */
	Object initWithUuid(String uuid, Date issueDate)
	{
		Dictionary dict = new Dictionary();
		dict.setObject(uuid, "KGDocumentUuid");
		dict.setObject(issueDate, "KGDocumentIssueDate");
		Object result = initWithDictionary(dict, null);
		if (result != null)
			setDirty(true);
		return result;
	}
	
	/**
	 * A null dictionary makes initWithDictionary return null, and so does a dictionary lacking the
	 * uuid or issue date.
	 */
	Object initWithContentsOfFile(String path)
	{
		Dictionary dict = Dictionary.withContentsOfFile(path);
		Object result = initWithDictionary(dict, path);
		// Dirty flags raised while loading are cleared, so the save task they posted finds nothing
		// to write.
		if (result != null)
			setDirty(false);
		return result;
	}
	
	/**
	 * Returns null unless both the uuid and the issue date are present. uniqueName is the MD5
	 * digest string of the uuid.
	 */
	Object initWithDictionary(Dictionary dict, String path)
	{
		if (this != null)
		{
			if (dict != null)
			{
				setUuid((String)dict.objectForKey("KGDocumentUuid"));
				setUniqueName(uniqueNameFromString(uuid()));
				setIssueDate((Date)dict.objectForKey("KGDocumentIssueDate"));
			}
			
			if (dict == null || uuid() == null || issueDate() == null)
				return null;
			
			// Must come before the steps below: checkCacheStatus uses cache(), and clearingIssue
			// uses issue(), both set here.
			initIssue();
			
			setUpdatedDate((Date)dict.objectForKey("KGDocumentUpdatedDate"));
			setLastDownloadedDate((Date)dict.objectForKey("KGDocumentLastDownloadedDate"));
			setName((String)dict.objectForKey("KGDocumentName"));
			setDescription((String)dict.objectForKey("KGDocumentDescription"));
			setAuthor((String)dict.objectForKey("KGDocumentAuthor"));
			setCategories((ArrayList)dict.objectForKey("KGDocumentCategories"));
			setLinks((ArrayList)dict.objectForKey("KGDocumentLinks"));
			setCoverImageURL(dict.URLStringForKey("KGDocumentCoverImageURL"));
			setDraft(dict.boolForKey("KGDocumentDraft"));
			setDownloadProgress(dict.floatForKey("KGDocumentDownloadProgress"));
			
			URL url = dict.URLStringForKey("KGDocumentSourceURL");
			String type = (String)dict.objectForKey("KGDocumentSourceType");
			boolean auth = dict.boolForKey("KGDocumentRequiresAuthorisation");
			// The state field is still 0 here, so the state guard in setSourceURL passes and the
			// type delegate is resolved.
			setSourceURL(url, type, auth);
			
			setAuthUserid((String)dict.objectForKey("KGDocumentAuthUserid"));
			setAuthPassword((String)dict.objectForKey("KGDocumentAuthPassword"));
			setAuthHeaders((Dictionary)dict.objectForKey("KGDocumentAuthHeaders"));
			// hasAuthorisation is not stored; it is rebuilt from the saved credentials.
			setHasAuthorisation((authUserid() != null && authPassword() != null) || authHeaders() != null);
			
			setCoverModified(dict.boolForKey("KGDocumentCoverModified"));
			setDataSourceHash((byte[])dict.objectForKey("KGDocumentDataSourceHash"));
			setDownloadFailed(dict.boolForKey("KGDocumentDownloadFailed"));
			setPreviousDownloadFailed(dict.boolForKey("KGDocumentPreviousDownloadFailed"));
			// Restoring state 3 calls startNetworkActivity, which is balanced when the state later
			// leaves 3.
			setState(dict.integerForKey("KGDocumentState"));
			setFilePath(path);
	
			// Discards the dirty flags raised by the loading setters; the state changes below can
			// set it again.
			setDirty(false);
			
			// a stored authorising or paused state can't be resumed: reset it and mark the download as failed
			if (state() == 2 || state() == 4)
			{
				setState(0);
				setDownloadFailed(true);
			}
			
			// State 6 makes resumeDownloads ignore this document.
			if (DocumentManager.sharedManager().clearingIssue(issue()))
				setState(6);
			// An empty cache while in state 5 or 1 drops back to 0, so the content must be
			// downloaded again.
			checkCacheStatus();
			
			// The session collections are not persisted; they are created last and must exist
			// before any downloadURL or delegate callback.
			setSourceResponses(new Dictionary());
			sessionUrls = new HashSet<String>();
		}
		return this;
	}
	
	void setUuid(String newUuid) { uuid = newUuid; }
	public String uuid() { return uuid; }
	
	void setUniqueName(String newUniqueName) { uniqueName = newUniqueName; }
	public String uniqueName() { return uniqueName; }
	
	/**
	 * Dates are compared by reference, so an equal date held in a new object still counts as a
	 * change and marks the object dirty.
	 */
	public void setIssueDate(Date newIssueDate)
	{
		if (newIssueDate != issueDate())
		{
			issueDate = newIssueDate;
			
			setDirty(true);
		}
	}
	
	public Date issueDate() { return issueDate; }
	
	/**
	 * Only moves forward: the date is accepted if none is set or the new one is later. Stored
	 * 10:00 and new 09:00 leaves it unchanged; new 11:00 replaces it, turns state 5 into 1, and
	 * flags the cover as modified.
	 */
	public void setUpdatedDate(Date newUpdatedDate)
	{
		if (newUpdatedDate != updatedDate() && (updatedDate() == null || newUpdatedDate.compareTo(updatedDate()) == 1))
		{
			updatedDate = newUpdatedDate;
			
			// download() accepts state 1, so a newer update makes the document downloadable again.
			if (state() == 5)
				setState(1);
			setCoverModified(true);
			setDirty(true);
		}
	}
	
	public Date updatedDate() { return updatedDate; }
	
	public void setLastDownloadedDate(Date newLastDownloadedDate)
	{
		if (newLastDownloadedDate != lastDownloadedDate())
		{
			lastDownloadedDate = newLastDownloadedDate;
			
			setDirty(true);
		}
	}
	
	public Date lastDownloadedDate() { return lastDownloadedDate; }
	
	public void setName(String newName)
	{
		if (newName != name())
		{
			name = newName;
			
			setDirty(true);
		}
	}
	
	public String name() { return name; }
	
	public void setDescription(String newDescription) 
	{ 
		if (newDescription != description())
		{
			description = newDescription; 
			
			setDirty(true);
		}
	}
	
	public String description() { return description; }
	
	public void setAuthor(String newAuthor) 
	{ 
		if (newAuthor != author())
		{
			author = newAuthor; 
			
			setDirty(true);
		}
	}
	
	public String author() { return author; }
	
	/**
	 * Compares URLs with URLUtils rather than by reference; a change flags the cover for refresh.
	 */
	public synchronized void setCoverImageURL(URL newCoverImageURL) 
	{ 
		if (!URLUtils.URLIsEqualToURL(newCoverImageURL, coverImageURL()))
		{
			coverImageURL = newCoverImageURL; 
			setCoverModified(true);

			setDirty(true);
		}
	}
	
	public synchronized URL coverImageURL() { return coverImageURL; }
	
	public Bitmap coverImage()
	{
		return coverImage(coverImageSizeLimit);
	}
	
	/**
	 * Loads the cached cover file scaled to size. On a miss it starts downloadCoverImage on the
	 * main thread, posting there if called from elsewhere, and returns null; a later "coverImage"
	 * change notice tells observers to retry.
	 */
	public Bitmap coverImage(Size size)
	{
		Bitmap smallImage = null;
		URL coverURL = coverImageURL();
		
		if (coverURL == null)
			return null;
		
		String path = cache().filePathForURL(coverURL);
		smallImage = BitmapUtils.loadScaledBitmap(path, size);
		
		if (smallImage == null)
		{
			if (Looper.myLooper() == Looper.getMainLooper())
				downloadCoverImage();
			else
				Dispatch.mainQueue().post(new Runnable() { public void run() { downloadCoverImage(); } });
		}
		
		return smallImage;
	}
	
	public void setDraft(boolean newDraft) 
	{ 
		if (newDraft != isDraft())
		{
			draft = newDraft; 
			
			setDirty(true);
		}
	}
	
	public boolean isDraft() { return draft; }
	
	/**
	 * Does not mark the object dirty; the value is saved only when another change triggers
	 * synchronize.
	 */
	public void setDownloadProgress(float newDownloadProgress)
	{
		willChangeValueForKey("downloadProgress");
		downloadProgress = newDownloadProgress;
		didChangeValueForKey("downloadProgress");
	}
	
	public float downloadProgress() { return downloadProgress; }
	
	public int numberOfDownloadingAssets()
	{
		return issue().downloadingAssets().size();
	}
	
	/**
	 * Moving into state 3 calls startNetworkActivity and leaving it calls endNetworkActivity,
	 * which keeps the manager's counter balanced. Observers are notified by hand because "state"
	 * is excluded from automatic notification.
	 */
	void setState(int newState)
	{
		if (state() != newState)
		{
			if (newState == 3)
				DocumentManager.sharedManager().startNetworkActivity();
			if (state() == 3)
				DocumentManager.sharedManager().endNetworkActivity();
			
			willChangeValueForKey("state");
			state = newState;
			didChangeValueForKey("state");
			
			setDirty(true);
		}
	}
	
	public int state() { return state; }
	
	void setCache(DocumentCache newCache) { cache = newCache; }
	public DocumentCache cache() { return cache; }
	
	/**
	 * Asks the type delegate for a data source only when none is cached, and returns null if the
	 * delegate gives none. A fresh one is hashed, and a hash that differs from the stored one
	 * clears rendered images and pane state, since the page list changed.
	 */
	public DocumentDataSource dataSource()
	{
		if (dataSourceCache() == null)
		{
			DocumentDataSource newDataSource = sourceTypeDelegate().dataSourceForDocument(this);
			if (newDataSource != null)
			{
				setDataSourceCache(newDataSource);
				
				byte[] hash = hashFromDataSource(dataSourceCache());
				if (!Arrays.equals(hash, dataSourceHash()))
				{
					clearRenderState();

					setDataSourceHash(hash);
										
					setDirty(true);
				}
			}				
		}
		
		return dataSourceCache();
	}
	
	/**
	 * Builds a new DiskImageStore over the issue's "ImageStore" directory on each call.
	 */
	public DocumentImageStore imageStore()
	{
		URL baseURL = issue().contentURL();		
		URL imageStoreURL = URLUtils.URLByAppendingPathComponent(baseURL, "ImageStore");
		return (DocumentImageStore)new DiskImageStore().initWithPath(imageStoreURL.getPath());
	}
	
	void setSourceTypeDelegate(DocumentTypeDelegate newSourceTypeDelegate) { sourceTypeDelegate = newSourceTypeDelegate; }
	DocumentTypeDelegate sourceTypeDelegate() { return sourceTypeDelegate; }
	
	void setSourceURL(URL newSourceURL) { sourceURL = newSourceURL; }
	public URL sourceURL() { return sourceURL; }
	
	void setSourceType(String newSourceType) { sourceType = newSourceType; }
	public String sourceType() { return sourceType; }
	
	void setSourceResponses(Dictionary newSourceResponses) { sourceResponses = newSourceResponses; }
	public Dictionary sourceResponses() { return sourceResponses; }
	
	void setRequiresAuthorisation(boolean newRequiresAuthorisation) { requiresAuthorisation = newRequiresAuthorisation; }
	public boolean requiresAuthorisation() { return requiresAuthorisation; }
	
	void setHasAuthorisation(boolean newHasAuthorisation) { hasAuthorisation = newHasAuthorisation; }
	public boolean hasAuthorisation() { return hasAuthorisation; }
	
	void setAuthUserid(String newAuthUserid) { authUserid = newAuthUserid; }
	String authUserid() { return authUserid; }
	
	void setAuthPassword(String newAuthPassword) { authPassword = newAuthPassword; }
	String authPassword() { return authPassword; }
	
	void setAuthHeaders(Dictionary newAuthHeaders) { authHeaders = newAuthHeaders; }
	Dictionary authHeaders() { return authHeaders; }
	
	void setFilePath(String newFilePath) { filePath = newFilePath; }
	String filePath() { return filePath; }
	
	void setIssue(Issue newIssue) { issue = newIssue; }
	Issue issue() { return issue; }
	
	public void setDownloadFailed(boolean newDownloadFailed) 
	{ 
		if (newDownloadFailed != downloadFailed())
		{
			downloadFailed = newDownloadFailed; 
			
			setDirty(true);
		}
	}
	
	boolean downloadFailed() { return downloadFailed; }
	
	void setPreviousDownloadFailed(boolean newPreviousDownloadFailed) { previousDownloadFailed = newPreviousDownloadFailed; }
	public boolean previousDownloadFailed() { return previousDownloadFailed; }
	
	void setDownloadOperationsQueue(OperationQueue newDownloadOperationsQueue) { downloadOperationsQueue = newDownloadOperationsQueue; }
	OperationQueue downloadOperationsQueue() { return downloadOperationsQueue; }
	void setDownloadOperationsTaskId(int newDownloadOperationsTaskId) { downloadOperationsTaskId = newDownloadOperationsTaskId; }
	int downloadOperationsTaskId() { return downloadOperationsTaskId; }
	void setAuthOperationsTaskId(int newAuthOperationsTaskId) { authOperationsTaskId = newAuthOperationsTaskId; }
	int authOperationsTaskId() { return authOperationsTaskId; }
	
	/**
	 * Several changes made before the posted task runs produce a single write. The task clears
	 * releaser before saving, so a change made after the save schedules a new one.
	 */
	void setDirty(boolean newDirty)
	{
		dirty = newDirty;
		
		if (dirty && releaser == null)
		{
			releaser = new Runnable() { public void run() { releaser = null; release(); } };
			Dispatch.mainQueue().post(releaser);
		}
	}
	boolean isDirty() { return dirty; }
	
	/**
	 * Keeps coverShouldRefresh equal to coverModified on every change.
	 */
	void setCoverModified(boolean newCoverModified)
	{
		if (coverModified != newCoverModified)
		{
			coverModified = newCoverModified;
			coverShouldRefresh = coverModified;
			
			setDirty(true);
		}
	}
	
	boolean isCoverModified() { return coverModified; }
	
	void setCoverShouldRefresh(boolean newCoverShouldRefresh) { coverShouldRefresh = newCoverShouldRefresh; }
	boolean coverShouldRefresh() { return coverShouldRefresh; }
	
	void setDataSourceCache(DocumentDataSource newDataSourceCache) { dataSourceCache = newDataSourceCache; }
	DocumentDataSource dataSourceCache() { return dataSourceCache; }
	
	void setDataSourceHash(byte[] newDataSourceHash) { dataSourceHash = newDataSourceHash; }
	byte[] dataSourceHash() { return dataSourceHash; }
	
	void setLastCoverImageDownloadAttempt(double newLastCoverImageDownloadAttempt) { lastCoverImageDownloadAttempt = newLastCoverImageDownloadAttempt; }
	double lastCoverImageDownloadAttempt() { return lastCoverImageDownloadAttempt; }
	
	public void setCategories(ArrayList newCategories) 
	{ 
		if (newCategories != categories())
		{
			categories = newCategories; 
			
			setDirty(true);
		}
	}
	public ArrayList categories() { return categories; }
	
	public void setLinks(ArrayList newLinks) 
	{
		if (newLinks != links())
		{
			links = newLinks; 
			
			setDirty(true);
		}
	}
	
	public ArrayList links() { return links; }
		
	/**
	 * Returns null if the class does not implement DocumentPaneManagement; otherwise it is opened
	 * on the issue's "PaneManagement" path.
	 */
	public DocumentPaneManagement paneManagerWithClass(Class paneManagerClass)
	{
		DocumentPaneManagement paneManager = null;
		
		if (DocumentPaneManagement.class.isAssignableFrom(paneManagerClass))
		{
			paneManager = (DocumentPaneManagement)Helper.constructClass(paneManagerClass);
			paneManager.initWithPath(paneManagementPath());
		}
		
		return paneManager;
	}
	
	/**
	 * Ignored in states 2, 3 and 4. A null URL or type always counts as changed. Example: an
	 * identical URL, type and flag change nothing, while a new URL in state 5 or 1 resets the
	 * state to 0, so the new source must be downloaded.
	 */
	public void setSourceURL(URL newSourceURL, String newSourceType, boolean newRequiresAuthorisation)
	{
		if (state() == 2 || state() == 3 || state() == 4)
			return;
		
		boolean sourceURLChanged = !(newSourceURL != null && URLUtils.URLIsEqualToURL(newSourceURL, sourceURL()));
		boolean sourceTypeChanged = !(newSourceType != null && newSourceType.equals(sourceType()));
		boolean requiresAuthorisationChanged = newRequiresAuthorisation != requiresAuthorisation();
		
		if (sourceURLChanged || sourceTypeChanged || requiresAuthorisationChanged)
		{
			setSourceURL(newSourceURL);
			setSourceType(newSourceType);
			DocumentTypeDelegate delegate = DocumentTypeManager.sharedManager().delegateForType(sourceType());
			setSourceTypeDelegate(delegate);
			setRequiresAuthorisation(newRequiresAuthorisation);
			
			if (sourceURLChanged && (state() == 5 || state() == 1))
				setState(0);
			
			setDirty(true);
		}
	}
	
	/**
	 * Does nothing without a dirty flag or a file path, and clears the flag first. Null fields are
	 * left out so they read back as null, and credentials are written only together with a source
	 * URL.
	 */
	public void synchronize()
	{
		if (!isDirty() || filePath() == null)
			return;	
		
		setDirty(false);

		Dictionary dict = new Dictionary();
		dict.setObject(uuid(), "KGDocumentUuid");
		dict.setObject(issueDate(), "KGDocumentIssueDate");
		
		if (updatedDate() != null)
			dict.setObject(updatedDate(), "KGDocumentUpdatedDate");
		if (lastDownloadedDate() != null)
			dict.setObject(lastDownloadedDate(), "KGDocumentLastDownloadedDate");
		if (name() != null)
			dict.setObject(name(), "KGDocumentName");
		if (description() != null)
			dict.setObject(description(), "KGDocumentDescription");
		if (author() != null)
			dict.setObject(author(), "KGDocumentAuthor");
		if (categories() != null)
			dict.setObject(categories(), "KGDocumentCategories");
		if (links() != null)
			dict.setObject(links(), "KGDocumentLinks");
		if (coverImageURL() != null)
			dict.setURLString(coverImageURL(), "KGDocumentCoverImageURL");
		dict.setBool(draft, "KGDocumentDraft");
		dict.setFloat(downloadProgress(), "KGDocumentDownloadProgress");
		
		if (sourceURL() != null)
		{
			dict.setURLString(sourceURL(), "KGDocumentSourceURL");
			dict.setObject(sourceType(), "KGDocumentSourceType");
			dict.setBool(requiresAuthorisation, "KGDocumentRequiresAuthorisation");
			
			if (authUserid() != null)
				dict.setObject(authUserid(), "KGDocumentAuthUserid");
			if (authPassword() != null)
				dict.setObject(authPassword(), "KGDocumentAuthPassword");
			if (authHeaders() != null)
				dict.setObject(authHeaders(), "KGDocumentAuthHeaders");
		}

		dict.setBool(isCoverModified(), "KGDocumentCoverModified");
		if (dataSourceHash() != null)
			dict.setObject(dataSourceHash(), "KGDocumentDataSourceHash");
		dict.setBool(downloadFailed(), "KGDocumentDownloadFailed");
		dict.setBool(previousDownloadFailed(), "KGDocumentPreviousDownloadFailed");
		dict.setInteger(state, "KGDocumentState");
		
		dict.writeToFile(filePath());
	}
	
	/**
	 * Returns false whenever authorisation is not required. Otherwise it checks the stored
	 * credentials, then each provider's purchases of this uuid.
	 */
	public boolean isPurchased()
	{
		if (requiresAuthorisation() == true)
		{
			if (hasAuthorisation())
				return true;
			
			ArrayList providers = DocumentManager.sharedManager().authProviders();
			for (int i = 0; i < providers.size(); i++)
			{
				Authorisation auth = (Authorisation)providers.get(i);
				if (auth.hasPurchasedProductIdentifier(uuid()))
					return true;
			}
		}
		
		return false;
	}	

	public void authorise()
	{
		authoriseWithClass(null);
	}
	
	public void authoriseAndDownload()
	{
		authoriseAndDownloadWithClass(null);
	}
	
	public void authoriseWithClass(Class authClass)
	{
		authoriseWithClass(authClass, null);
	}
	
	public void authoriseAndDownloadWithClass(Class authClass)
	{
		// download runs only if authorisation ends with credentials present.
		authoriseWithClass(authClass, new RunnableWith<Boolean>() { public void run(Boolean hasAuthorisation) { if (hasAuthorisation) download(); } });
	}
	
	/**
	 * These setters do not mark the object dirty, so the clear is saved through the explicit
	 * setDirty call.
	 */
	public void unAuthorise()
	{
		setAuthUserid(null);
		setAuthPassword(null);
		setAuthHeaders(null);
		setHasAuthorisation(false);
		setDirty(true);
	}
	
	/**
	 * Needs state 0 or 1, credentials where they are required, and a network; each failure returns
	 * false. The coverImage() call starts a cover fetch if none is cached. downloadFailed is
	 * copied into previousDownloadFailed and then cleared, because downloadURL refuses while it is
	 * set.
	 */
	public boolean download()
	{
		if (state() != 0 && state() != 1)
			return false;
		if (requiresAuthorisation() && hasAuthorisation() == false)
			return false;
		if (!isNetworkReachable())
			return false;
		
		coverImage();
	
		setPreviousDownloadFailed(downloadFailed());
		setDownloadFailed(false);
		setDownloadProgress(0.0f);
		sourceTypeDelegate().documentReset(this);
		sourceResponses().removeAllObjects();
		sessionUrls.clear();
		return downloadURL(sourceURL());
	}

	public boolean downloadURL(URL url)
	{
		return downloadURL(url, null);
	}
	
	/**
	 * Refuses a null URL, a session already marked failed, or a URL already requested this
	 * session. It returns true only when a network download starts; a fresh cached copy is
	 * delivered at once and still returns false.
	 */
	public boolean downloadURL(URL url, Dictionary userInfo)
	{
		if (url == null || downloadFailed())
			return false;
		
		String sessionUrl = url.toString();
		if (sessionUrls.contains(sessionUrl))
		{
			return false;
		}
		else
			sessionUrls.add(sessionUrl);
		
		// Rebinds the issue and cache if the library now holds a different issue for this uuid.
		checkIssueStatus();
	
		if (!issue().isDownloadingURL(url))
		{
			// Set before both paths, so the cache-hit path can reach downloadCompleteNotification,
			// which acts only in states 3 or 4.
			setState(3);
			if (DocumentManager.useCacheAge() && cache().isURLStale(url) == false)
			{
				if (URLUtils.URLIsEqualToURL(url, sourceURL()))
				{
					sourceTypeDelegate().documentDidFinishDownloadingSourceURL(this, url, null, userInfo);	// local cache
					// When the source comes from cache and no assets are in flight, nothing else
					// will call completion, so it is called here.
					if (numberOfDownloadingAssets() == 0)
						downloadCompleteNotification();
				}
				else
				{
					sourceTypeDelegate().documentDidFinishDownloadingAssetURL(this, url, null, userInfo);		// local cache
				}
			}
			else
			{
				URLRequest request = new URLRequest(url);
				// Starts from headers the cache supplies for this URL, then adds credentials.
				request.setAllHTTPHeaderFields(cache().requestHeadersForURL(url));

				if (requiresAuthorisation())
				{
					if (authUserid() != null && authPassword() != null)
					{
						// HTTP Basic credentials: "userid:password" as UTF-8, Base64 without line
						// breaks. Example: userid "a" and password "b" give "a:b", then "YTpi", so
						// the header is "Basic YTpi".
						String authString = String.format("%s:%s", authUserid(), authPassword());
						byte[] authData = StringUtils.stringDataUsingEncoding(authString, "UTF-8");
						String encodedString = Base64.encodeToString(authData, Base64.NO_WRAP);
						String authHeader = String.format("Basic %s", encodedString);
						request.setHTTPHeaderField("Authorization", authHeader);
					}
					
					// Header credentials are applied after the Basic header, and each entry is set
					// by field name.
					if (authHeaders() != null)
					{
						ArrayList keys = authHeaders().allKeys();
						for (int i = 0; i < keys.size(); i++) 
						{
							String field = (String)keys.get(i);
							String value = (String)authHeaders().objectForKey(field);
							request.setHTTPHeaderField(field, value);
						}
					}
				}
				
				DocumentManager.sharedManager().willSendRequest(request);
				
				// userInfo is attached to the download and returned through its callbacks to the
				// type delegate.
				AssetDownload download = issue().addAssetWithRequest(request);
				if (userInfo != null)
					download.setUserInfo(userInfo);
				download.downloadWithDelegate(this);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Dropped once the download has failed. The queue runs one operation at a time and is observed
	 * for "operationCount", so its changes reach checkIfDownloadOperationsQueueIsEmpty.
	 */
	public void queueDownloadOperation(Runnable operation)
	{
		if (downloadFailed())
			return;
	
		if (downloadOperationsQueue == null)
		{
			setDownloadOperationsTaskId(0);
			setDownloadOperationsQueue(new OperationQueue());
			downloadOperationsQueue().setMaxConcurrentOperationCount(1);
			downloadOperationsQueue().addObserver(this, "operationCount", 0, null);
		}	
		
		if (downloadOperationsTaskId() == 0)
			setDownloadOperationsTaskId(1);
								
		downloadOperationsQueue().addOperation(operation);
	}

	/**
	 * Does nothing until dataSource() has stored a hash. A page number of -1 means the URL is not
	 * a page, so no images are removed and nothing is posted.
	 */
	public void sendPageUpdateNotificationForURL(URL url)
	{
		if (dataSourceHash() == null)
			return;
		
		URL dataSourceURL = cache().cacheURLForURL(url);	
		DocumentDataSource ds = dataSource();
		
		int pageNumber = ds.pageNumberForURL(dataSourceURL);
		if (pageNumber != -1)
		{
			imageStore().removeImagesForPageNumber(pageNumber);
			
			Dictionary dict = Dictionary.withObject(dataSourceURL, "url");
			NotificationCenter.postNotification(PageUpdateNotification, this, dict);
		}
	}

	/**
	 * State 6 is set first so resumeDownloads skips this document. The hash is cleared, so the
	 * next dataSource() treats the page list as new and clears render state.
	 */
	public void clearContent()
	{
		setState(6);
		DocumentManager.sharedManager().clearIssue(issue());
		setDataSourceCache(null);
		setDataSourceHash(null);
		// 0 lets the next cover fetch run at once instead of waiting out the 30-second limit.
		setLastCoverImageDownloadAttempt(0.0f);
		setDownloadProgress(0.0f);
		setLastDownloadedDate(null);
	}
	
	public void clearRenderState()
	{	
		imageStore().removeAllImages();
		FileManager.removeItemAtPath(paneManagementPath());
	}

	public String configurationPath()
	{
		return URLUtils.URLByAppendingPathComponent(issue().contentURL(), "Configuration").getPath();
	}
	
	/**
	 * Each category is a dictionary with "scheme" and "term". Returns null, not an empty list,
	 * when none match. Example: {a,x}, {b,y}, {a,z} with scheme "a" gives [x, z].
	 */
	public ArrayList categoriesWithScheme(String scheme)
	{
		ArrayList c = null;
		
		if (categories() == null)
			return null;
        for (int i = 0; i < categories().size(); i++) 
        {
        	Dictionary d = (Dictionary)categories().get(i);
        	if (((String)d.objectForKey("scheme")).equals(scheme))
        	{
        		int size = 8;	// rarely get more than a few
        		if (c == null)
        			c = new ArrayList(size);
        		c.add(d.objectForKey("term"));
        	}
        }
		
		return c;
	}
	
	/**
	 * Returns the term of the first category whose scheme matches.
	 */
	public String categoryWithScheme(String scheme)
	{
		if (categories() == null)
			return null;
        for (int i = 0; i < categories().size(); i++) 
        {
        	Dictionary d = (Dictionary)categories().get(i);
        	if (((String)d.objectForKey("scheme")).equals(scheme))
        		return (String)d.objectForKey("term");
        }
		return null;
	}

	/**
	 * Reuses the library issue named by the uuid or creates one, then builds a new cache of the
	 * manager's configured class at the issue's content path. It also makes sure the
	 * "Configuration" directory exists.
	 */
	void initIssue()
	{
		Library library = Library.sharedLibrary();
		setIssue(library.issueWithName(uuid()));
		if (issue() == null)
		{
			setIssue(library.addIssueWithName(uuid(), issueDate()));
		}
		
		String issuePath = issue().contentURL().getPath();
		setCache((DocumentCache)Helper.constructClass(DocumentManager.cacheClass()));
		cache().initWithPath(issuePath);
		FileManager.createDirectoryAtPath(configurationPath(), true);
	}
	
	/**
	 * Early exits call completion synchronously: false outside states 0 and 1, true when nothing
	 * is needed, false with no providers or network. Otherwise completion runs later from the
	 * provider's callback.
	 */
	void authoriseWithClass(Class authClass, RunnableWith<Boolean> completion)
	{
		ArrayList authProviders = DocumentManager.sharedManager().authProviders();
		
		if (state() != 0 && state() != 1)
		{
			if (completion != null)
				completion.run(false);
			return;
		}
		
		if (requiresAuthorisation() == false || hasAuthorisation() == true)
		{
			if (completion != null)
				completion.run(true);
			return;
		}
				
		if (authProviders.size() == 0 || !isNetworkReachable())
		{
			if (completion != null)
				completion.run(false);
			return;
		}
		
		// The state is restored in the callback, so authorisation returns the document to state 0
		// or 1 as before.
		final int savedState = state();
		
		setState(2);
		
		// default to the first auth; prefer one of the given class, but one that has purchased the product wins
		Authorisation auth = (Authorisation)authProviders.get(0);
		// Example: providers A, B of authClass and C that has purchased the uuid picks C. Without
		// C it picks B, and among several of authClass the last one wins.
		for (int i = 0; i < authProviders.size(); i++) 
		{
			Authorisation thisAuth = (Authorisation)authProviders.get(i);
			if (authClass != null && authClass.isAssignableFrom(thisAuth.getClass()))
				auth = thisAuth;
			if (thisAuth.hasPurchasedProductIdentifier(uuid()))
			{
				auth = thisAuth;
				break;
			}
		}
		
		final RunnableWith<Boolean> finalCompletion = completion;
		setAuthOperationsTaskId(1);
		auth.requestCredentialsForProductIdentifier(uuid(), new AuthCompletionHandler() { 
			public void run(final String identifier, final String userid, final String password, final Dictionary headers, final AuthError error)
			{
				setState(savedState);
			 	  	
				if (error != null)
				{
					AuthHelper.displayAuthError(error);
					
					if (finalCompletion != null)
						finalCompletion.run(false);
				}
				else
				{
					setAuthUserid(userid);
					setAuthPassword(password);
					setAuthHeaders(headers);
					// Credentials count only as a userid and password pair or as headers.
					setHasAuthorisation((userid != null && password != null) || headers != null);
					 	  	
					if (finalCompletion != null)
						finalCompletion.run(hasAuthorisation());
				}
				setAuthOperationsTaskId(0);
			}});
	}
	
	/**
	 * On failure it also shows the no-connection alert, so callers need not report it.
	 */
	boolean isNetworkReachable()
	{
		if (NetworkReachability.isNetworkReachable())
			return true;
		else
		{
			displayErrorWithTitle(StringUtils.getLocalizedString("pugpig_title_download_failed_network", "No internet connection."),                                StringUtils.getLocalizedString("pugpig_error_no_internet_connection", "Please connect to a Wi-Fi or mobile data network."));
			return false;
		}
	}
	
	/**
	 * The manager may veto the alert.
	 */
	void displayErrorWithTitle(String title, String message)
	{		
		if (DocumentManager.sharedManager().shouldDisplayError(null, title, message))
		{
			AlertView alert = new AlertView(title, message, null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"), null);
			alert.show();
		}
	}
	
	public void checkCacheStatus()
	{
		if (cache().isEmpty() && (state() == 5 || state() == 1))
		{
			setState(0);
			setCoverModified(true);
		}
	}
	
	/**
	 * Compares issues by identity, so a replaced issue object triggers initIssue again.
	 */
	void checkIssueStatus()
	{
		Library library = Library.sharedLibrary();
		if (library.issueWithName(uuid()) != issue())
			initIssue();
	}
	
	/**
	 * If both cover flags are false, as after a finished refresh, both become true so refreshCover
	 * runs. If they differ, a fetch is in flight and refreshCover skips it.
	 */
	void downloadCoverImage()
	{
		if (coverShouldRefresh() == isCoverModified())
			setCoverModified(true);
		
		double curTime = new Date().getTime() / 1000.0;
		// Example: last attempt at 1000.0 s and now 1020.0 gives 20, so it is skipped; at 1031.0
		// it proceeds.
		if (curTime - lastCoverImageDownloadAttempt() > 30.0f)	// at most one attempt every 30 seconds
		{
			setLastCoverImageDownloadAttempt(curTime);
			
			refreshCover();
		}
	}
	
	/**
	 * The callback clears coverModified, and with it coverShouldRefresh, whether or not the
	 * download succeeded. Only success fires the "coverImage" change.
	 */
	void refreshCover()
	{
		if (coverShouldRefresh())
		{
			checkCacheStatus();
			setCoverShouldRefresh(false);
			
			if (coverImageURL() != null)
			{
				DocumentManager.sharedManager().startNetworkActivity();
				cache().downloadURL(coverImageURL(), new RunnableWith<Boolean>() { public void run(Boolean succeeded)
					{
						DocumentManager.sharedManager().endNetworkActivity();
						
						setCoverModified(false);
						
						if (succeeded)
						{
							willChangeValueForKey("coverImage");
							didChangeValueForKey("coverImage");
							DocumentManager.sharedManager().documents();
						}
					}});
			}		
		}
	}
	
	/**
	 * State 3 with nothing in flight is finished as a failure. Otherwise the document reattaches
	 * as delegate to each in-flight asset; with none, the state stays unchanged.
	 */
	void resumeDownloads()
	{
		if (state() == 6)
			return;
		
		if (state() == 3 && numberOfDownloadingAssets() == 0)
		{
			setDownloadFailed(true);
			downloadCompleteNotification();
		}
		else
		{
			ArrayList assets = issue().downloadingAssets();
			for (int i = 0; i < assets.size(); i++) 
			{
				AssetDownload asset = (AssetDownload)assets.get(i);
				setState(3);
				asset.downloadWithDelegate(this);
			}
		}
	}
	
	/**
	 * Acts only in states 3 or 4. With queued operations left it parks in state 4, and
	 * checkIfDownloadOperationsQueueIsEmpty calls back once the queue drains.
	 */
	void downloadCompleteNotification()
	{
		if (state() != 3 && state() != 4)
			return;
		
		if (downloadOperationsQueue() != null && downloadOperationsQueue().operationCount() != 0)
		{
			setState(4);
			return;
		}
			
		if (downloadFailed() == false)
		{
			if (DocumentManager.sharedManager().currentlyReadingDocument() != this)
			{
				// Dropping the cached data source makes the next dataSource() rebuild and rehash
				// it.
				setDataSourceCache(null);
			}
		}
		sourceResponses().removeAllObjects();
		sessionUrls.clear();
		
		DocumentDataSource newDataSource = sourceTypeDelegate().dataSourceForDocument(this);
		// Success needs no failure flag and a data source with at least one page; otherwise the
		// state returns to 0 and an alert is shown.
		if (downloadFailed() || newDataSource == null || newDataSource.numberOfPages() == 0)
		{
			setDownloadFailed(true);
			setState(0);
			setLastDownloadedDate(null);
			displayErrorWithTitle(StringUtils.getLocalizedString("pugpig_title_download_failed", "Download failed"), StringUtils.getLocalizedString("pugpig_error_download_error", "There was an error while downloading."));
		}
		else
		{
			setState(5);
			setLastDownloadedDate(new Date());
		}
	}
	
	/**
	 * Runs on the main thread after queue count changes; it finishes a parked state 4 download and
	 * resets the task id.
	 */
	void checkIfDownloadOperationsQueueIsEmpty()
	{
		if (downloadOperationsQueue() == null || downloadOperationsQueue().operationCount() == 0)
		{
			if (state() == 4)
				downloadCompleteNotification();
			if (downloadOperationsTaskId() != 0)
				setDownloadOperationsTaskId(0);
		}
	}
	
	/**
	 * Also removed by clearRenderState.
	 */
	String paneManagementPath()
	{
		return URLUtils.URLByAppendingPathComponent(issue().contentURL(), "PaneManagement").getPath();
	}
	
	/**
	 * Reads pages 0 to n-1, appends each page URL as UTF-8, and takes an MD5 of the whole. Writing
	 * to a ByteArrayOutputStream does not throw in practice, so the catch is empty.
	 */
	static byte[] hashFromDataSource(DocumentDataSource dataSource)
	{
		int pages = dataSource.numberOfPages();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (int i = 0; i < pages; i++)
		{
			URL pageURL = dataSource.urlForPageNumber(i);
			byte[] urlData = StringUtils.stringDataUsingEncoding(pageURL.toString(), "UTF-8");
			try { outputStream.write(urlData); } catch (IOException e) {};
		}
		byte[] dataArray = outputStream.toByteArray();
		return DataUtils.MD5Digest(dataArray);
	}
	
	static String uniqueNameFromString(String uuid)
	{
		byte[] data = StringUtils.stringDataUsingEncoding(uuid, "UTF-8");
		return DataUtils.MD5DigestString(data);
	}
	
	/**
	 * Run by the posted save task.
	 */
	void release()
	{
		synchronize();
	}
	

	// ********************************************************************** //
	// ********************************************************************** //
	// *************************** OBSERVATION ****************************** //
	// ********************************************************************** //
	// ********************************************************************** //
	private ObservationManager om = new ObservationManager(this);
	
	/**
	 * Observers of "state" and "coverImage" are notified by hand, in setState and refreshCover.
	 */
	public static boolean automaticallyNotifiesObserversForKey(String key)
	{
		if (key.equals("state") || key.equals("coverImage"))
			return false;
		return true;
	}
	
	public void addObserver(Object observer, String keyPath, int options, Object context)
	{
		
		om.addObserver(observer, keyPath, options, context);
	}
	
	public void removeObserver(Object observer, String keyPath)
	{
		om.removeObserver(observer, keyPath);
	}
	
	public void willChangeValueForKey(String key)
	{
		om.willChangeValueForKey(key);
	}
	
	public void didChangeValueForKey(String key)
	{
		om.didChangeValueForKey(key);
	}

	/**
	 * Any observed change schedules the queue check on the main thread by method name, so renaming
	 * checkIfDownloadOperationsQueueIsEmpty breaks this call.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
	{
		Dispatch.performSelectorOnMainThread(this, "checkIfDownloadOperationsQueueIsEmpty", null);
	}
	
	
	
	//  ********************************************************************************* //
	// 	******************************* AssetURLConnectionDelegate ********************** //
	//  ********************************************************************************* //
	public void connectionDidReceiveResponse(AssetURLConnection connection, URLResponse response)
	{
		// Stored under the original request URL string and read back in
		// connectionDidFinishDownloading.
		if (URLResponse.class.isAssignableFrom(response.getClass()))
    		sourceResponses().setObject(response, connection.originalRequest().URL().toString());
	}
	
	public void connectionDidWriteData(AssetURLConnection connection, long bytesWritten, long totalBytesWritten, long totalBytesExpectedToWrite)
	{
      	if (totalBytesExpectedToWrite > 0)
        {
          	AssetDownload newsstandAssetDownload = connection.newsstandAssetDownload();
          	URL URL = newsstandAssetDownload.URLRequest().URL();
          	Dictionary userInfo = newsstandAssetDownload.userInfo();
          	    	
			// Example: 512 of 2048 bytes gives 0.25. Unknown totals (0 or less) report nothing.
			float progress = (float)totalBytesWritten / totalBytesExpectedToWrite;
			sourceTypeDelegate().documentDidReceivePartOfURL(this, URL, userInfo, progress);
		}		
	}
	
	public void connectionDidResumeDownloading(AssetURLConnection connection, long totalBytesWritten, long expectedTotalBytes)
	{
	}
	
	public void connectionDidFailWithError(AssetURLConnection connection, Exception error)
	{
      	AssetDownload asset = connection.newsstandAssetDownload();
      	URL assetURL = asset.URLRequest().URL();
      	
      	Helper.Log("Asset %s: %s", assetURL.toString(), error);
      	
		// If the manager does not handle the error, downloadFailed is set, which then blocks
		// further downloadURL calls and queued operations.
		boolean errorHandled = DocumentManager.sharedManager().connectionDidFailWithError(connection, error);
      
	  	if (!errorHandled)
    		setDownloadFailed(true);
	
		// forget the URL so it can be requested again in this session
		String sessionUrl = connection.originalRequest().URL().toString();
		sourceResponses().removeObjectForKey(sessionUrl);
		sessionUrls.remove(sessionUrl);
	}
	
	public void connectionDidFinishDownloading(AssetURLConnection connection, URL destinationURL)
	{
      	boolean success = true;
  		Exception downloadError = null;

    	String sourceKey = connection.originalRequest().URL().toString();
    	URLResponse sourceResponse = null;
    	if (!sourceKey.startsWith("file://"))
    		sourceResponse = (URLResponse)sourceResponses().objectForKey(sourceKey);
       	int statusCode = (sourceResponse != null ? sourceResponse.statusCode() : 200);
       	Dictionary headerFields = (sourceResponse != null ? sourceResponse.allHeaderFields() : null);
       	String destinationPath = destinationURL.getPath();
      
      	AssetDownload asset = connection.newsstandAssetDownload();
      	URL assetURL = asset.URLRequest().URL();
      	Dictionary userInfo = asset.userInfo();
      
      	// success if within the 200 range or 304 Not Modified
      	if ((statusCode / 100 != 2) && statusCode != 304)
      	{
      		success = false;
      		downloadError = new DomainError("HTTP", statusCode);;
      	}
      	else
      	{
			// A 304 or an empty file keeps the cached data and only refreshes its date and
			// headers.
			boolean dataPresent = (statusCode != 304 && FileManager.fileSize(destinationPath) > 0);

			if (dataPresent)
			{
				success = cache().setDataFromFile(destinationPath, assetURL);
				if (success)
		    		cache().setHeaderFields(headerFields, assetURL);
 			}
			else
			{
				cache().setLastModifiedDate(new Date(), assetURL);
				cache().setHeaderFields(headerFields, assetURL);
			}
      
			FileManager.removeItemAtURL(destinationURL);

			// After a good store, the type delegate still decides success, for the source URL or
			// for an asset.
			if (success)
			{
				if (URLUtils.URLIsEqualToURL(assetURL, sourceURL()))
					success = sourceTypeDelegate().documentDidFinishDownloadingSourceURL(this, assetURL, sourceResponse, userInfo);
				else
					success = sourceTypeDelegate().documentDidFinishDownloadingAssetURL(this, assetURL, sourceResponse, userInfo);
			}
      	}
	  
		// The response entry is removed whatever the outcome.
		sourceResponses().removeObjectForKey(sourceKey);
		
		// Failures reuse the error path; when the delegate rejected the data, downloadError is
		// null.
		if (!success)
			connectionDidFailWithError(connection, downloadError);
	}
	
	
}
