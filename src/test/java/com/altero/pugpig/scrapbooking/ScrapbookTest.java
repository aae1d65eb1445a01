/*
 * Checks that a scrapbook's saved pages persist: each new Scrapbook reads what earlier instances
 * stored under the application's files directory, and entries are matched by document uuid and
 * page number.
 */
package com.altero.pugpig.scrapbooking;

import static org.junit.Assert.*;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.SearchControlTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ScrapbookTest {

    @Test
    public void savedPagesOutliveTheInstance() throws Exception {
        // Application's static filesDir is set by reflection to the sandbox's files directory
        // before any Scrapbook is made.
        Field f = Application.class.getDeclaredField("filesDir");
        f.setAccessible(true);
        f.set(null, RuntimeEnvironment.getApplication().getFilesDir());
        final DocumentDataSource pages = SearchControlTest.pages("a", "b");
        Document doc = document("u1", pages);

        Scrapbook book = new Scrapbook();
        assertNull(book.updatedDate());
        book.addPageNumber(1, doc);
        book.addPageNumber(0, doc);
        // Adding page 1 again is a duplicate: the next instance still sees page 1 at index 0 and
        // page 0 at index 1, so the entry is neither moved nor repeated.
        book.addPageNumber(1, doc);

        Scrapbook again = new Scrapbook();
        assertEquals(0, again.indexForPageNumber(1, doc));
        assertEquals(1, again.indexForPageNumber(0, doc));
        // The same page number under another uuid is not found.
        assertEquals(-1, again.indexForPageNumber(0, document("u2", pages)));
        // Removing index 0 drops page 1, so the third instance finds page 0 at index 0.
        again.removePageAtIndex(0);

        Scrapbook third = new Scrapbook();
        assertEquals(-1, third.indexForPageNumber(1, doc));
        assertEquals(0, third.indexForPageNumber(0, doc));
        assertNotNull(third.updatedDate());
    }

    /**
     * The returned Document overrides only uuid and dataSource.
     */
    static Document document(final String id, final DocumentDataSource pages) {
        return new Document() {
            public String uuid() { return id; }
            public DocumentDataSource dataSource() { return pages; }
        };
    }
}
