package com.altero.pugpig.datasource;

import com.altero.pugpig.container.HTMLManifest;

import java.net.URL;
import java.util.ArrayList;

/**
 * The pages of an HTML cache manifest document: every URL the manifest caches, in its order. A
 * manifest says nothing else about its pages, so the page details are null.
 */
public class HTMLManifestDataSource extends PageListDataSource {

    // SingleFileDocumentType sets this field by reflection; keep its name and type.
    private ArrayList<URL> urls = new ArrayList<URL>();

    public Object initWithManifest(HTMLManifest manifest) {
        ArrayList<URL> cacheURLs = manifest != null ? manifest.cacheURLs() : null;
        // A missing or malformed manifest gives no pages rather than a null list.
        urls = cacheURLs != null ? cacheURLs : new ArrayList<URL>();
        return this;
    }

    ArrayList<URL> pageURLs() {
        return urls;
    }
}
