/*
 * Handles documents whose source is a single EPUB file and registers itself for
 * "application/epub+zip". Finishing the source download sets progress to 1 and queues an unzip on
 * the document's download queue. The data source is then built from the unzipped cache directory,
 * by reading the container's root OPF package.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.EPUBContainer;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class EPUBDocumentType implements DocumentTypeDelegate {
    
    private static boolean registered = DocumentTypeManager.sharedManager().registerClass(EPUBDocumentType.class,"application/epub+zip");
    public static void register() { }

    protected Object init() {
        return this;
    }
    
    public void documentReset(Document document) {
    }
    
    public boolean documentDidFinishDownloadingSourceURL(final Document document, final URL url, URLResponse response, Dictionary userInfo) {
            
        document.setDownloadProgress(1.0f);

        // The unzip is skipped only for a 304 response whose cached file is already empty, because
        // a successful unzip empties the zip.
        if(response == null || response.statusCode() != 304 || FileManager.fileSize(document.cache().filePathForURL(url)) > 0) {
            Runnable op = new Runnable() { public void run() {
                document.cache().unzipURL(url, document);
                document.cache().setData(new byte[0], url);

            }};
            document.queueDownloadOperation(op);
        }

        return true;
    }		
            
    public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userInfo) {
        return false;
    }		
            
    /**
     * Partial progress is passed straight through, since the EPUB file is the only download.
     */
    public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userInfo, float downloadProgress) {
        document.setDownloadProgress(downloadProgress);
    }		
            
    public DocumentDataSource dataSourceForDocument(Document document) {
        // The unzipped content is looked up in the cache directory that holds the source URL, not
        // at the file itself.
        URL url = document.cache().cacheURLForURL(URLUtils.URLByDeletingLastPathComponent(document.sourceURL()));
        EPUBContainer container = (EPUBContainer)(new EPUBContainer().initWithURL(url));

        DocumentDataSource documentDataSource = null;

        // Without a root URL in the container, null is returned instead of a data source.
        if(container.rootURL() != null) {
                OPFPackage opfPackage = (OPFPackage)(new OPFPackage().initWithContentsOfURL(container.rootURL()));
                documentDataSource = (DocumentDataSource)(new EPUBDataSource().initWithPackage(opfPackage));
        }
        
        return documentDataSource;
    }

}
