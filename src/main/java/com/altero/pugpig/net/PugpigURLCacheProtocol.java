package com.altero.pugpig.net;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;

/**
 * The "kgdoccache:" protocol: a kgdoccache URL names a page or asset by its path, and is served
 * from the cache of the document being read.
 */
public class PugpigURLCacheProtocol {

    public static class Handler extends URLStreamHandler {
        protected java.net.URLConnection openConnection(URL url) throws IOException {
            // Only the document being read when the URL is opened is searched; with none, opening
            // fails as not found.
            Document document = DocumentManager.sharedManager().currentlyReadingDocument();
            if (document == null)
                throw new FileNotFoundException(url.toString());
            // Only the URL's path picks the file, so any host in the kgdoccache URL is ignored.
            return document.cache().cacheURLForURL(url).openConnection();
        }
    }
}
