package com.altero.pugpig.container;

import org.w3c.dom.Node;

import java.net.URL;
import java.util.Date;

/**
 * One atom:entry of an AtomFeed. Queries run from the entry's node; URLs resolve against the
 * feed's base URL.
 */
public class AtomEntry {

    /**
     * Queries go through the feed, so relative URLs resolve against its base URL.
     */
    private final AtomFeed feed;
    private final Node node;

    AtomEntry(AtomFeed feed, Node node) {
        this.feed = feed;
        this.node = node;
    }

    public AtomFeed feed() {
        return feed;
    }

    public Node node() {
        return node;
    }

    /** atom:updated, or null if it is missing or not a date. */
    public Date updatedDate() {
        // A missing or malformed date gives null rather than throwing.
        return feed.dateFromQuery("atom:updated", node);
    }

    /** The href of the entry's related link with the given MIME type. */
    public URL relatedLinkOfType(String mimeType) {
        // The type sits between single quotes in the query, so it cannot itself contain a single
        // quote.
        return urlFromQuery("atom:link[@rel='related' and @type='" + mimeType + "']/@href");
    }

    /** The href of the alternate link (a link without rel is an alternate one). */
    public URL alternateLink() {
        // An entry with no rel attribute on its link still has an alternate link.
        return urlFromQuery("atom:link[@rel='alternate' or not(@rel)]/@href");
    }

    public URL urlFromQuery(String query) {
        return feed.urlFromQuery(query, node);
    }

    /** The names of the entry's authors joined with ", ", or null if it has none. */
    public String author() {
        Node[] names = feed.nodesFromQuery("atom:author/atom:name", node);
        // No author elements gives null, not an empty string.
        if (names == null || names.length == 0) {
            return null;
        }
        StringBuilder authors = new StringBuilder();
        for (Node name : names) {
            // A separator goes before every name but the first, and names are trimmed: " Ann " and
            // "Bo" give "Ann, Bo".
            authors.append(authors.length() > 0 ? ", " : "").append(name.getTextContent().trim());
        }
        return authors.toString();
    }
}
