/*
 * Tests the paged document control against three local HTML pages laid out at 320×480. It covers
 * moving between pages, the loaded-page action and page-number observation, saving and restoring
 * position, passing links and commands to a delegate, and text zoom from stored preferences. The
 * test object is both observer and action target, logging into seen, and reads which URL a page
 * loaded through Robolectric's WebView shadow.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebViewClient;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.Dictionary;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagedDocControlExTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Page file URLs in order, so a list index equals the page number.
     */
    private final ArrayList<URL> pages = new ArrayList<URL>();
    private final ArrayList<Object> seen = new ArrayList<Object>();
    private PagedDocControlEx pager;

    @Before
    public void setUp() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            File page = folder.newFile("page" + i + ".html");
            Files.write(page.toPath(), ("<html><body>Page " + i + "</body></html>").getBytes("UTF-8"));
            pages.add(page.toURI().toURL());
        }
        pager = new PagedDocControlEx(RuntimeEnvironment.getApplication());
        pager.setDataSource(new DocumentDataSource() {
            public int numberOfPages() { return pages.size(); }
            public URL urlForPageNumber(int pageNumber) { return pages.get(pageNumber); }
            public int pageNumberForURL(URL url) { return pages.indexOf(url); }
        });
        pager.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                      View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 320, 480);
    }

    // Control event target and observer
    public void pageLoaded(URL url) { seen.add(url); }

    public void observeValueForKeyPath(String key, Object object, Dictionary change, Object context) {
        seen.add(key + " " + change.objectForKey("new"));
    }

    private String shownURL() {
        // The shadow records the last URL handed to loadUrl on the current page's WebView.
        return shadowOf((WebView)pager.currentPageView()).getLastLoadedUrl();
    }

    @Test
    public void showsAndMovesBetweenPages() {
        assertEquals(pages.get(0).toString(), shownURL());

        pager.addObserver(this, "pageNumber", 1, null);
        pager.addActionForControlEvents(this, "pageLoaded", 1048576);
        pager.setPageNumber(2);
        // Pages sit one view width apart: page 2 × 320 px = 640.
        assertEquals(640, pager.getScrollX());
        assertEquals(pages.get(2).toString(), shownURL());
        WebView page = (WebView)pager.currentPageView();
        // Calling onPageFinished by hand completes the load, after which the pageLoaded action
        // logs the page URL.
        shadowOf(page).getWebViewClient().onPageFinished(page, shownURL());
        pager.setPageNumber(9);                        // past the end: stays on the last page
        // Only one page change is logged: the request for 9 ends on page 2 again, so nothing new
        // is reported.
        assertEquals(Arrays.asList("pageNumber 2", pages.get(2)), seen);

        // savePosition gives a value that is handed back unchanged to restorePosition.
        Object position = pager.savePosition();
        pager.setPageNumber(0);
        pager.restorePosition(position);
        assertEquals(2, pager.pageNumber());
    }

    @Test
    public void linksAndCommandsGoToTheDelegate() {
        pager.setDelegate(new PPPagedDocControlDelegate() {
            public boolean documentDidClickLink(PagedDocControl doc, URL url) { seen.add("link " + url); return false; }
            public void documentDidExecuteCommand(PagedDocControl doc, URL url) { seen.add("command " + url); }
            public boolean documentDidRequestClose() { seen.add("close"); return true; }
        });
        WebView page = (WebView)pager.currentPageView();
        WebViewClient client = shadowOf(page).getWebViewClient();

        // A link the delegate leaves to the pager and that names a page moves there.
        assertTrue(client.shouldOverrideUrlLoading(page, pages.get(1) + "#top"));
        assertEquals(1, pager.pageNumber());
        // This first command is not logged, so it never reaches the delegate.
        client.shouldOverrideUrlLoading(page, "pugpig://onImageClick/fig1");   // image viewing is off
        pager.setImageViewingEnabled(true);
        client.shouldOverrideUrlLoading(page, "pugpig://onImageClick/fig1");
        // close goes to documentDidRequestClose rather than documentDidExecuteCommand.
        client.shouldOverrideUrlLoading(page, "pugpig://close");
        assertEquals(Arrays.asList("link " + pages.get(1) + "#top", "command pugpig://onImageClick/fig1", "close"), seen);
    }

    @Test
    public void coverControlTakesPagesBeforeItIsAttached() {
        PPPagedDocControlWithCover cover = new PPPagedDocControlWithCover(RuntimeEnvironment.getApplication());
        cover.setDataSource(pager.dataSource());
        // Setting a data source before attachment leaves the cover control visible.
        assertEquals(View.VISIBLE, cover.getVisibility());
    }

    @Test
    public void fontSizeComesFromUserDefaults() {
        // commit writes synchronously, so the value is stored before the pager reads it.
        Application.preferences().edit().putFloat("fontSize", 150).commit();
        pager.initFontSizeFromUserDefaults();
        assertEquals(150, pager.fontSize(), 0);
        // The font size of 150 is applied as the WebView's text zoom percentage.
        assertEquals(150, ((WebView)pager.currentPageView()).getSettings().getTextZoom());
    }
}
