/*
 * Tests that a property-filtered data source keeps only the source pages whose properties match,
 * translating page numbers in both directions, and places shuffle pages among them. A small
 * in-memory source stands in for a real feed, and the filtered result is then checked through page
 * numbers, URLs, titles and an image store that maps filtered numbers back to source numbers.
 */
package com.altero.pugpig.data_source_filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSource;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KGFilteredDataSourceTest {

    /** Pages p0..pN; each page's terms are "scheme=term" strings. */
    static class Pages implements DocumentExtendedDataSource {
        final String[][] terms;
        Pages(String[]... terms) { this.terms = terms; }
        public int numberOfPages() { return terms.length; }
        public URL urlForPageNumber(int p) {
            try { return new URL("file:/issue/p" + p + ".html"); } catch (Exception e) { throw new RuntimeException(e); }
        }
        public int pageNumberForURL(URL url) {
            // Finds a page by rebuilding each page's URL and comparing it, and returns -1 when
            // nothing matches.
            for (int p = 0; p < terms.length; p++) if (urlForPageNumber(p).equals(url)) return p;
            return -1;
        }
        public ArrayList<String> propertiesForPageNumber(int p, String scheme) {
            ArrayList<String> found = new ArrayList<String>();
            for (String t : terms[p]) if (t.startsWith(scheme + "=")) found.add(t.substring(scheme.length() + 1));
            // Returns null rather than an empty list when the page has no term for the scheme, the
            // same result the Atom data source gives for a page without that category.
            return found.isEmpty() ? null : found;
        }
        public String titleForPageNumber(int p) { return "title " + p; }
        public String summaryForPageNumber(int p) { return null; }
        public String authorForPageNumber(int p) { return null; }
        public Date dateForPageNumber(int p) { return null; }
        public String sectionForPageNumber(int p) { return null; }
        public URL externalURLForPageNumber(int p) { return null; }
        public String uniqueIdForPageNumber(int p) { return "id" + p; }
        public String pageTypeForPageNumber(int p) { return null; }
        public Dictionary propertiesForPageNumber(int p) { return null; }
    }

    @Test
    public void mapsFilteredPagesBothWaysAndLeavesOutHiddenPages() throws Exception {
        String level = "http://schema.pugpig.com/level", display = PPDataSource.displayScheme;
        // Of the six source pages, page 1 is hidden, page 2 has level B, and page 4 is a shuffle
        // page. Only pages 0, 3 and 5 remain as ordinary level-A pages.
        Pages source = new Pages(
                new String[] { level + "=A" },
                new String[] { level + "=A", display + "=hidden" },
                new String[] { level + "=B" },
                new String[] { level + "=A" },
                new String[] { level + "=A", display + "=shuffle:2" },
                new String[] { level + "=A" });
        // The two-argument form injects no shuffle pages, so page 4 is also left out and the
        // filtered source has three pages.
        PPDataSource filtered = PPDataSource.dataSourceForProperties(source, Dictionary.withObject("A", level));

        assertEquals(3, filtered.numberOfPages());
        assertEquals(Arrays.asList(0, 3, 5), Arrays.asList(filtered.getOriginalPageNumber(0), filtered.getOriginalPageNumber(1), filtered.getOriginalPageNumber(2)));
        // A filtered number past the end gives -1, and so does a source page that was filtered out
        // (page 1 on the next lines).
        assertEquals(-1, filtered.getOriginalPageNumber(3));
        assertEquals(2, filtered.getFilteredPageNumber(5));
        assertEquals(-1, filtered.getFilteredPageNumber(1));
        assertEquals(source.urlForPageNumber(3), filtered.urlForPageNumber(1));
        assertEquals("title 5", filtered.titleForPageNumber(2));
        assertEquals(1, filtered.pageNumberForURL(source.urlForPageNumber(3)));
        // Lookup by URL fails both for the hidden page 1 and for page 2, which has the other
        // level.
        assertEquals(-1, filtered.pageNumberForURL(source.urlForPageNumber(1)));
        assertEquals(-1, filtered.pageNumberForURL(source.urlForPageNumber(2)));

        // The filtered image store keeps images under the source's page numbers.
        InMemoryImageStore images = (InMemoryImageStore)new InMemoryImageStore().init();
        // The image is saved under filtered page 1, so the filtered store must write it under
        // source page 3.
        new KGFilteredImageStore(images, filtered).saveImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 1, "2");
        assertTrue(images.hasImageForPageNumber(3, "2"));
    }

    @Test
    public void injectsAShufflePageOfGapOneAfterEveryPage() throws Exception {
        String level = "http://schema.pugpig.com/level";
        // Page 1 is the only shuffle page, with gap 1, and pages 0, 2, 3 and 4 are ordinary.
        Pages source = new Pages(new String[] { level + "=A" }, new String[] { level + "=A", PPDataSource.displayScheme + "=shuffle:1" },
                new String[] { level + "=A" }, new String[] { level + "=A" }, new String[] { level + "=A" });
        // injected on a daemon thread, so that an endless injection fails the test instead of hanging it
        FutureTask<PPDataSource> injecting = new FutureTask<PPDataSource>(() -> PPDataSource.dataSourceForProperties(source, Dictionary.withObject("A", level), null, -1, null));
        Thread thread = new Thread(injecting);
        thread.setDaemon(true);
        thread.start();
        PPDataSource pages = injecting.get(10, TimeUnit.SECONDS);

        ArrayList<Integer> order = new ArrayList<Integer>();
        for (int p = 0; p < pages.numberOfPages(); p++) order.add(pages.getOriginalPageNumber(p));
        // Page 1 is placed between each pair of consecutive kept pages (0, 2, 3, 4). That gives
        // three copies and seven pages in all, with none after the last page.
        assertEquals(Arrays.asList(0, 1, 2, 1, 3, 1, 4), order);
    }
}
