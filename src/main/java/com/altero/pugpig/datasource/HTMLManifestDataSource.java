package com.altero.pugpig.datasource;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * The pages of an HTML cache manifest document: every URL the manifest caches, in its order. A
 * manifest says nothing else about its pages, so the page details are null.
 */
public class HTMLManifestDataSource implements DocumentExtendedDataSource {

    // SingleFileDocumentType sets this field by reflection; keep its name and type.
    private ArrayList<URL> urls = new ArrayList<URL>();

    public Object initWithManifest(HTMLManifest manifest) {
        ArrayList<URL> cacheURLs = manifest != null ? manifest.cacheURLs() : null;
        urls = cacheURLs != null ? cacheURLs : new ArrayList<URL>();
        return this;
    }

    public int numberOfPages() {
        return urls.size();
    }

    public URL urlForPageNumber(int pageNumber) {
        return pageNumber >= 0 && pageNumber < urls.size() ? urls.get(pageNumber) : null;
    }

    public int pageNumberForURL(URL url) {
        for (int i = 0; i < urls.size(); i++) {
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
