package com.altero.pugpig.datasource;

import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * The pages of an EPUB: the content documents of its package's spine, in reading order, titled
 * from the package's table of contents. The other page details are null.
 */
public class EPUBDataSource implements DocumentExtendedDataSource {

    private OPFPackage opfPackage;

    public Object initWithPackage(OPFPackage opfPackage) {
        this.opfPackage = opfPackage;
        return this;
    }

    public int numberOfPages() {
        return opfPackage.spineURLs().size();
    }

    public URL urlForPageNumber(int pageNumber) {
        ArrayList<URL> urls = opfPackage.spineURLs();
        return pageNumber >= 0 && pageNumber < urls.size() ? urls.get(pageNumber) : null;
    }

    public int pageNumberForURL(URL url) {
        ArrayList<URL> urls = opfPackage.spineURLs();
        for (int i = 0; i < urls.size(); i++) {
            if (URLUtils.URLIsEqualToURL(urls.get(i), url)) {
                return i;
            }
        }
        return -1;
    }

    public String titleForPageNumber(int pageNumber) {
        return opfPackage.titleForURL(urlForPageNumber(pageNumber));
    }

    public String summaryForPageNumber(int pageNumber) {
        return null;
    }

    public String authorForPageNumber(int pageNumber) {
        return null;
    }

    public Date dateForPageNumber(int pageNumber) {
        return null;
    }

    public String sectionForPageNumber(int pageNumber) {
        return null;
    }

    public URL externalURLForPageNumber(int pageNumber) {
        return null;
    }

    public String uniqueIdForPageNumber(int pageNumber) {
        return null;
    }

    public String pageTypeForPageNumber(int pageNumber) {
        return null;
    }

    public Dictionary propertiesForPageNumber(int pageNumber) {
        return null;
    }

    public ArrayList<String> propertiesForPageNumber(int pageNumber, String scheme) {
        return null;
    }
}
