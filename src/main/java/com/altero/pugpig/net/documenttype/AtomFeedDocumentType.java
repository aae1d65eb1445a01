/*
 * Handles documents whose source is an Atom feed and registers itself for "application/atom+xml".
 * When the feed finishes downloading, every entry is walked. Entries with zip enclosure links have
 * their enclosures collected, then downloaded after the loop, each tagged with its share of the
 * total declared length. Other entries download their cache manifest and alternate page unless the
 * cached copy is already as new as the entry. As enclosures arrive, their shares are summed into
 * the document's download progress, and the completed part is kept in a "KGDownloadProgress" file
 * under the configuration path. Each finished enclosure is unzipped on the document's download
 * queue.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomEntry;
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

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

import org.w3c.dom.Node;

public class AtomFeedDocumentType extends HTMLManifestDocumentType {
	
	/**
	 * Runs when the class is initialised. Calling the empty register() is enough to trigger it.
	 */
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(AtomFeedDocumentType.class,"application/atom+xml");
	public static void register() { }
	
	/**
	 * Maps the path of each enclosure still in progress to the share of the total it has received
	 * so far. It is set to null once document progress reaches 1 and rebuilt on the next progress
	 * report.
	 */
	protected Dictionary enclosureURLs;
    /**
     * Sum of the fractionalSize shares of enclosures that have fully finished. In-progress shares
     * are added on top of it when computing progress.
     */
    protected float totalEnclosureSizeDownloaded;
    protected boolean unzipError;

	@Override
	protected Object init() {
		return super.init();
	}
  
    private void setEnclosureURLs(Dictionary value) {
        this.enclosureURLs = value;
    }
    
    private Dictionary enclosureURLs() {
    	return this.enclosureURLs;
    }
       
    private void setTotalEnclosureSizeDownloaded(float value) {
        totalEnclosureSizeDownloaded = value;
    }
    
    private float totalEnclosureSizeDownloaded() {
        return totalEnclosureSizeDownloaded;
    }
    
    private void setUnzipError(boolean value) {
        unzipError = value;
    }
    
    private boolean unzipError() {
        return unzipError;
    }
    
    
    /**
     * With no updated date, the download always happens. Otherwise it is skipped only if the last
     * download did not fail and the cached date is not before updatedDate. For example, a cache
     * dated 10:00 against an entry updated at 09:00 is skipped and returns false. The date travels
     * as "ModifiedDate" so the asset handler can stamp the cache with it.
     */
    private boolean downloadURL(URL url, Document document, Date updatedDate) {
        
        boolean ret = false;
        
        if(updatedDate == null) {
            ret = document.downloadURL(url);
        } else {
            boolean needsDownload = true;
            if(url != null) {
                if (document.previousDownloadFailed() == false) {
                    Date cachedDate = document.cache().lastModifiedDateForURL(url);
                    if (cachedDate != null && !(cachedDate.compareTo(updatedDate) == -1) ) {
                        needsDownload = false;
                    }
                }
            }
            
            if(needsDownload) {
            
                Dictionary userInfo = Dictionary.withObject(updatedDate, "ModifiedDate");
                ret = document.downloadURL(url,userInfo);
                
            }
        }
            
        
        return ret;
    }

    private void persistTotalDownloadedForDocument(Document document) {
        String path = StringUtils.stringByAppendingPathComponent(document.configurationPath(), "KGDownloadProgress");
        byte[] data = DataUtils.dataWithFloat(totalEnclosureSizeDownloaded);
        DataUtils.writeToFile(data, path);
    }
    
    private void retrieveTotalDownloadedForDocument(Document document) {
        String path = StringUtils.stringByAppendingPathComponent(document.configurationPath(), "KGDownloadProgress");
        byte[] data = DataUtils.dataWithContentsOfFile(path);
        totalEnclosureSizeDownloaded = DataUtils.floatFromData(data);
    }
    
    private static boolean addContentEnclosuresForEntry(AtomEntry entry, Document document, Date updatedDate, Dictionary enclosureURLs, LinkedHashSet<String> enclosureURLOrder) {
        boolean ret = false;
        
        String query = String.format("atom:link[@rel='enclosure' and @type='application/zip']");
        AtomFeed feed = entry.feed();
        
        Node[] nodes = feed.nodesFromQuery(query, entry.node());
        if (nodes == null || nodes.length == 0) {
            return ret;
        }
        
        for (Node node : nodes) {
            URL enclosureURL = feed.urlFromQuery("@href", node );
            if ( enclosureURL != null) {
                
                boolean needsDownload = true;
                if(document.previousDownloadFailed() == false) {
                    Date cachedDate = document.cache().lastModifiedDateForURL(enclosureURL);
                    if ( updatedDate != null && cachedDate != null && !(cachedDate.compareTo(updatedDate) == -1) ) {
                        needsDownload = false;
                    } 
                }

                if(needsDownload) {
                    ret = true;

                    int length = StringUtils.stringIntegerValue(feed.stringFromQuery("@length", node));
                    String key = enclosureURL.toString();
                    enclosureURLs.setObject(length,key);
                    enclosureURLOrder.add(key);
                } else {
                    ret = true;
                }
            } else {
                Helper.Log("Enclosure URL not found for entry in %s",feed.baseURL().toString());
            }
        }
        
        return ret;
        
    }

    
    /**
     * An enclosure is recognised by a MIME type starting with application/zip, or by a path
     * extension of "zip" in any letter case. This lets cached files with no response still match.
     */
    private static boolean isEnclosureURL(URL url, URLResponse response) {
        String pathExtension = URLUtils.URLPathExtension(url);
        if (pathExtension != null) {
            pathExtension = pathExtension.toLowerCase(); 
        }
        String mimeType;
        if (response != null) {
            mimeType = response.MIMEType();
        } else {
            mimeType = null; 
        }
        return (mimeType != null && mimeType.startsWith("application/zip")) || (pathExtension != null && pathExtension.equals("zip"));
    }


    public void documentReset(Document document){	
        super.documentReset(document);
        setUnzipError(false);
    }
    
    public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userInfo) {
        
        // Progress starts from zero for each new feed download. The persist call below then
        // overwrites any total saved by an earlier run.
        setTotalEnclosureSizeDownloaded(0);
            
            setEnclosureURLs(new Dictionary());
            
            byte[] data = document.cache().dataForURL(url);
            AtomFeed feed = (AtomFeed)(new AtomFeed().initWithData(data));
            feed.setBaseURL(url);

            //Enclosures are collected for all entries first and downloaded afterwards
            Dictionary enclosures = new Dictionary();
            LinkedHashSet<String> enclosuresOrder = new LinkedHashSet<String>();

            for(int i = 0; i < feed.numberOfEntries(); i++) {

                AtomEntry entry = feed.entryAtIndex(i);
                
                Date updatedDate = entry.updatedDate();
                
                boolean hadEnclosures = addContentEnclosuresForEntry(entry,document,updatedDate,enclosures,enclosuresOrder);

                //Entries without enclosures download their manifest and page directly
                if (!hadEnclosures) {

                    URL manifestURL = entry.relatedLinkOfType("text/cache-manifest");
                    if (manifestURL != null) {
                        if(downloadURL(manifestURL,document,updatedDate)) {
                            setManifestCount(manifestCount() + 1);
                        }
                    }
                    
                    URL entryURL = entry.alternateLink(); 
                    // A missing alternate link marks the whole document as failed, but the loop
                    // still goes on to the remaining entries.
                    if (entryURL == null) {
                        Helper.Log("Source URL not found for entry in %s",url == null ? "(null)" : url.toString() );
                        document.setDownloadFailed(true);
                    }

                    if(downloadURL(entryURL,document,updatedDate)) {
                    
                        setPageCount(pageCount() + 1);
                    }
                    
                }
            
            }
            
            // Example share: enclosures of length 300 and 100 give a totalSize of 400, so they are
            // tagged 0.75 and 0.25. If the total is zero, no fractionalSize is set.
            if (enclosures.count() != 0) {
                
                float totalSize = 0;
                
                for (String enclosureURLString : enclosuresOrder) {
                    Number length = (Number)enclosures.objectForKey(enclosureURLString);
                    if (length != null) {                    
                        totalSize += length.intValue();
                    }
                }

                for (String enclosureURLString : enclosuresOrder) {

                    URL enclosureURL = URLUtils.URLWithString(enclosureURLString);
                    
                    Number length = (Number)enclosures.objectForKey(enclosureURLString);
                    int intsize = 0;
                    if (length != null) {                    
                        intsize = length.intValue();
                    }
                    
                    Dictionary enclosureInfo = new Dictionary();
                    if (totalSize > 0) {
                        float fractionalSize = intsize / totalSize;
                        enclosureInfo.setFloat(fractionalSize, "fractionalSize");
                    }
                    document.downloadURL(enclosureURL,enclosureInfo);
                    
                    
                }
                
                persistTotalDownloadedForDocument(document);
            }   

        return true;
    }
            
    public boolean documentDidFinishDownloadingAssetURL(final Document document, final URL url, URLResponse response, Dictionary userInfo) {
        boolean ret = true;

        // The enclosure's share is first reported at full progress. It is then moved into the
        // completed total and its in-progress entry removed, so it is not counted twice.
        if(isEnclosureURL(url, response)) {
            if(userInfo != null) {
                documentDidReceivePartOfURL(document, url, userInfo, 1.0f);
                totalEnclosureSizeDownloaded += userInfo.floatForKey("fractionalSize");
                persistTotalDownloadedForDocument(document); 
                enclosureURLs().removeObjectForKey(url.getPath());
                
                if(document.downloadProgress() >= 1) {
                    setEnclosureURLs(null);
                }

            }
            
            // A successful unzip below replaces the cached zip with empty data, so only files that
            // still have content are unzipped. On failure, the error flag is set and the cached
            // file is removed.
            if (FileManager.fileSize(document.cache().filePathForURL(url)) > 0) {
                Runnable op = new Runnable() { public void run() {
                    if( document.cache().unzipURL(url, document)) {
                    //Now clean up the sources so they'll not take up space
                    document.cache().setData(new byte[0], url);
                    
                    } else {
                        setUnzipError(true);
                        document.cache().removeURL(url);
                    }
                    
                }};
                document.queueDownloadOperation(op);
            }
        
        } else {
            ret = super.documentDidFinishDownloadingAssetURL(document, url, response, userInfo);
            if (ret == true && userInfo != null){
                // Stamping the date sent by downloadURL is what lets later feed downloads skip
                // this URL while it is unchanged.
                Date updatedDate = (Date)userInfo.objectForKey("ModifiedDate");
                document.cache().setLastModifiedDate(updatedDate, url);
            }
        }
        
    	return ret;
    }
            
    public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userInfo, float downloadProgress) {
    	// Only enclosure downloads that carry userInfo count towards progress. Other URLs are
    	// ignored here.
    	if (userInfo != null && isEnclosureURL(url, (URLResponse)document.sourceResponses().objectForKey(url.toString()))) {
            
            // After a reset to null, or in a new instance, the completed total is reloaded from
            // the persisted file before in-progress shares are added to it.
            if(enclosureURLs() == null) {
                setEnclosureURLs(new Dictionary());
                retrieveTotalDownloadedForDocument(document);
            }
            
            float fractionalSize = userInfo.floatForKey("fractionalSize");
            enclosureURLs.setFloat(fractionalSize * downloadProgress,url.getPath());
            
            float totalDownloaded = totalEnclosureSizeDownloaded;
            ArrayList<String> urls = enclosureURLs.allKeys();
            
            for (int i = 0; i < urls.size(); i++) {
                Number progress = (Number)enclosureURLs.objectForKey(urls.get(i));
                totalDownloaded += progress.floatValue();
            }
            
            // Progress only moves forward. Example: a completed total of 0.25 plus a 0.75 share at
            // half progress gives 0.625, which is applied only if it exceeds the current value.
            if (totalDownloaded > document.downloadProgress()) {
                document.setDownloadProgress(totalDownloaded);
            }
            
        }
    }    


    @Override
    public DocumentDataSource dataSourceForDocument(Document document) {
            // The feed is read from its cached copy rather than from the network.
            URL url = document.cache().cacheURLForURL(document.sourceURL());
            AtomFeed feed = (AtomFeed)(new AtomFeed().initWithContentsOfURL(url));
            return (DocumentDataSource)(new AtomFeedDataSource().initWithFeed(feed));
    }

}
