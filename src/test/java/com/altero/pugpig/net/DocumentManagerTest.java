/*
 * Tests the document manager against a local publisher server. The flow goes from loading the feed
 * into saved documents, through downloading each document type, updating from the cache and
 * archiving, to garbage collection and failed authorised downloads. setUp resets the static
 * singletons and registers every document type, so each test starts with a new shared manager. It
 * then waits for the one feed-changed notification. The tests follow progress by polling the
 * document's state number.
 */
package com.altero.pugpig.net;

import static com.altero.pugpig.TestSupport.waitUntil;
import static com.altero.pugpig.TestSupport.setStatic;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.EPUBDocumentType;
import com.altero.pugpig.net.documenttype.HTMLManifestDocumentType;
import com.altero.pugpig.net.documenttype.OPFPackageDocumentType;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.net.documenttype.PugpigPackageDocumentType;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentManagerTest {
    static final String PKG = "e138b5d7-af74-4c57-a30a-5a1f0095bc0e";
    static final String PAID = "5d783777-8b24-456f-844f-315dec830761";

    private PublisherServer server;
    private String base;
    private DocumentManager manager;
    private int changes;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The application's context and files folder are set by reflection, without initialising
        // the full application.
        setStatic(Application.class, "context", new WeakReference<Context>(context));
        setStatic(Application.class, "filesDir", context.getFilesDir());
        // Clearing the singletons makes sharedManager build a new manager for this test.
        setStatic(DocumentManager.class, "sharedInstance", null);
        setStatic(Library.class, "sharedInstance", null);
        // Registers every document type so that each source type in the feed has a handler.
        PugpigPackageDocumentType.register();
        AtomFeedDocumentType.register();
        HTMLManifestDocumentType.register();
        EPUBDocumentType.register();
        OPFPackageDocumentType.register();
        SingleFileDocumentType.register();
        server = PublisherServer.start(0);
        // Strips the feed path from the feed URL, leaving the server root that every expected URL
        // is built on.
        base = server.feedURL().replace(PublisherServer.FEED, "");
        manager = DocumentManager.sharedManager();
        // Looks up the observer method by the name "opdsChanged", so that method must keep this
        // name.
        NotificationCenter.addObserver(this, "opdsChanged", DocumentManager.OPDSChangedNotification, null);
        manager.loadEndpoint(server.feedURL());
        // Waits until the first feed load has posted its single change notification.
        waitUntil(() -> changes == 1);
    }

    @After
    public void tearDown() {
        // The notification center is static, so both this test and the replaced manager are
        // removed. Otherwise a later test would still notify them.
        NotificationCenter.removeObserver(this, null, null);
        NotificationCenter.removeObserver(manager, null, null);
        server.stop();
    }

    void opdsChanged() {
        changes++;
    }

    @Test
    public void feedBecomesSavedDocuments() throws Exception {
        // The server's feed has six entries.
        assertEquals(6, manager.documents().size());
        Document pkg = manager.documents().get(0);     // newest first
        assertEquals(PKG, pkg.uuid());
        assertEquals("The Package Issue", pkg.name());
        assertEquals("Two zipped parts with a feed of pages.", pkg.description());
        assertEquals("Sample Publisher", pkg.author());
        assertEquals(Date.from(Instant.parse("2024-06-01T00:00:00Z")), pkg.issueDate());
        assertEquals(Date.from(Instant.parse("2024-06-01T09:00:00Z")), pkg.updatedDate());
        assertEquals("News", pkg.categoryWithScheme("http://schema.pugpig.com/filtergroup#Section"));
        assertEquals(base + "covers/pkg.png", pkg.coverImageURL().toString());
        assertEquals(base + "issues/pkg/package.xml", pkg.sourceURL().toString());
        assertEquals("application/pugpigpkg+xml", pkg.sourceType());
        assertFalse(pkg.requiresAuthorisation());
        assertEquals(3, pkg.links().size());
        assertTrue(manager.documentWithUuid(PAID).requiresAuthorisation());

        // on the next start they come back from their files
        idle();
        NotificationCenter.removeObserver(manager, null, null);
        setStatic(DocumentManager.class, "sharedInstance", null);
        // This new manager is built without loading the feed, so it can only find the documents
        // from its saved files.
        manager = DocumentManager.sharedManager();
        assertEquals(6, manager.documents().size());
        assertEquals("The Package Issue", manager.documents().get(0).name());
    }

    @Test
    public void freeIssueDownloadsUpdatesFromCacheAndArchives() throws Exception {
        Document pkg = manager.documentWithUuid(PKG);
        assertTrue(pkg.download());
        waitUntil(() -> pkg.state() == 5);
        // Keeps the page's file so that its removal can be checked after archiving.
        File page = new File(pkg.dataSource().urlForPageNumber(1).getPath());

        // an update of the unchanged issue is answered 304 and served from the cache
        pkg.setUpdatedDate(new Date());
        assertEquals(1, pkg.state());
        assertTrue(pkg.download());
        waitUntil(() -> pkg.state() == 5);
        // The server log records "path status" for each request, which shows the package was
        // answered 304.
        assertTrue(server.requests().contains("/issues/pkg/package.xml 304"));
        assertEquals(2, pkg.dataSource().numberOfPages());

        // archive: the files go, the document is Downloadable again
        pkg.clearContent();
        waitUntil(() -> pkg.state() == 0);
        assertTrue(pkg.cache().isEmpty());
        assertFalse(page.exists());
    }

    @Test
    public void eachDocumentTypeDownloadsItsSampleIntoADataSource() throws Exception {
        // The last column is the expected file name of the last page, whose index is the page
        // count minus one.
        String[][] samples = {   // uuid, pages, last page's file name
                {"ab2b67ee-3b1a-4474-9aeb-95bd2e13178d", "2", "page2.html"},
                {"d178715e-236a-4303-8222-befb086baf83", "2", "chapter2.xhtml"},
                {"ceffb6a2-2f29-4be6-9e2c-fccb5b2ada36", "2", "chapter2.xhtml"},
                {"98382913-060c-4040-b58c-6e1c7c432bb9", "1", "page.html"}};
        for (String[] sample : samples) {
            Document doc = manager.documentWithUuid(sample[0]);
            assertTrue(doc.download());
            waitUntil(() -> doc.state() == 5);
            DocumentDataSource pages = doc.dataSource();
            int count = Integer.parseInt(sample[1]);
            // The uuid is the assertion message, so a failure names the sample.
            assertEquals(sample[0], count, pages.numberOfPages());
            File last = new File(pages.urlForPageNumber(count - 1).getPath());
            assertEquals(sample[2], last.getName());
            assertTrue(sample[0], last.isFile());
        }
    }

    @Test
    public void garbageCollectionKeepsOnlyWhatPagesNeed() throws Exception {
        // Registers the credentials that authorised() then gives the paid document.
        server.addPurchase("reader", "secret");
        Document paid = authorised(manager.documentWithUuid(PAID), "reader", "secret");
        URL stale = new URL(base + "issues/atom/old-story.html");
        // Caches data for a URL that no page of the issue uses, so that the collector has
        // something to remove.
        paid.cache().setData("old".getBytes(), stale);
        assertTrue(paid.download());
        waitUntil(() -> paid.state() == 5);
        waitUntil(() -> paid.coverImage() != null);    // the first call fetches it into the cache

        GarbageCollector.sharedGarbageCollector().gc(paid);
        File staleFile = new File(paid.cache().filePathForURL(stale));
        // The collector works in the background, so the test waits until the state is back at 5
        // and the stale file is gone.
        waitUntil(() -> paid.state() == 5 && !staleFile.exists());
        // The stale entry's companion ".plist" file is removed with it.
        assertFalse(new File(staleFile.getPath() + ".plist").exists());
        assertNotNull(paid.coverImage());
        for (String kept : new String[] {"content.xml", "story1.html", "story2.html", "story2.manifest", "style.css", "icon.png"})
            assertTrue(kept, new File(paid.cache().filePathForURL(new URL(base + "issues/atom/" + kept))).isFile());
    }

    @Test
    public void failedAssetMarksDownloadFailed() throws Exception {
        // These credentials were never registered, so the server answers 401.
        Document paid = authorised(manager.documentWithUuid(PAID), "reader", "not bought");
        assertTrue(paid.download());
        // Waits until the failure is recorded and no asset is still downloading.
        waitUntil(() -> paid.downloadFailed() && paid.numberOfDownloadingAssets() == 0);
        // Runs the pending main-looper tasks before the state is checked.
        idle();
        assertEquals(0, paid.state());
        assertTrue(server.requests().contains("/issues/atom/content.xml 401"));
    }

    @Test
    public void removingAnObserverTwiceStopsWatchingOnce() throws Exception {
        // Replaces the static target list so that this test starts with no observers.
        setStatic(NetworkReachability.class, "targets", new ArrayList<Object>());
        NetworkReachability.addObserver(this, "opdsChanged");
        NetworkReachability.removeObserver(this);
        // The test has no assertion: it passes if the second removal does not throw.
        NetworkReachability.removeObserver(this);
    }

    private static Document authorised(Document document, String userid, String password) {
        document.setAuthUserid(userid);
        document.setAuthPassword(password);
        document.setHasAuthorisation(true);
        return document;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
