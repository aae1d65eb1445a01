/*
 * Turns an OPF package source into a downloading document: when the .opf arrives, its manifest
 * items are queued for download, and progress is the share of queued items no longer downloading.
 * The class registers for its MIME type from its static initialiser, which a call to the empty
 * register() is enough to run. assetCount is the per-download state shared between the source and
 * asset callbacks. The finished, cached package is read as an EPUB data source.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.XMLDOMParser;

import org.w3c.dom.Node;

import java.net.URL;

/**
 * A document whose source is an OPF package file (.opf) with its pages beside it: the pages of
 * an EPUB without the zip, so nothing is unpacked; each item of the package's manifest (pages,
 * styles, images) is fetched beside it.
 */
public class OPFPackageDocumentType implements DocumentTypeDelegate {

    private static boolean registered = DocumentTypeManager.sharedManager().registerClass(OPFPackageDocumentType.class, "application/oebps-package+xml");
    public static void register() { }

    private int assetCount;

    protected Object init() {
        return this;
    }

    public void documentReset(Document document) {
    }

    public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userInfo) {
        XMLDOMParser opf = (XMLDOMParser)(new XMLDOMParser().initWithData(document.cache().dataForURL(url)));
        opf.setBaseURL(url);
        Node[] items = opf.nodesFromQuery("/*[local-name()='package']/*[local-name()='manifest']/*[local-name()='item']");
        assetCount = 0;
        for (int i = 0; items != null && i < items.length; i++) {
            URL item = opf.urlFromQuery("@href", items[i]);
            // Only items that resolve to a URL and that downloadURL accepts are counted; with
            // none, progress is set to complete at once.
            if (item != null && document.downloadURL(item)) {
                assetCount++;
            }
        }
        document.setDownloadProgress(assetCount == 0 ? 1.0f : 0.0f);
        return true;
    }

    public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userInfo) {
        // With 4 items queued and 1 still downloading, progress is 1 - 1/4 = 0.75; max keeps a
        // zero count from dividing by zero.
        document.setDownloadProgress(1.0f - (float)document.numberOfDownloadingAssets() / Math.max(assetCount, 1));
        return true;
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
