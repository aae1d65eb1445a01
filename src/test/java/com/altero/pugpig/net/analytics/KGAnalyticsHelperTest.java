/*
 * Tests analytics tracking from end to end. A publisher server feeds the document manager, a
 * download and page views are tracked, and the messages each back end writes to the Robolectric
 * log are checked under its tag. Clearing the shared config selects the back ends built from the
 * default configuration. Page-view controls are dynamic proxies that answer only a data source and
 * a page number.
 */
package com.altero.pugpig.net.analytics;

import static com.altero.pugpig.TestSupport.setStatic;
import static com.altero.pugpig.TestSupport.signIn;
import static com.altero.pugpig.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.*;
import com.altero.pugpig.ui.*;
import com.altero.pugpig.util.Dictionary;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class KGAnalyticsHelperTest {
    static final String PKG = "e138b5d7-af74-4c57-a30a-5a1f0095bc0e";
    static final String PAID = "5d783777-8b24-456f-844f-315dec830761";

    @Test
    public void backEndsFromConfigTrackDownloadsAndPageViews() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        // With no shared config set, the manager builds its back ends from the default
        // configuration.
        PPConfig.setSharedConfig(null);
        PublisherServer server = PublisherServer.start(0);
        KGAnalyticsManager manager = (KGAnalyticsManager) new KGAnalyticsManager().init();
        // Makes the manager the shared helper, so that document events reach it.
        KGAnalyticsHelper.createSharedInstanceWithConfig(manager);
        DocumentManager.sharedManager().loadEndpoint(server.feedURL());
        waitUntil(() -> DocumentManager.sharedManager().documentWithUuid(PKG) != null);

        Document pkg = DocumentManager.sharedManager().documentWithUuid(PKG);
        pkg.download();
        waitUntil(() -> pkg.state() == 5);
        assertTrue(logged("Pugpig").contains("EVENT: Download End: The Package Issue"));
        assertTrue(logged("GAv4").matches("(?s).*&ea=DownloadCompleted, &ec=/Internal, &el=" + PKG + ".*"));
        // The Parse installation's channels are subscribed in the background, so the test waits
        // for the completion channel.
        waitUntil(() -> ParseInstallation.getCurrentInstallation().getList("channels").contains("DownloadCompleted-" + PKG));
        // a signed-in reader's Atom issue: after its download the garbage collector takes it to 6 and back to 5
        signIn(server);
        Document paid = DocumentManager.sharedManager().documentWithUuid(PAID);
        paid.authoriseAndDownload();
        waitUntil(() -> paid.state() == 5);
        // Splitting on the event text and subtracting one counts its occurrences. Because the log
        // ends with a newline, the last piece is never a dropped empty one. The count must be 1,
        // even though the document passes state 5 twice.
        assertEquals(1, logged("GAv4").split("&ea=DownloadCompleted, &ec=/Internal, &el=" + PAID).length - 1);
        server.stop();

        // Answers dataSource and page 1, and gives null for any other method.
        PagedDocControl page = (PagedDocControl) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {PagedDocControl.class},
            (proxy, method, args) -> method.getName().equals("dataSource") ? pkg.dataSource() : method.getName().equals("pageNumber") ? (Object) 1 : null);
        // The page view is set between will-appear and will-disappear, and the screen is logged as
        // the view disappears.
        manager.trackViewWillAppear(null);
        manager.setPageViewInPageControl(page, pkg);
        manager.trackViewWillDisappear(null);
        String id = ((DocumentExtendedDataSource) pkg.dataSource()).uniqueIdForPageNumber(1);
        // The screen name ends with the page's unique id, and page number 1 is written as 0002.
        assertTrue(logged("Pugpig").matches("(?s).*SCREEN: /Edition/PageView/" + PKG + "/" + id + "\n.*=0002.*"));
        assertTrue(logged("GAv4").matches("(?s).*&cd=/Edition/PageView/" + PKG + "/" + id + ",.*&cd8=0002, .*&t=screenview.*"));
        assertTrue(logged("Quantcast").matches("(?s).*stop appLabels=.*/Edition/PageView." + PKG + "." + id + ".*"));

        // a page of a data source without unique ids is named by its file
        DocumentDataSource plain = (DocumentDataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DocumentDataSource.class},
            (proxy, method, args) -> method.invoke(pkg.dataSource(), args));
        manager.setPageViewInPageControl((PagedDocControl) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {PagedDocControl.class},
            (proxy, method, args) -> method.getName().equals("dataSource") ? plain : method.getName().equals("pageNumber") ? (Object) 1 : null), pkg);
        String file = new File(pkg.dataSource().urlForPageNumber(1).getPath()).getName();
        // Without a unique id, the screen name ends with the page file's name.
        assertTrue(logged("Pugpig").contains("SCREEN: /Edition/PageView/" + PKG + "/" + file + "\n"));

        // a page's "trackAnalyticsEvent" with a number sends it as the event's value
        manager.trackCustomHTMLInteraction("quiz=3");
        // "quiz=3" splits into label quiz and value 3.
        assertTrue(logged("GAv4").matches("(?s).*&ea=CustomHTMLInteraction, .*&el=quiz, &ev=3.*"));
    }

    @Test
    public void aShortClassNameGivesItsBackEndBeforeTheHelperExists() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        // Clears the shared helper to show that the lookup works without it.
        setStatic(KGAnalyticsHelper.class, "sharedInstance", null);
        // The bare class name resolves to the back end of that name in the analytics package.
        assertTrue(KGAnalyticsHelper.customAnalyticsClass("KGLogAnalytics", new Dictionary()) instanceof KGLogAnalytics);
    }

    private static String logged(String tag) {
        // Joins every message logged under the tag, one per line. The (?s) flag in the regexes
        // lets "." span these newlines.
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            all.append(item.msg).append('\n');
        return all.toString();
    }
}
