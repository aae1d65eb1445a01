/*
 * Holds the page-number logic shared by data sources built on a plain URL list. Subclasses provide
 * only the list, and the count, lookup by number and lookup by URL each call pageURLs afresh, so
 * any change to a subclass's list shows at once.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * The pages of a document that lists only their URLs (an HTML cache manifest, an EPUB spine): the
 * page numbers follow the list and the page details are null.
 */
public abstract class PageListDataSource implements DocumentExtendedDataSource {

    /** The pages' URLs, in page order. */
    abstract ArrayList<URL> pageURLs();

    public int numberOfPages() {
        return pageURLs().size();
    }

    public URL urlForPageNumber(int pageNumber) {
        ArrayList<URL> urls = pageURLs();
        // Out-of-range numbers give null rather than throwing; with three pages, both 3 and -1
        // give null.
        return pageNumber >= 0 && pageNumber < urls.size() ? urls.get(pageNumber) : null;
    }

    public int pageNumberForURL(URL url) {
        ArrayList<URL> urls = pageURLs();
        for (int i = 0; i < urls.size(); i++) {
            // URLs are compared through URLUtils rather than equals, and the first match wins, so
            // a URL listed twice maps to its lower page number.
            if (URLUtils.URLIsEqualToURL(urls.get(i), url)) {
                return i;
            }
        }
        return -1;
    }

    public String titleForPageNumber(int pageNumber) {
        return null;
    }

    public String summaryForPageNumber(int pageNumber) {
        return null;
    }

    public String authorForPageNumber(int pageNumber) {
        return null;
    }

    public Date dateForPageNumber(int pageNumber) {
        return null;
    }

    public String sectionForPageNumber(int pageNumber) {
        return null;
    }

    public URL externalURLForPageNumber(int pageNumber) {
        return null;
    }

    public String uniqueIdForPageNumber(int pageNumber) {
        return null;
    }

    public String pageTypeForPageNumber(int pageNumber) {
        return null;
    }

    public Dictionary propertiesForPageNumber(int pageNumber) {
        return null;
    }

    public ArrayList<String> propertiesForPageNumber(int pageNumber, String scheme) {
        return null;
    }
}
