package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;

import java.util.ArrayList;
import java.util.Arrays;

public class PPDataSourceUtils {

    // Determine whether an entry provides an underlying AtomEntry entry data object
    public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource) {
        return (KGFilteredDataSource.implementsEntryForPageNumber(dataSource));
    }

    // Return an AtomEntry representation of an entry in a given datasource
    public static AtomEntry entryForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return (KGFilteredDataSource.entryForPageNumber(dataSource, pageNumber));
    }

    // Determine whether or not a specific page is free
    public static boolean isPageFree(DocumentDataSource dataSource, int pageNumber) {
        boolean result = true;
        // Out-of-range pages and non-extended sources count as free; only "protected" or "metered"
        // access marks a page as not free.
        if (pageNumber > -1 && (dataSource instanceof DocumentExtendedDataSource) && pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
            ArrayList<String> accessLevelArray = ((DocumentExtendedDataSource)dataSource).propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/access");
            if (accessLevelArray != null &&
                    (accessLevelArray.contains("protected") || accessLevelArray.contains("metered"))) {
                result = false;
            }
        }

        return(result);
    }

    // Determine whether or not the specified datasource is a "custom" datasource, that is, a single page in its own datasource
    public static boolean isCustomDataSource(DocumentDataSource dataSource) {
        return dataSource != null && dataSource.numberOfPages() == 1 && dataSource instanceof HTMLManifestDataSource;
    }

    // Determine whether or not a datasource has any content hierarchy (i.e. usable "levels" to display in a page viewer)
    public static boolean dataSourceHasLevels(DocumentDataSource dataSource) {
        boolean result = false;

        if (dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extendedDataSource = ((DocumentExtendedDataSource) dataSource);
            int pageCount = extendedDataSource.numberOfPages();
            for (int x = 0; x < pageCount; ++x) {
                ArrayList<String> levels = extendedDataSource.propertiesForPageNumber(x, "http://schema.pugpig.com/level");
                if (levels != null && levels.size() > 0) {
                    String topLevel = levels.get(0);
                    if (topLevel != null) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return(result);
    }

    // Determine whether the page number in a datasource has an entry that should be hidden (hidden || shuffleable)
    public static boolean shouldHidePageNumber(DocumentDataSource dataSource, int pageNumber) {
        boolean result = false;
        if (dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extendedDataSource = ((DocumentExtendedDataSource) dataSource);
            ArrayList<String> displayProperties = extendedDataSource.propertiesForPageNumber(pageNumber, PPDataSource.displayScheme);
            if (displayProperties != null) {
                for (String property : displayProperties) {
                    if (property.equals("hidden") || property.startsWith("shuffle:")) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return(result);
    }

    // Determine whether the page number in a datasource should be hidden in the table of contents
    public static boolean shouldHidePageNumberInToC(DocumentDataSource dataSource, int pageNumber) {
        boolean result = true;
        if (!shouldHidePageNumber(dataSource, pageNumber)) {
            result = false;
            if (dataSource instanceof DocumentExtendedDataSource) {
                DocumentExtendedDataSource extendedDataSource = ((DocumentExtendedDataSource) dataSource);
                ArrayList<String> tocStyleArray = extendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/toc_style");
                if (tocStyleArray != null && tocStyleArray.size() > 0) {
                    Dictionary tocStyleProperties = PPStringUtils.dictionaryFromPugpigPropertyString(tocStyleArray.get(0));
                    // A toc_style property with any "hidden" key hides the page in the ToC; pages
                    // already hidden or shuffled are always hidden there.
                    result = tocStyleProperties != null && tocStyleProperties.objectForKey("hidden") != null;
                }
            }
        }
        return(result);
    }

    // Determine whether or not a page within a datasource is shareable
    public static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return(canShareForPageNumber(dataSource, pageNumber, null));
    }

    public static boolean shareURLForPageNumber(DocumentDataSource dataSource, int pageNumber){
        return(canShareForPageNumber(dataSource, pageNumber, "url"));
    }

    public static boolean shareScreenshotForPageNumber(DocumentDataSource dataSource, int pageNumber){
        return(canShareForPageNumber(dataSource, pageNumber, "screenshot"));
    }

    // Helper method that checks whether a page within a datasource is shareable - shortcuts to accept shareTypes of "url" or "screenshot"
    static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber, String shareType){
        boolean result = false;

        if (dataSource != null && dataSource instanceof DocumentExtendedDataSource && pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
            DocumentExtendedDataSource extendedDataSource = ((DocumentExtendedDataSource) dataSource);

            ArrayList<String> sharingModes = null;

            // Infer that it should be shareable if the page implements an entry, and the entry doesn't refuse
            if (implementsEntryForPageNumber(extendedDataSource)) {
                // Without entry support no sharing_mode is read and the default of "url" applies.
                sharingModes = extendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
            }

            if (sharingModes == null) {
                sharingModes = new ArrayList<String>(Arrays.asList("url"));
            }

            // URL sharing also requires an external URL for the page; screenshot sharing does not.
            boolean shareType_supported = (shareType == null || "url".equals(shareType)) && (extendedDataSource.externalURLForPageNumber(pageNumber) != null);
            boolean propertyArrayContainsURL = false;
            if (shareType_supported) {
                propertyArrayContainsURL = true;
            }
            if (sharingModes.size() > 0) {

                // Default to this being unshareable if we can't make an inferred interpretation
                String sharingString = sharingModes.get(0);
                // An empty sharing string leaves the result false even when a URL exists.
                if (sharingString != null && sharingString.length() > 0) {
                    Dictionary sharingDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(sharingString);
                    // A sharing mode that lacks a "url" key turns off URL sharing even if an
                    // external URL exists.
                    propertyArrayContainsURL = shareType_supported && sharingDictionary.objectForKey("url") != null;
                    if ("url".equals(shareType)) {
                        result = propertyArrayContainsURL;
                    } else {
                        boolean propertyArrayContainsScreenshot = sharingDictionary.objectForKey("screenshot") != null;
                        if ("screenshot".equals(shareType)) {
                            result = propertyArrayContainsScreenshot;
                        } else if (propertyArrayContainsURL || propertyArrayContainsScreenshot) {
                            result = true;
                        }
                    }
                }
            }
        }
        return(result);
    }

    // Determine whether any page of a datasource has an external URL or a sharing mode
    public static boolean hasShareableContent(DocumentDataSource dataSource) {
        boolean canShare = false;
        if (dataSource != null && dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extendedDataSource = ((DocumentExtendedDataSource) dataSource);
            for (int x = 0; x < extendedDataSource.numberOfPages(); ++x) {
                // Any sharing_mode property counts, even one that would refuse sharing for its
                // page.
                if (extendedDataSource.externalURLForPageNumber(x) != null || extendedDataSource.propertiesForPageNumber(x, "http://schema.pugpig.com/sharing_mode") != null) {
                    canShare = true;
                    break;
                }
            }
        }
        return canShare;
    }

}
