package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * The pages of an Atom content feed: one page for each entry, at the entry's alternate link.
 * Page details come from the entry: title, summary, authors, updated date, id, the share link
 * (rel="bookmark") and its categories, whose terms are the page properties by scheme; the section
 * and page type are the first terms of the section and pagetype schemes.
 */
public class AtomFeedDataSource implements DocumentExtendedDataSource {

    /**
     * These are the category schemes whose first term gives the section and the page type.
     */
    static final String SectionScheme = "http://schema.pugpig.com/section";
    static final String PageTypeScheme = "http://schema.pugpig.com/pagetype";

    private AtomFeed feed;
    private ArrayList<URL> urls;

    public Object initWithFeed(AtomFeed feed) {
        this.feed = feed;
        // Page numbers are entry indexes. Each entry's alternate link is read once, here.
        urls = new ArrayList<URL>();
        for (int i = 0; i < feed.numberOfEntries(); i++) {
            // An entry with no alternate link still takes a page, with a null URL.
            urls.add(feed.entryAtIndex(i).alternateLink());
        }
        return this;
    }

    /** The entry of the page, or null if there is no such page. */
    public AtomEntry entryForPageNumber(int pageNumber) {
        // Page numbers out of range give null instead of throwing.
        return pageNumber >= 0 && pageNumber < urls.size() ? feed.entryAtIndex(pageNumber) : null;
    }

    public int numberOfPages() {
        return urls.size();
    }

    public URL urlForPageNumber(int pageNumber) {
        return pageNumber >= 0 && pageNumber < urls.size() ? urls.get(pageNumber) : null;
    }

    public int pageNumberForURL(URL url) {
        for (int i = 0; i < urls.size(); i++) {
            // A null URL matches no page.
            if (url != null && URLUtils.URLIsEqualToURL(urls.get(i), url)) {
                return i;
            }
        }
        return -1;
    }

    private String stringForPageNumber(int pageNumber, String query) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        return entry != null ? feed.stringFromQuery(query, entry.node()) : null;
    }

    private String firstPropertyForPageNumber(int pageNumber, String scheme) {
        ArrayList<String> terms = propertiesForPageNumber(pageNumber, scheme);
        // A term list is created only when a term is added, so a non-null list always has a first
        // element.
        return terms != null ? terms.get(0) : null;
    }

    public String titleForPageNumber(int pageNumber) {
        return stringForPageNumber(pageNumber, "atom:title");
    }

    public String summaryForPageNumber(int pageNumber) {
        return stringForPageNumber(pageNumber, "atom:summary");
    }

    public String authorForPageNumber(int pageNumber) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        return entry != null ? entry.author() : null;
    }

    public Date dateForPageNumber(int pageNumber) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        return entry != null ? entry.updatedDate() : null;
    }

    public String sectionForPageNumber(int pageNumber) {
        return firstPropertyForPageNumber(pageNumber, SectionScheme);
    }

    public URL externalURLForPageNumber(int pageNumber) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        return entry != null ? entry.urlFromQuery("atom:link[@rel='bookmark']/@href") : null;
    }

    public String uniqueIdForPageNumber(int pageNumber) {
        return stringForPageNumber(pageNumber, "atom:id");
    }

    public String pageTypeForPageNumber(int pageNumber) {
        return firstPropertyForPageNumber(pageNumber, PageTypeScheme);
    }

    /** Each category scheme of the entry to the ArrayList of its terms, in feed order. */
    public Dictionary propertiesForPageNumber(int pageNumber) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        if (entry == null) {
            return null;
        }
        Dictionary properties = new Dictionary();
        Node[] categories = feed.nodesFromQuery("atom:category", entry.node());
        for (Node category : categories) {
            String scheme = ((Element) category).getAttribute("scheme");
            // Terms of one scheme gather in a single list in document order, and duplicates are
            // kept.
            ArrayList<String> terms = (ArrayList<String>) properties.objectForKey(scheme);
            if (terms == null) {
                terms = new ArrayList<String>();
                properties.setObject(terms, scheme);
            }
            terms.add(((Element) category).getAttribute("term"));
        }
        return properties;
    }

    public ArrayList<String> propertiesForPageNumber(int pageNumber, String scheme) {
        Dictionary properties = propertiesForPageNumber(pageNumber);
        // A scheme the page has no category for gives null, not an empty list.
        return properties != null ? (ArrayList<String>) properties.objectForKey(scheme) : null;
    }
}
