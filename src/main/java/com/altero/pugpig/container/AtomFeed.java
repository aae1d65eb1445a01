package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.XMLDOMParser;

import org.w3c.dom.Node;

import java.net.URL;

/**
 * An Atom feed (atom:feed/atom:entry) with queries on its entries. URLs in the feed resolve
 * against its base URL.
 */
public class AtomFeed extends XMLDOMParser {

    private Node[] entries;

    @Override
    public Object initWithData(byte[] data) {
        super.initWithData(data);
        // Only entries directly under an atom:feed root count.
        entries = nodesFromQuery("/atom:feed/atom:entry");
        // No entries gives an empty array, so numberOfEntries and entryAtIndex need no null check.
        if (entries == null) {
            entries = new Node[0];
        }
        return this;
    }

    /** Reads the feed at the URL, which also becomes its base URL; no URL gives no entries. */
    public Object initWithContentsOfURL(URL url) {
        initWithData(DataUtils.dataWithContentsOfURL(url));
        // The base URL is set after parsing and before any URL query runs.
        setBaseURL(url);
        return this;
    }

    public URL baseURL() {
        return baseURL;
    }

    public int numberOfEntries() {
        return entries.length;
    }

    public AtomEntry entryAtIndex(int index) {
        // Builds a new wrapper on every call. An index out of range throws.
        return new AtomEntry(this, entries[index]);
    }
}
