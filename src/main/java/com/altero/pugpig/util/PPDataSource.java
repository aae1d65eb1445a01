package com.altero.pugpig.util;

import android.util.SparseIntArray;

import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.net.URL;
import java.util.ArrayList;

/**
 * Filtered view of a document data source that also re-inserts hidden "shuffle:" pages at gaps
 * given by their shuffle value.
 */
public class PPDataSource extends KGFilteredDataSource {

    final public static String displayScheme = "http://schema.pugpig.com/display";
    final public static String positionKey = "pageControlState";

    protected PPDataSource(DocumentDataSource baseDataSource, FilterPredicate fp) {
        super(baseDataSource, fp);
    }

    // Extract sections from a page given a reference to a datasource and the name of a section to extract
    public static PPDataSource dataSourceForSection(DocumentDataSource dataSource, final String section) {

        FilterPredicate fp = new FilterPredicate() {
            public boolean apply(DocumentExtendedDataSource dataSource, int pageNumber) {
                if (PPDataSourceUtils.shouldHidePageNumber(dataSource, pageNumber)) {
                    return (false);
                } else {
                    String sectionForPage = dataSource.sectionForPageNumber(pageNumber);
                    // Hidden and shuffle pages are excluded here; shuffle pages come back only
                    // through injection.
                    return ((sectionForPage != null) && (sectionForPage.equals(section)));
                }
            }
        };

        return (new PPDataSource(dataSource, fp));
    }

    // This overloaded signature is default for the class and automatically injects hidden pages
    public static PPDataSource dataSourceForSection(DocumentDataSource dataSource, final String section, URL startURL, int prevShuffle, URL originalStartURL) {

        // Retrieve the basic datasource
        PPDataSource ppdataSource = dataSourceForSection(dataSource, section);

        // Inject any hidden pages that need to be shown as well
        ppdataSource = injectedDataSourceForDataSource(ppdataSource, dataSource, startURL, prevShuffle, originalStartURL);

        return(ppdataSource);
    }

    // Extract state matched pages from this datasource
    public static PPDataSource dataSourceForProperties(DocumentDataSource dataSource, final Dictionary propertiesDictionary) {

        FilterPredicate fp = new FilterPredicate() {
            public boolean apply(DocumentExtendedDataSource dataSource, int pageNumber) {
                if (PPDataSourceUtils.shouldHidePageNumber(dataSource, pageNumber)) {
                    return (false);
                } else {
                    boolean result = true;
                    if (propertiesDictionary != null) {

                        // Every key except positionKey must match: the page's properties for that
                        // key must contain the dictionary's value. A null dictionary accepts every
                        // visible page.
                        for (String key : propertiesDictionary.allKeys()) {
                            // The position key is not a page property, skip it
                            if (!key.equals(positionKey)) {
                                ArrayList<String> pageProperties = dataSource.propertiesForPageNumber(pageNumber, key);
                                result = ((pageProperties != null) && (pageProperties.contains(propertiesDictionary.objectForKey(key))));
                                if (!result) {
                                    break;
                                }
                            }
                        }
                    }
                    return (result);
                }
            }
        };

        return (new PPDataSource(dataSource, fp));
    }

    // This overloaded signature is default for the class and automatically injects hidden pages
    public static PPDataSource dataSourceForProperties(DocumentDataSource dataSource, Dictionary properties, URL startURL, int prevShuffle, URL originalURL) {

        // Retrieve the basic datasource
        PPDataSource ppdataSource = dataSourceForProperties(dataSource, properties);

        // Inject any hidden pages that need to be shown as well
        ppdataSource = injectedDataSourceForDataSource(ppdataSource, dataSource, startURL, prevShuffle, originalURL);

        return(ppdataSource);
    }

    // Inject a page into this page datasource
    public void injectPageNumber(int originalPageNumber, int filteredPageNumber) {

        // Associate filtered page and original page
        mFilteredToOriginalPageNumbers.add(filteredPageNumber, Integer.valueOf(originalPageNumber));
        // The reverse map is rebuilt in full because inserting shifts every later filtered index
        // by one.
        mOriginalToFilteredPageNumbers = new SparseIntArray(mFilteredToOriginalPageNumbers.size());

        int originalPagesNumbersCount = mFilteredToOriginalPageNumbers.size();
        for (int i = 0; i < originalPagesNumbersCount; ++i) {
            mOriginalToFilteredPageNumbers.put(mFilteredToOriginalPageNumbers.get(i), i);
        }
    }

    // Extract the shuffle gap value for a specific page number in this datasource
    public int shuffleGapForPageNumber(int pageNumber) {
        return(shuffleForPageNumber(this, pageNumber));
    }

