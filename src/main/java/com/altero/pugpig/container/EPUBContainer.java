package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

/**
 * An unpacked EPUB: META-INF/container.xml in its folder names the package (OPF) file.
 */
public class EPUBContainer {

    private URL rootURL;

    /** Reads the container in the folder at the URL. */
    public Object initWithURL(URL url) {
        // The query below matches by local-name(), so it works whatever namespace prefix the
        // container uses.
        XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(
                DataUtils.dataWithContentsOfURL(URLUtils.URLByAppendingPathComponent(url, "META-INF/container.xml")));
        // full-path is relative to the folder, not to META-INF
        String path = parser.stringFromQuery("/*[local-name()='container']/*[local-name()='rootfiles']/*[local-name()='rootfile']/@full-path");
        // A container with no rootfile leaves rootURL null instead of failing.
        rootURL = path != null ? URLUtils.URLByAppendingPathComponent(url, path) : null;
        return this;
    }

    /** The first package file the container names, or null if there is none. */
    public URL rootURL() {
        return rootURL;
    }
}
