package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * Handles the download and reading of one kind of document source (one MIME type): what to fetch
 * after the source arrives, how to count progress, and the data source of the pages. One instance
 * serves one document, since it keeps the state of its download.
 */
public interface DocumentTypeDelegate {

    /** Called before a download starts again; clears the state of the last one. */
    void documentReset(Document document);

    /** The source arrived (response is null when it came from the local cache); false marks the download failed. */
    boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userInfo);

    /** An asset queued by this delegate arrived; false marks the download failed. */
    boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userInfo);

    /** Part of a URL arrived; fraction is the part received of that URL, from 0 to 1. */
    void documentDidReceivePartOfURL(Document document, URL url, Dictionary userInfo, float fraction);

    /** The pages of the downloaded document, or null when they cannot be read. */
    DocumentDataSource dataSourceForDocument(Document document);
}
