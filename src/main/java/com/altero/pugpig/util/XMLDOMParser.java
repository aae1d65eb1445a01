package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * An XML document parsed into a DOM and read with XPath queries, either from the document root
 * or from a given context node. The prefix "atom:" names the Atom namespace; other prefixes are
 * those the document's root element declares. URLs read from the document are resolved against
 * the base URL. Queries give null when the data could not be parsed.
 */
public class XMLDOMParser {
    public static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";

    protected Document document = null;
    protected URL baseURL = null;
    /**
     * One XPath per parser; its namespace context reads this parser's document at query time.
     */
    private final XPath xpath;

    public XMLDOMParser() {
        xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                // "atom" always maps to the Atom namespace, whatever the document declares for it.
                if ("atom".equals(prefix)) {
                    return ATOM_NAMESPACE;
                }
                // Only declarations on the root element count; those on inner elements are not
                // seen.
                String uri = document != null ? document.getDocumentElement().lookupNamespaceURI(prefix) : null;
                // An unknown prefix gives no namespace, so its steps match only elements in no
                // namespace instead of throwing.
                return uri != null ? uri : XMLConstants.NULL_NS_URI;
            }

            @Override
            public String getPrefix(String namespaceURI) {
                return null;
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceURI) {
                return Collections.<String>emptyList().iterator();
            }
        });
    }

    /** Parses the data (external DTDs are not fetched) and returns this parser. */
    public Object initWithData(byte[] data) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness nodes carry no namespace and "atom:" steps would match
            // nothing.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Every external entity or DTD resolves to empty text, so nothing is fetched.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            builder.setErrorHandler(new DefaultHandler()); // errors reach the catch below, not stderr
            document = builder.parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            Helper.Log("XMLDOMParser could not parse the data: %s", e);
            document = null;
        }
        // Returns this whether parsing worked or not.
        return this;
    }

    public void setBaseURL(URL url) {
        baseURL = url;
    }

    /** The first node the query matches, or null. */
    public Node nodeFromQuery(String query) {
        Node[] nodes = nodesFromQuery(query, null);
        return nodes != null && nodes.length > 0 ? nodes[0] : null;
    }

    public Node[] nodesFromQuery(String query) {
        return nodesFromQuery(query, null);
    }

    /** The nodes the query matches from the context node (the document when null), in order. */
    public Node[] nodesFromQuery(String query, Node context) {
        Object item = context != null ? context : document;
        if (item == null) {
            return null;
        }
        try {
            // The query must yield a node set; a string or number result throws
            // XPathExpressionException and gives null.
            NodeList list = (NodeList) xpath.evaluate(query, item, XPathConstants.NODESET);
            Node[] nodes = new Node[list.getLength()];
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = list.item(i);
            }
            return nodes;
        } catch (XPathExpressionException e) {
            Helper.Log("XMLDOMParser query %s failed: %s", query, e);
            return null;
        }
    }

    public String stringFromQuery(String query) {
        return stringFromQuery(query, null);
    }

    /** The text of the first matching element or attribute, or null when nothing matches. */
    public String stringFromQuery(String query, Node context) {
        Node[] nodes = nodesFromQuery(query, context);
        // For an element, getTextContent joins the text of all its descendants.
        return nodes != null && nodes.length > 0 ? nodes[0].getTextContent() : null;
    }

    public URL urlFromQuery(String query) {
        return urlFromQuery(query, null);
    }

    /** The matching text as a URL resolved against the base URL, or null. */
    public URL urlFromQuery(String query, Node context) {
        String string = stringFromQuery(query, context);
        if (string == null) {
            return null;
        }
        // Without a base URL only absolute URLs parse; relative text gives null.
        return baseURL != null ? URLUtils.URLWithString(string, baseURL) : URLUtils.URLWithString(string);
    }

    /** The matching text read as an ISO 8601 date (2014-12-31T00:00:00Z), or null. */
    public Date dateFromQuery(String query, Node context) {
        String string = stringFromQuery(query, context);
        if (string == null) {
            return null;
        }
        try {
            // Trimmed for whitespace around element text; a date with no zone is read in the
            // default time zone, and "2014-12-31" alone gives its midnight.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(string.trim()).toGregorianCalendar().getTime();
        } catch (Exception e) {
            // Any format error gives null, "31/12/2014" for one.
            return null;
        }
    }

    /**
     * One entry for each node the query matches: its text, under the key the key query gives
     * from that node. Nodes without a key are skipped.
     */
    public Dictionary dictionaryFromQuery(String query, String keyQuery) {
        Dictionary dictionary = new Dictionary();
        // The key query runs with each matched node as context, as with "@name".
        Node[] nodes = nodesFromQuery(query, null);
        if (nodes != null) {
            for (Node node : nodes) {
                String key = stringFromQuery(keyQuery, node);
                if (key != null) {
                    dictionary.setObject(node.getTextContent(), key);
                }
            }
        }
        return dictionary;
    }
}
