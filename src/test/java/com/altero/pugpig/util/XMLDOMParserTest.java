/*
 * Checks XPath queries through XMLDOMParser on an Atom feed with namespaces, a credentials
 * document, a plist naming an external DTD and truncated input. Queries take an optional context
 * node. Missing values come back null and missing node lists empty, and truncated input makes
 * queries answer null.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class XMLDOMParserTest {

    /**
     * Parses the UTF-8 bytes of the given XML.
     */
    private static XMLDOMParser parse(String xml) {
        return (XMLDOMParser) new XMLDOMParser().initWithData(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void queriesAnAtomFeedWithNamespaces() throws Exception {
        XMLDOMParser feed = parse("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:dcterms='http://purl.org/dc/terms/'>"
                + "<entry><title>One</title><dcterms:issued>2014</dcterms:issued><updated>2014-12-31T10:00:00Z</updated>"
                + "<link rel='icon' href='/img/one.png'/>"
                + "<link rel='enclosure' type='application/zip' href='one.zip' length='120'/></entry>"
                + "<entry><title>Two</title></entry></feed>");
        // Relative hrefs resolve against this URL: "one.zip" against the /feeds/ directory and
        // "/img/one.png" against the host root.
        feed.setBaseURL(new URL("http://127.0.0.1:8080/feeds/issues.xml"));

        // The atom prefix maps to the Atom namespace even though the feed uses it as the default
        // namespace; dcterms follows the feed's own declaration.
        Node[] entries = feed.nodesFromQuery("/atom:feed/atom:entry");
        assertEquals(2, entries.length);
        assertEquals("Two", feed.stringFromQuery("atom:title", entries[1]));
        assertEquals("2014", feed.stringFromQuery("dcterms:issued", entries[0]));

        // Attribute predicates in a query relative to the entry; only the zip enclosure matches.
        Node[] zips = feed.nodesFromQuery("atom:link[@rel='enclosure' and @type='application/zip']", entries[0]);
        assertEquals(1, zips.length);
        assertEquals("120", feed.stringFromQuery("@length", zips[0]));
        assertEquals("http://127.0.0.1:8080/feeds/one.zip", feed.urlFromQuery("@href", zips[0]).toString());
        assertEquals("http://127.0.0.1:8080/img/one.png",
                feed.urlFromQuery("atom:link[@rel='icon']/@href", entries[0]).toString());
        // The updated timestamp is read as UTC.
        assertEquals(1420020000000L, feed.dateFromQuery("atom:updated", entries[0]).getTime());

        // Entry Two has no such attribute and no links.
        assertNull(feed.stringFromQuery("@length", entries[1]));
        assertEquals(0, feed.nodesFromQuery("atom:link", entries[1]).length);
        assertNull(feed.urlFromQuery("atom:link/@href", entries[1]));
    }

    @Test
    public void readsCredentialsPlistsAndBadData() {
        XMLDOMParser credentials = parse("<credentials><userid>u1</userid>"
                + "<header name='X-Auth'>abc</header><header name='X-Issue'>7</header><header>no key</header></credentials>");
        // Keys come from each header's name attribute and values from its text; the header with no
        // name is left out, leaving 2.
        Dictionary headers = credentials.dictionaryFromQuery("/credentials/header", "@name");
        assertEquals(2, headers.count());
        assertEquals("abc", headers.objectForKey("X-Auth"));
        assertEquals("7", headers.objectForKey("X-Issue"));
        assertEquals("u1", credentials.stringFromQuery("/credentials/userid"));
        // A path that matches nothing gives null.
        assertNull(credentials.stringFromQuery("/error/@status"));

        // A plist names an external DTD, which must not be fetched
        XMLDOMParser plist = parse("<?xml version='1.0' encoding='UTF-8'?>"
                + "<!DOCTYPE plist PUBLIC '-//Apple//DTD PLIST 1.0//EN' 'http://www.apple.com/DTDs/PropertyList-1.0.dtd'>"
                + "<plist version='1.0'><dict><key>KGExpiryDate</key><date>2030-01-01T00:00:00Z</date></dict></plist>");
        Node date = plist.nodeFromQuery("/plist/dict/date");
        assertEquals("dict", plist.nodeFromQuery("/plist/dict").getNodeName());
        // "." selects the date node itself.
        assertEquals(1893456000000L, plist.dateFromQuery(".", date).getTime());

        // Truncated XML makes these queries give null instead of throwing.
        XMLDOMParser bad = parse("<credentials><userid>");
        assertNull(bad.stringFromQuery("/credentials/userid"));
        assertNull(bad.nodeFromQuery("/credentials"));
    }
}
