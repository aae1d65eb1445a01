package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class KGAnalyticsHelperTest {
    static final String PKG = "e138b5d7-af74-4c57-a30a-5a1f0095bc0e";

    @Test
    public void backEndsFromConfigTrackDownloadsAndPageViews() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        PPConfig.setSharedConfig(null);
        PublisherServer server = PublisherServer.start(0);
        try {
            KGAnalyticsManager manager = (KGAnalyticsManager) new KGAnalyticsManager().init();
            KGAnalyticsHelper.createSharedInstanceWithConfig(manager);
            DocumentManager.sharedManager().loadEndpoint(server.feedURL());
            waitUntil(() -> DocumentManager.sharedManager().documentWithUuid(PKG) != null);

            final Document pkg = DocumentManager.sharedManager().documentWithUuid(PKG);
            pkg.download();
            waitUntil(() -> pkg.state() == 5);
            assertLogged("Pugpig", "EVENT: Download Start: The Package Issue");
            assertLogged("Pugpig", "EVENT: Download End: The Package Issue");
            assertLogged("GAv4", "&ea=DownloadCompleted", "&ec=/Internal", "&el=" + PKG);
            waitUntil(() -> ParseInstallation.getCurrentInstallation().getList("channels").contains("DownloadCompleted-" + PKG));

            final DocumentDataSource pages = pkg.dataSource();
            PagedDocControl page = new PagedDocControl() {
                public DocumentDataSource dataSource() { return pages; }
                public int pageNumber() { return 1; }
                public String stringByEvaluatingScript(String js) { return null; }
                public void addObserver(Object observer, String key, int options, Object context) {}
                public void removeObserver(Object observer, String key) {}
                public void willChangeValueForKey(String key) {}
                public void didChangeValueForKey(String key) {}
            };
            manager.trackViewWillAppear(null);
            manager.setPageViewInPageControl(page, pkg);
            manager.trackViewWillDisappear(null);
            String id = ((DocumentExtendedDataSource) pages).uniqueIdForPageNumber(1);
            assertLogged("Pugpig", "SCREEN: /Edition/PageView/" + PKG + "/" + id + "\n", "0002");
            assertLogged("GAv4", "&t=screenview", "&cd=/Edition/PageView/" + PKG + "/" + id + ",",
                         "&cd5=The Package Issue", "&cd8=0002");
            assertLogged("Quantcast", "stop", "/Edition/PageView." + PKG + "." + id);
        } finally {
            server.stop();
        }
    }

    private static void assertLogged(String tag, String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (Arrays.stream(parts).allMatch(item.msg::contains))
                return;
        throw new AssertionError(tag + " logged no " + Arrays.toString(parts));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
