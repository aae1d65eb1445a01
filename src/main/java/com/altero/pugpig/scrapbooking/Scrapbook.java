package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BiFunction;

/**
 * The reader's saved pages across issues, in the order saved. Each page is kept as its document's
 * uuid and its page URL, and the list is written to "Scrapbook" in the app's files folder on every
 * change. Its data source pages through the saved pages, taking each page's details from the data
 * source of the document it came from.
 */
public class Scrapbook {

    private final String path;
    private final ArrayList<String[]> pages = new ArrayList<String[]>(); // {document uuid, page URL}
    private Date updatedDate;
    private final DocumentExtendedDataSource dataSource = new PagesDataSource();

    @SuppressWarnings("unchecked")
    public Scrapbook() {
        path = new File(Application.filesDir(), "Scrapbook").getPath();
        Dictionary dict = Dictionary.withContentsOfFile(path);
        if (dict != null) {
            // Reads back what save() writes: a "pages" list of uuid/url dictionaries and an
            // "updated" date.
            for (Dictionary page : (ArrayList<Dictionary>) dict.objectForKey("pages"))
                pages.add(new String[]{(String) page.objectForKey("uuid"), (String) page.objectForKey("url")});
            updatedDate = (Date) dict.objectForKey("updated");
        }
    }

    /** The index of the document's page among the saved pages, or -1 if it is not saved. */
    public int indexForPageNumber(int pageNumber, Document doc) {
        // Pages match on document uuid and URL; page numbers are not stored, so a saved page is
        // found wherever it now sits in its document.
        URL url = doc.dataSource().urlForPageNumber(pageNumber);
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i)[0].equals(doc.uuid()) && URLUtils.URLIsEqualToURL(pageURL(i), url))
                return i;
        }
        return -1;
    }

    /** Saves the document's page at the end; a page already saved stays where it is. */
    public void addPageNumber(int pageNumber, Document doc) {
        if (indexForPageNumber(pageNumber, doc) != -1)
            return;
        // Stored as text so the file holds only strings; pageURL parses it back.
        pages.add(new String[]{doc.uuid(), doc.dataSource().urlForPageNumber(pageNumber).toString()});
        save();
    }

    public void removePageAtIndex(int index) {
        // ArrayList.remove throws for an index out of range, and nothing is saved then.
        pages.remove(index);
        save();
    }

    /** When the saved pages last changed; null if they never have. */
    public Date updatedDate() {
        return updatedDate;
    }

    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    /** The document a saved page came from; null when the library no longer has it. */
    public Document documentForIndex(int index) {
        return DocumentManager.sharedManager().documentWithUuid(pages.get(index)[0]);
    }

    private URL pageURL(int index) {
        return URLUtils.URLWithString(pages.get(index)[1]);
    }

    private void save() {
        // Stamped just before writing, so updatedDate() and the file's "updated" always agree.
        updatedDate = new Date();
        ArrayList<Dictionary> list = new ArrayList<Dictionary>();
        for (String[] page : pages)
            list.add(Dictionary.withObjectsAndKeys(page[0], "uuid", page[1], "url"));
        Dictionary dict = Dictionary.withObjectsAndKeys(list, "pages", updatedDate, "updated");
        dict.writeToFile(path);
    }

    /**
     * The saved pages as a data source. Details are read from the page's own document; they are
     * null for a page number out of range, and when the document is gone, has no extended data
     * source, or no longer has the page.
     */
    private class PagesDataSource implements DocumentExtendedDataSource {

        private <T> T fromDocument(int index, BiFunction<DocumentExtendedDataSource, Integer, T> detail) {
            // Range checked here, so every detail getter gives null rather than throwing for a bad
            // number.
            Document doc = index >= 0 && index < pages.size() ? documentForIndex(index) : null;
            if (doc == null || !(doc.dataSource() instanceof DocumentExtendedDataSource))
                return null;
            DocumentExtendedDataSource source = (DocumentExtendedDataSource) doc.dataSource();
            // Found again by URL because the page's number in its document is not stored; -1 means
            // the document no longer has it.
            int page = source.pageNumberForURL(pageURL(index));
            return page == -1 ? null : detail.apply(source, page);
        }

        public int numberOfPages() {
            return pages.size();
        }

        public URL urlForPageNumber(int pageNumber) {
            // Out-of-range numbers give null, not an exception.
            return pageNumber >= 0 && pageNumber < pages.size() ? pageURL(pageNumber) : null;
        }

        public int pageNumberForURL(URL url) {
            // Matches on URL alone, so when the same URL was saved from two documents the first is
            // returned.
            for (int i = 0; i < pages.size(); i++) {
                if (URLUtils.URLIsEqualToURL(pageURL(i), url))
                    return i;
            }
            return -1;
        }

        public String titleForPageNumber(int pageNumber) {
            return fromDocument(pageNumber, DocumentExtendedDataSource::titleForPageNumber);
        }

        public String summaryForPageNumber(int pageNumber) {
            return fromDocument(pageNumber, DocumentExtendedDataSource::summaryForPageNumber);
        }

        public String authorForPageNumber(int pageNumber) {
            return fromDocument(pageNumber, DocumentExtendedDataSource::authorForPageNumber);
        }

        public Date dateForPageNumber(int pageNumber) {
            return fromDocument(pageNumber, DocumentExtendedDataSource::dateForPageNumber);
        }

        public String sectionForPageNumber(int pageNumber) {
            return fromDocument(pageNumber, DocumentExtendedDataSource::sectionForPageNumber);
        }

        public URL externalURLForPageNumber(int pageNumber) {
            return fromDocument(pageNumber, DocumentExtendedDataSource::externalURLForPageNumber);
        }

        public String uniqueIdForPageNumber(int pageNumber) {
            return fromDocument(pageNumber, DocumentExtendedDataSource::uniqueIdForPageNumber);
        }

        public String pageTypeForPageNumber(int pageNumber) {
            return fromDocument(pageNumber, DocumentExtendedDataSource::pageTypeForPageNumber);
        }

        public Dictionary propertiesForPageNumber(int pageNumber) {
            return fromDocument(pageNumber, DocumentExtendedDataSource::propertiesForPageNumber);
        }

        public ArrayList<String> propertiesForPageNumber(int pageNumber, final String scheme) {
            // The detail is read at the document's own page number, not the scrapbook index.
            return fromDocument(pageNumber, (source, page) -> source.propertiesForPageNumber(page, scheme));
        }
    }
}