    // Insert pages marked as being 'shuffled' into this datasource
    protected static PPDataSource injectedDataSourceForDataSource(PPDataSource ppdataSource, DocumentDataSource dataSource, URL startURL, int prevShuffle, URL originalStartURL) {

        // Injection needs page properties, so a plain data source or an empty filtered result is
        // returned unchanged.
        if (dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource) dataSource;

            if (ppdataSource.numberOfPages() > 0) {

                int originalStartShufflePageNumber = (originalStartURL != null ? extendedDataSource.pageNumberForURL(originalStartURL) : -1);
                if (originalStartShufflePageNumber == -1) {
                    originalStartShufflePageNumber = 0;
                }

                // Keep iteratively testing pages until we find a shufflable one
                int currentShufflePageNumber = nextShuffleablePageNumber(extendedDataSource, originalStartShufflePageNumber);

                // If we have at least one shufflable page, start injecting pages
                if (currentShufflePageNumber != -1) {

                    // Start from the current shuffle gap, if there is one, or from the first shuffle if there isn't
                    int currentGap;
                    // A non-negative prevShuffle continues a gap carried over from an earlier
                    // section; otherwise the first shuffle page's own gap is used.
                    if (prevShuffle >= 0) {
                        currentGap = prevShuffle;
                    } else {
                        currentGap = shuffleForPageNumber(extendedDataSource, currentShufflePageNumber);
                    }

                    // Retrieve the page number we are starting the insertion from, or default to the first page if no URL is retrieved (this will put all shuffleable pages at the end)
                    int startPageNumber = startURL != null ? ppdataSource.pageNumberForURL(startURL) : -1;
                    if (startPageNumber == -1) {
                        startPageNumber = 0;
                    }
                    int nextPageNumber = startPageNumber;
                    boolean hasWrappedPageNumber = false;
                    while (true) {

                        // A zero gap still moves forward by one page
                        if (currentGap == 0) {
                            // Forcing a minimum step of 1 ensures the position advances and the
                            // loop can wrap and end.
                            currentGap = 1;
                        }

                        // Increment our observable page number in the shifted datasource
                        nextPageNumber += currentGap;
                        if (nextPageNumber >= ppdataSource.numberOfPages()) {
                            // Positions wrap modulo the current page count, which grows with each
                            // injection. Example: 10 pages, start 8, gap 3 gives 11, which wraps
                            // to 1.
                            nextPageNumber = nextPageNumber % ppdataSource.numberOfPages();
                            hasWrappedPageNumber = true;
                        }

                        // Stop shuffling if we've wrapped past our starting point
                        if (hasWrappedPageNumber && nextPageNumber >= startPageNumber) {
                            break;
                        } else {
                            // Inject the current page into the shifted datasource
                            ppdataSource.injectPageNumber(currentShufflePageNumber, nextPageNumber);
                            // Step past the injected page, so the next gap counts the pages after it
                            nextPageNumber++;
                        }

                        // Retrieve the current gap to shift by before moving to the page to which we will apply the shift
                        currentGap = shuffleForPageNumber(extendedDataSource, currentShufflePageNumber);
                        // The gap is read from the page just injected before advancing, so each
                        // page's value sets the distance to the next one; shuffle pages are reused
                        // cyclically.
                        currentShufflePageNumber = nextShuffleablePageNumber(extendedDataSource, currentShufflePageNumber);
                    }
                }
            }
        }

        return(ppdataSource);
    }

    // Test pages in a dataSource until we find one that is shufflable, beginning after pageNumber
    protected static int nextShuffleablePageNumber(DocumentExtendedDataSource dataSource, int pageNumber) {
        int startPageNumber = pageNumber;

        // Retrieve possibilities for shuffle pages from the current page until we report a candidate, or we loop around again
        do {
            // Starts after pageNumber and cycles; pageNumber itself is tested last, once the loop
            // has wrapped back to it.
            pageNumber++;

            // If we make it to the end of the appropriate dataSource, start back from scratch
            if (pageNumber >= dataSource.numberOfPages()) {
                pageNumber = 0;
            }

            // We found a shuffleable page! Set that as the new temporary page that we shuffle
            if (shuffleForPageNumber(dataSource, pageNumber) != -1) {
                // Any shuffle value other than -1 counts, including 0, which the injector bumps to
                // 1.
                return (pageNumber);
            }
        } while (pageNumber != startPageNumber);

        // We have looped back around to the start, there are no reported candidates
        return(-1);
    }

    // Return the current shuffle gap (i.e. distance to move page) for the current page in a datasource
    public static int shuffleForPageNumber(DocumentExtendedDataSource dataSource, int pageNumber) {

        // -1 means "not shuffleable"; only the first "shuffle:" entry is used.
        int result = -1;

        ArrayList<String> displayProperties = dataSource.propertiesForPageNumber(pageNumber, PPDataSource.displayScheme);
        if (displayProperties != null) {
            for (String property : displayProperties) {
                if (property.startsWith("shuffle:")) { // e.g. "shuffle:3"

                    // 8 is the length of "shuffle:", so "shuffle:3" yields "3".
                    String shuffleString = property.substring(8);
                    result = StringUtils.stringIntegerValue(shuffleString);
                    break;
                }
            }
        }

        return(result);
    }

}
