package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * A document whose source is an OPF package file (.opf) with its pages beside it: the pages of
 * an EPUB without the zip, so nothing is unpacked and no assets are fetched.
 */
public class OPFPackageDocumentType implements DocumentTypeDelegate {

    private static boolean registered = DocumentTypeManager.sharedManager().registerClass(OPFPackageDocumentType.class, "application/oebps-package+xml");
    public static void register() { }

    protected Object init() {
        return this;
    }

    public void documentReset(Document document) {
    }

    public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userInfo) {
        document.setDownloadProgress(1.0f);
        return true;
    }

    public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userInfo) {
        // No assets are queued, as for EPUB, so any other URL is a failure.
        return false;
    }

    public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userInfo, float downloadProgress) {
        document.setDownloadProgress(downloadProgress);
    }

    public DocumentDataSource dataSourceForDocument(Document document) {
        URL url = document.cache().cacheURLForURL(document.sourceURL());
        OPFPackage opfPackage = (OPFPackage)(new OPFPackage().initWithContentsOfURL(url));
        return (DocumentDataSource)(new EPUBDataSource().initWithPackage(opfPackage));
    }
}
