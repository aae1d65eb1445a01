package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.XMLDOMParser;

import org.w3c.dom.Node;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An EPUB package (OPF) file: the spine gives the content documents in reading order, and the
 * table of contents (the EPUB 3 nav document, or else the EPUB 2 NCX) gives their titles. Hrefs
 * resolve against the package file's URL.
 */
public class OPFPackage extends XMLDOMParser {

    /**
     * Manifest items are matched by local-name(), so any OPF namespace prefix works.
     */
    private static final String Manifest = "/*[local-name()='package']/*[local-name()='manifest']/*[local-name()='item']";

    private final ArrayList<URL> spineURLs = new ArrayList<URL>();
    private final HashMap<String, String> titles = new HashMap<String, String>();

    public Object initWithContentsOfURL(URL url) {
        initWithData(DataUtils.dataWithContentsOfURL(url));
        // The base URL must be set before the urlFromQuery calls below, so that hrefs resolve
        // against the package file.
        setBaseURL(url);
        // Spine order is reading order, and each itemref's idref names a manifest item.
        Node[] itemrefs = nodesFromQuery("/*[local-name()='package']/*[local-name()='spine']/*[local-name()='itemref']");
        for (int i = 0; itemrefs != null && i < itemrefs.length; i++) {
            // An idref with no matching item gives a null URL, and that itemref is skipped.
            URL page = urlFromQuery(Manifest + "[@id='" + stringFromQuery("@idref", itemrefs[i]) + "']/@href");
            if (page != null) {
                spineURLs.add(page);
            }
        }
        // For EPUB 3, the item whose space-separated properties include "nav". Padding with spaces
        // matches whole words only, so "navx" does not count.
        URL nav = urlFromQuery(Manifest + "[contains(concat(' ', @properties, ' '), ' nav ')]/@href");
        if (nav != null) {
            // Titles are the link text of the toc nav's a elements. The type attribute is matched
            // by local name, whatever its prefix.
            readTitles(nav, "//*[local-name()='nav'][@*[local-name()='type']='toc']//*[local-name()='a']", ".", "@href");
        } else {
            // For EPUB 2, the item whose id the spine's toc attribute names.
            URL ncx = urlFromQuery(Manifest + "[@id=/*[local-name()='package']/*[local-name()='spine']/@toc]/@href");
            if (ncx != null) {
                readTitles(ncx, "//*[local-name()='navPoint']", "*[local-name()='navLabel']/*[local-name()='text']", "*[local-name()='content']/@src");
            }
        }
        return this;
    }

    // Each table-of-contents item names a page (its fragment dropped); the first title wins.
    private void readTitles(URL tocURL, String itemQuery, String titleQuery, String hrefQuery) {
        XMLDOMParser toc = (XMLDOMParser) new XMLDOMParser().initWithData(DataUtils.dataWithContentsOfURL(tocURL));
        // Hrefs in the table of contents resolve against its own URL, not the package's.
        toc.setBaseURL(tocURL);
        Node[] items = toc.nodesFromQuery(itemQuery);
        for (int i = 0; items != null && i < items.length; i++) {
            URL href = toc.urlFromQuery(hrefQuery, items[i]);
            String title = toc.stringFromQuery(titleQuery, items[i]);
            if (href != null && title != null) {
                // "chap1.html#s2" and "chap1.html" both become the key "chap1.html".
                String page = href.toString().replaceFirst("#.*$", "");
                if (!titles.containsKey(page)) {
                    titles.put(page, title.trim());
                }
            }
        }
    }

    /** The content documents of the spine, in reading order. */
    public ArrayList<URL> spineURLs() {
        return spineURLs;
    }

    /** The table-of-contents title of the page at the URL, or null. */
    public String titleForURL(URL url) {
        // Keys are resolved URL strings without fragments, so only an exact string match finds a
        // title.
        return url != null ? titles.get(url.toString()) : null;
    }
}
