package com.altero.pugpig.datasource;

import java.net.URL;

/**
 * The pages of a document, in reading order. Page URLs are the cache file URLs the pages were
 * stored under.
 */
public interface DocumentDataSource {

    int numberOfPages();

    /**
     * The implementations here return null outside 0 to numberOfPages() - 1.
     */
    URL urlForPageNumber(int pageNumber);

    /** The first page whose URL equals the given one, or -1 if no page matches. */
    int pageNumberForURL(URL url);
}
