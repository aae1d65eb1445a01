package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * A data source that also describes its pages: title, summary, author, date, section, share URL,
 * a unique id, a page type and the page's properties (category terms by scheme). Values a source
 * does not have are null.
 */
public interface DocumentExtendedDataSource extends DocumentDataSource {

    String titleForPageNumber(int pageNumber);

    String summaryForPageNumber(int pageNumber);

    String authorForPageNumber(int pageNumber);

    Date dateForPageNumber(int pageNumber);

    /**
     * In the Atom source, this is the first term of the section scheme.
     */
    String sectionForPageNumber(int pageNumber);

    /** The URL to share the page by. */
    URL externalURLForPageNumber(int pageNumber);

    /**
     * An id for the page that stays the same across reads, such as atom:id in the Atom source.
     */
    String uniqueIdForPageNumber(int pageNumber);

    /**
     * In the Atom source, this is the first term of the page type scheme.
     */
    String pageTypeForPageNumber(int pageNumber);

    /** Every property of the page: scheme to an ArrayList of its terms. */
    Dictionary propertiesForPageNumber(int pageNumber);

    /** The terms the page has under the scheme, or null if it has none. */
    ArrayList<String> propertiesForPageNumber(int pageNumber, String scheme);
}
