/*
 * Tests the data sources built from an Atom feed, an HTML cache manifest and an EPUB package. Each
 * one is read from files written into a temporary folder. Each test writes its input files, parses
 * them into the container type, wraps that in the data source, and checks the page count, the URLs
 * resolved against the file's own location, the lookup of a page number by URL, and the titles or
 * properties.
 */
package com.altero.pugpig.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.EPUBContainer;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.container.OPFPackage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private URL url(String path) throws Exception {
        // Builds a file URL under the temporary root, so that the expected URLs match the ones the
        // sources resolve.
        return new File(folder.getRoot(), path).toURI().toURL();
    }

    private URL write(String path, String content) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Creates any missing parent folders, because the paths nest, as in "book/OEBPS/text".
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return url(path);
    }

    @Test
    public void atomFeedPagesAndProperties() throws Exception {
        // The first entry has two level categories and a relative alternate link. The second entry
        // has only a link with no rel.
        URL feed = write("issue/content.xml", "<feed xmlns='http://www.w3.org/2005/Atom'><entry><title>One</title>"
                + "<category scheme='http://schema.pugpig.com/level' term='1'/>"
                + "<category scheme='http://schema.pugpig.com/level' term='2'/>"
                + "<link rel='alternate' href='pages/one.html'/></entry>"
                + "<entry><title>Two</title><link href='two.html'/></entry></feed>");
        AtomFeedDataSource ds = (AtomFeedDataSource) new AtomFeedDataSource()
                .initWithFeed((AtomFeed) new AtomFeed().initWithContentsOfURL(feed));

        assertEquals(2, ds.numberOfPages());
        // The link "pages/one.html" resolves against "issue/content.xml" to give
        // "issue/pages/one.html".
        assertEquals(url("issue/pages/one.html"), ds.urlForPageNumber(0));
        assertEquals(1, ds.pageNumberForURL(url("issue/two.html")));
        assertEquals(-1, ds.pageNumberForURL(url("issue/three.html")));
        assertEquals("Two", ds.titleForPageNumber(1));
        // Both terms of the repeated scheme are kept, in document order.
        assertEquals("[1, 2]", ds.propertiesForPageNumber(0, "http://schema.pugpig.com/level").toString());
        assertNull(ds.propertiesForPageNumber(1, "http://schema.pugpig.com/level"));
        // A null URL gives an empty feed rather than an exception.
        assertEquals(0, ((AtomFeed) new AtomFeed().initWithContentsOfURL(null)).numberOfEntries());
    }

    @Test
    public void manifestPagesSkipOtherSections() throws Exception {
        // Uses CRLF line endings. The lines are the header, a comment line, the implicit cache
        // entry index.html, a blank line, NETWORK and FALLBACK sections whose entries are not
        // pages, and an explicit CACHE section with a padded entry.
        URL manifest = write("m/issue.manifest", "CACHE MANIFEST\r\n# v1\r\nindex.html\r\n\r\nNETWORK:\r\n*\r\n"
                + "FALLBACK:\r\nnone.html off.html\r\nCACHE:\r\n  sub/page2.html  \r\n");
        HTMLManifestDataSource ds = (HTMLManifestDataSource) new HTMLManifestDataSource()
                .initWithManifest((HTMLManifest) new HTMLManifest().initWithContentsOfURL(manifest));

        // Only index.html and the trimmed sub/page2.html become pages.
        assertEquals(2, ds.numberOfPages());
        assertEquals(url("m/sub/page2.html"), ds.urlForPageNumber(1));
        assertEquals(0, ds.pageNumberForURL(url("m/index.html")));
        // off.html appears only as a fallback target, so it is not a page.
        assertEquals(-1, ds.pageNumberForURL(url("m/off.html")));
        // Data without the manifest header gives no cache URLs at all.
        assertNull(((HTMLManifest) new HTMLManifest().initWithData("index.html\n".getBytes())).cacheURLs());
    }

    /**
     * The first %s adds a manifest item, and the second adds attributes to the spine. The spine
     * lists b before a, so page order differs from manifest order.
     */
    private static final String OPF = "<package xmlns='http://www.idpf.org/2007/opf'><manifest>"
            + "<item id='a' href='a.xhtml'/><item id='b' href='text/b.xhtml'/>%s</manifest>"
            + "<spine%s><itemref idref='b'/><itemref idref='a'/></spine></package>";

    @Test
    public void epubPagesInSpineOrderTitledFromToc() throws Exception {
        // The container file names the package by its full path inside the book folder.
        write("book/META-INF/container.xml", "<container xmlns='urn:oasis:names:tc:opendocument:xmlns:container'>"
                + "<rootfiles><rootfile full-path='OEBPS/content.opf'/></rootfiles></container>");
        write("book/OEBPS/content.opf", String.format(OPF, "<item id='n' href='nav.xhtml' properties='nav'/>", ""));
        write("book/OEBPS/nav.xhtml", "<html xmlns:epub='http://www.idpf.org/2007/ops'><body><nav epub:type='toc'>"
                + "<a href='a.xhtml'>Alpha</a><a href='text/b.xhtml#top'> Beta </a></nav></body></html>");
        EPUBContainer container = (EPUBContainer) new EPUBContainer().initWithURL(url("book/"));
        assertEquals(url("book/OEBPS/content.opf"), container.rootURL());
        EPUBDataSource ds = (EPUBDataSource) new EPUBDataSource()
                .initWithPackage((OPFPackage) new OPFPackage().initWithContentsOfURL(container.rootURL()));

        assertEquals(2, ds.numberOfPages());
        assertEquals(url("book/OEBPS/text/b.xhtml"), ds.urlForPageNumber(0));
        assertEquals(1, ds.pageNumberForURL(url("book/OEBPS/a.xhtml")));
        // The nav link "text/b.xhtml#top" matches page 0 once its fragment is dropped, and " Beta
        // " is trimmed.
        assertEquals("Beta", ds.titleForPageNumber(0));

        // EPUB 2: titles from the NCX the spine names; no container.xml gives no root.
        URL opf = write("ncx/content.opf", String.format(OPF, "<item id='t' href='toc.ncx'/>", " toc='t'"));
        write("ncx/toc.ncx", "<ncx xmlns='http://www.daisy.org/z3986/2005/ncx/'><navMap><navPoint>"
                + "<navLabel><text>Alpha</text></navLabel><content src='a.xhtml'/></navPoint></navMap></ncx>");
        ds = (EPUBDataSource) new EPUBDataSource().initWithPackage((OPFPackage) new OPFPackage().initWithContentsOfURL(opf));
        // The NCX names a.xhtml, which is the second item in the spine, so its title lands on page
        // 1.
        assertEquals("Alpha", ds.titleForPageNumber(1));
        // The ncx folder has no META-INF/container.xml.
        assertNull(((EPUBContainer) new EPUBContainer().initWithURL(url("ncx/"))).rootURL());
    }
}
