package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * An HTML5 application cache manifest. It must start with "CACHE MANIFEST"; the entries it caches
 * are the lines before any section header and those of the CACHE: sections. NETWORK:, FALLBACK:
 * and other sections, blank lines and "#" comments are skipped.
 */
public class HTMLManifest {

    private ArrayList<String> entries; // null if the manifest is malformed
    private URL baseURL;

    public Object initWithData(byte[] data) {
        // The reset comes first, so a failed re-read leaves the manifest malformed instead of
        // keeping old entries.
        entries = null;
        if (data == null) {
            return this;
        }
        // CRLF, CR or LF each end a line.
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\r\n|\r|\n");
        // A leading byte-order mark is dropped before the header is checked.
        String header = lines[0].startsWith("\uFEFF") ? lines[0].substring(1) : lines[0];
        // The header may be followed by a space or tab and then anything, but "CACHE MANIFEST2" is
        // rejected.
        if (!header.matches("CACHE MANIFEST([ \t].*)?")) {
            return this;
        }
        entries = new ArrayList<String>();
        // Lines before any section header belong to the cache.
        boolean caching = true;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            // Any line ending in ":" is a section header, and only CACHE: turns caching back on.
            if (line.endsWith(":")) {
                caching = line.equals("CACHE:");
            } else if (caching) {
                // Only the first token is kept: "a.html extra" gives "a.html".
                entries.add(line.split("[ \t]")[0]);
            }
        }
        return this;
    }

    /** Reads the manifest at the URL, which also becomes its base URL. */
    public Object initWithContentsOfURL(URL url) {
        initWithData(DataUtils.dataWithContentsOfURL(url));
        // Entries stay strings until cacheURLs, so setting the base URL after parsing is enough.
        setBaseURL(url);
        return this;
    }

    public void setBaseURL(URL url) {
        baseURL = url;
    }

    /** The cached entries resolved against the base URL, or null if the manifest is malformed. */
    public ArrayList<URL> cacheURLs() {
        if (entries == null) {
            return null;
        }
        ArrayList<URL> urls = new ArrayList<URL>();
        for (String entry : entries) {
            // Relative entries resolve against baseURL, and entries that make no URL are dropped.
            URL url = URLUtils.URLWithString(entry, baseURL);
            if (url != null) {
                urls.add(url);
            }
        }
        return urls;
    }
}
