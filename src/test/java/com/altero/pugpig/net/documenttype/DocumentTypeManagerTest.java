/*
 * Tests DocumentTypeManager's MIME-type registry. A later registerClass for the same type replaces
 * the earlier class. delegateForType makes a new instance on each call and runs its init. A null
 * or unregistered type gives null. The PPC document types end up bound to their parents' MIME
 * types whichever of the pair registers first.
 */
package com.altero.pugpig.net.documenttype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentTypeManagerTest {

    /**
     * A do-nothing delegate whose init records that it ran, so the test can tell that
     * delegateForType initialised the instance it returned.
     */
    static class Plain implements DocumentTypeDelegate {
        boolean initialised;
        protected Object init() { initialised = true; return this; }
        public void documentReset(Document d) { }
        public boolean documentDidFinishDownloadingSourceURL(Document d, URL u, URLResponse r, Dictionary i) { return true; }
        public boolean documentDidFinishDownloadingAssetURL(Document d, URL u, URLResponse r, Dictionary i) { return true; }
        public void documentDidReceivePartOfURL(Document d, URL u, Dictionary i, float f) { }
        public DocumentDataSource dataSourceForDocument(Document d) { return null; }
    }

    /**
     * A second class is needed so the replacement of Plain's registration shows in getClass.
     */
    static class Other extends Plain { }

    @Test
    public void lastRegistrationWinsAndEachCallMakesANewInitialisedDelegate() {
        DocumentTypeManager manager = DocumentTypeManager.sharedManager();
        manager.registerClass(Plain.class, "test/type");
        manager.registerClass(Other.class, "test/type");
        DocumentTypeDelegate first = manager.delegateForType("test/type");
        DocumentTypeDelegate second = manager.delegateForType("test/type");
        assertEquals(Other.class, first.getClass());
        // Two lookups of the same type give two distinct objects, not a cached one.
        assertNotSame(first, second);
        assertTrue(((Plain)first).initialised);
        // Both null and an unregistered type give null.
        assertNull(manager.delegateForType(null));
        assertNull(manager.delegateForType("test/unknown"));

        // The PPC types take their parents' MIME types whichever register() runs first.
        PPCAtomFeedDocumentType.register();
        AtomFeedDocumentType.register();
        HTMLManifestDocumentType.register();
        PPCHTMLManifestDocumentType.register();
        assertEquals(PPCAtomFeedDocumentType.class, manager.delegateForType("application/atom+xml").getClass());
        assertEquals(PPCHTMLManifestDocumentType.class, manager.delegateForType("text/cache-manifest").getClass());
    }
}
