package com.altero.pugpig.datasource;

import com.altero.pugpig.container.OPFPackage;

import java.net.URL;
import java.util.ArrayList;

/**
 * The pages of an EPUB: the content documents of its package's spine, in reading order, titled
 * from the package's table of contents. The other page details are null.
 */
public class EPUBDataSource extends PageListDataSource {

    private OPFPackage opfPackage;

    public Object initWithPackage(OPFPackage opfPackage) {
        this.opfPackage = opfPackage;
        return this;
    }

    ArrayList<URL> pageURLs() {
        // The list is read from the package on every call, so page numbers follow the spine.
        return opfPackage.spineURLs();
    }

    @Override
    public String titleForPageNumber(int pageNumber) {
        // A page out of range gives a null URL and therefore a null title.
        return opfPackage.titleForURL(urlForPageNumber(pageNumber));
    }
}
