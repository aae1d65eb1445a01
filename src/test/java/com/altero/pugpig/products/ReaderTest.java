/*
 * Robolectric tests of the reader as reached from the library. setUp starts a fresh app against a
 * local PublisherServer, opens the start screen and downloads "The Package Issue" by pressing its
 * button until it reads Read. Each test then drives one path from there: opening pages and toolbar
 * actions, the shop and browser, deep links, config features, archiving, the contents drawer and
 * tiles editing. The helpers find menu items by title, read the current WebView and its last URL,
 * and advance the main looper by set times. Tests that change static config or class settings undo
 * them in finally.
 */
package com.altero.pugpig.products;

import static com.altero.pugpig.TestSupport.launchAppAfresh;
import static com.altero.pugpig.TestSupport.find;
import static com.altero.pugpig.TestSupport.issueButton;
import static com.altero.pugpig.TestSupport.started;
import static com.altero.pugpig.TestSupport.startedController;
import static com.altero.pugpig.TestSupport.signIn;
import static com.altero.pugpig.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.ShoppingViewController;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.ui.tiles.RecyclerViewAdapter;
import com.altero.pugpig.ui.tiles.TableOfContents;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import publisher.PublisherServer;

/** The reader joined to the library: from StartViewController to DocumentViewController and back. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Edition ID of The Package Issue as given in deep links.
     */
    private static final String PKG = "e138b5d7-af74-4c57-a30a-5a1f0095bc0e";
    private PublisherServer server;
    private StartViewController start;

    @Before
    public void setUp() throws Exception {
        launchAppAfresh();
        server = PublisherServer.start(0);
        ((AppDelegate)Application.delegate()).resetActiveEndpoint(server.feedURL());
        start = Robolectric.buildActivity(StartViewController.class).setup().get();
        // The issue list fills in after the feed loads, so the test polls before pressing; the
        // press downloads the issue, and the button turns to Read when done.
        waitUntil(() -> button("The Package Issue") != null);
        button("The Package Issue").performClick();
        waitUntil(() -> "Read".equals(button("The Package Issue").getText().toString()));
    }

    @After
    public void tearDown() {
        // DocumentManager's shared instance is removed as an observer, with null name and object,
        // before the server stops.
        NotificationCenter.removeObserver(DocumentManager.sharedManager(), null, null);
        server.stop();
    }

    @Test
    public void downloadedIssueOpensPagesTakesNightModeAndTextSizeScrapbooksAndGoesBack() throws Exception {
        // the scrapbook opens empty from the start screen's toolbar
        tapToolbar("Scrapbook");
        // Before anything is saved, the scrapbook's data source has no pages.
        assertEquals(0, started(ScrapbookingViewController.class).pageControl().dataSource().numberOfPages());

        // Signing in before opening the issue is what puts the user's info into the page script
        // checked below.
        signIn(server);
        button("The Package Issue").performClick();
        DocumentViewController reader = started(DocumentViewController.class);
        // A freshly opened issue starts at page index 0, whose file is page1.html.
        assertEquals(0, reader.pageControl().pageNumber());
        assertEquals(0xFF37474F, reader.toolbar().backgroundColor());
        assertTrue(shown(reader).endsWith("page1.html"));
        reader.pageControl().setPageNumber(1);
        assertTrue(shown(reader).endsWith("page2.html"));
        // The second page is the only one of the two with audio tracks.
        assertTrue(reader._audioControl.pageNumberHasTracks(1) && !reader._audioControl.pageNumberHasTracks(0));

        WebView page = page(reader);
        // Robolectric's WebView loads nothing, so the finish callback is called by hand before the
        // toolbar actions script the page.
        shadowOf(page).getWebViewClient().onPageFinished(page, shown(reader));
        tapToolbar(reader.toolbar(), "Night mode");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\"pp-is-nightmode\")"));
        // the signed-in user's info reaches the page as JSON
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\"ppUserInfo\":{\"http:\\/\\/schema.pugpig.com\\/custom_analytics\\/UserID\":[\"reader\"]"));
        tapToolbar(reader.toolbar(), "Text size");
        // Text size sets the page's text zoom to 115.
        assertEquals(115, page.getSettings().getTextZoom());

        // the page saved to the scrapbook shows in the scrapbook screen
        reader.actionSheetClickedButtonAtIndex(new CharSequence[]{"Add to scrapbook"}, 0);
        // The save goes on after the call returns, so the looper is run for 1.5 s before the
        // scrapbook is opened.
        idleFor(1500);
        reader.actionSheetClickedButtonAtIndex(new CharSequence[]{"Go to scrapbook"}, 0);
        ScrapbookingViewController scrapbook = started(ScrapbookingViewController.class);
        assertEquals(1, scrapbook.pageControl().dataSource().numberOfPages());
        assertTrue(shown(scrapbook).endsWith("page2.html"));

        // back leaves the full page for the synopsis, then returns to the library
        while (nextStarted() != null) ;
        // The first back leaves the full page and starts nothing.
        reader.onBackPressed();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // The second back returns to the library by starting StartViewController.
        reader.onBackPressed();
        assertEquals(StartViewController.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void shopLinkListsTheIssuesProductsAndOpensOneInTheBrowser() throws Exception {
        button("The Package Issue").performClick();
        DocumentViewController reader = started(DocumentViewController.class);
        WebView page = page(reader);
        // The shop link carries the product list id; handing it to the WebView client opens
        // ShoppingViewController.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "pugpig://browseproductlist?id=pkg-print");
        ShoppingViewController shop = started(ShoppingViewController.class);
        // The list loads after the screen starts, so the test waits for one known product before
        // tapping another; the tap goes to the row, which is the text's parent.
        waitUntil(() -> find(shop.view(), v -> v instanceof TextView && ((TextView)v).getText().toString().equals("Front page mug")) != null);
        ((View)find(shop.view(), v -> v instanceof TextView && ((TextView)v).getText().toString().equals("Front page print")).getParent()).performClick();
        BrowserViewController browser = started(BrowserViewController.class);
        // The browser shows its action bar with the home-as-up flag set.
        assertTrue(browser.getActionBar().isShowing() && (browser.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        WebView web = (WebView)find(browser.view(), v -> v instanceof WebView);
        // The print product opens the issue's shop page at its #print fragment.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/issues/pkg/shop.html#print"));
        // the Browse item opens the page outside unless the app turns that off
        Menu menu = new MenuBuilder(browser);
        browser.onCreateOptionsMenu(menu);
        browser.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(2).isEnabled());
        browser.setCanOpenExternalBrowser(false);
        // The menu has to be prepared again for the change to show in the item's enabled state.
        browser.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(2).isEnabled());
    }

    @Test
    public void deepLinksOpenAnIssueAtItsPageAndTheScreensOrTheStart() throws Exception {
        // editionID picks the issue and pageURL picks the page, so the reader opens at index 1.
        link("com.bririren.aaandroid://content?editionID=" + PKG + "&pageURL=issues/pkg/page2.html");
        DocumentViewController reader = started(DocumentViewController.class);
        assertEquals(1, reader.pageControl().pageNumber());
        assertTrue(shown(reader).endsWith("page2.html"));

        link("com.bririren.aaandroid://settings");
        assertEquals(SettingsViewController.class.getName(), nextStarted().getComponent().getClassName());
        // An unknown scheme or edition falls back to the start screen.
        link("x://content?editionID=nope");
        assertEquals(StartViewController.class.getName(), nextStarted().getComponent().getClassName());
        // Without "//" the URI has no host, so it also falls back to the start screen.
        link("com.bririren.aaandroid:settings");    // no host
        assertEquals(StartViewController.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void reopenedAfterTheReturnToFrontPageTimeoutTheIssueStartsAtItsFrontPage() throws Exception {
        // Writes straight into the live Features dictionary; finally removes the key so later
        // tests see the shipped config.
        features().setObject(1, "Return to front page timeout");
        try {
            button("The Package Issue").performClick();
            ActivityController<DocumentViewController> reader = startedController(DocumentViewController.class);
            reader.get().pageControl().setPageNumber(1);
            // Destroying the controller makes the next press build a new reader, which must decide
            // its start page again.
            reader.pause().stop().destroy();
            // Real time has to pass for the timeout to apply, so the thread sleeps rather than
            // advancing the looper.
            Thread.sleep(2100);
            button("The Package Issue").performClick();
            assertEquals(0, started(DocumentViewController.class).pageControl().pageNumber());
        } finally {
            features().removeObjectForKey("Return to front page timeout");
        }
    }

    @Test
    public void reopenedInContinuousModeTheIssueKeepsItsLevelOnTheNavigationStack() throws Exception {
        continuousMode("Continuous");
        try {
            button("The Package Issue").performClick();
            ActivityController<DocumentViewController> reader = startedController(DocumentViewController.class);
            // Opening the issue in Continuous mode puts exactly one level on the navigation stack,
            // and reopening must not add a second.
            assertEquals(1, reader.get()._navigationStack.size());
            reader.pause().stop().destroy();
            button("The Package Issue").performClick();
            assertEquals(1, started(DocumentViewController.class)._navigationStack.size());
        } finally {
            continuousMode(null);
        }
    }

    /**
     * Returns the Features dictionary inside PPConfig's private config map. It is the live object,
     * so edits through it change the running config.
     */
    private static Dictionary features() throws Exception {
        Field config = PPConfig.class.getDeclaredField("_configDict");
        config.setAccessible(true);
        return (Dictionary)((Dictionary)config.get(PPConfig.sharedConfig())).objectForKey("Features");
    }

    /** Sets the Mode feature, or removes it for null, and lets the config read it again. */
    private static void continuousMode(String mode) throws Exception {
        if (mode == null)
            features().removeObjectForKey("Mode");
        else
            features().setObject(mode, "Mode");
        // PPConfig keeps the derived continuous-publishing flag; nulling it makes the next read
        // take the new Mode value.
        Field cached = PPConfig.class.getDeclaredField("_continuousPublishing");
        cached.setAccessible(true);
        cached.set(PPConfig.sharedConfig(), null);
    }

    @Test
    public void archiveFromTheFullPageToolbarLeavesTheReaderAndTheLibraryShowsDownload() throws Exception {
        button("The Package Issue").performClick();
        DocumentViewController reader = started(DocumentViewController.class);
        // Archive is tapped from the full-page toolbar, so the reader must start in full-page
        // mode.
        assertTrue(reader.pageControl().isFullPageMode());
        tapToolbar(reader.toolbar(), "Archive");
        ((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the archive removes the download, and the library button goes back to
        // Download.
        waitUntil(() -> "Download".equals(button("The Package Issue").getText().toString()));
    }

    @Test
    public void contentsButtonOpensAndClosesTheDrawerOnItsBackgroundWithTheCurrentPageHighlighted() throws Exception {
        button("The Package Issue").performClick();
        DocumentViewController reader = started(DocumentViewController.class);
        View drawer = reader.tableOfContentsContainer();
        DrawerLayout drawers = (DrawerLayout)drawer.getParent();
        // The first ImageButton in the reader's toolbar is taken as the contents button.
        View contents = find(reader.toolbar(), v -> v instanceof ImageButton);
        contents.performClick();
        slide(drawers);
        assertTrue(drawers.isDrawerOpen(drawer));
        // The drawer has a white background.
        assertEquals(0xffffffff, ((ColorDrawable)drawer.getBackground()).getColor());
        TableOfContentsControl list = (TableOfContentsControl)find(drawer, v -> v instanceof TableOfContentsControl);
        // Row 0 is the current page, so its view carries the highlight colour.
        assertEquals(0xff1565c0, ((ColorDrawable)list.getAdapter().getView(0, null, list).getBackground()).getColor());
        contents.performClick();
        slide(drawers);
        assertFalse(drawers.isDrawerOpen(drawer));
    }

    @Test
    public void tilesEditShowsTheDragHandlesAndADragReordersTheSections() throws Exception {
        // Switches the contents to the tiles provider for this test; finally resets the field so
        // other tests get the default.
        ContentViewController.cachedTableOfContentsProviderClass = TableOfContents.class;
        try {
            button("The Package Issue").performClick();
            DocumentViewController reader = started(DocumentViewController.class);
            View drawer = reader.tableOfContentsContainer();
            RecyclerView list = (RecyclerView)find(drawer, v -> v instanceof RecyclerView);
            tapToolbar((PPToolbar)find(drawer, v -> v instanceof PPToolbar), "Edit");
            // Half a second of looper time lets the Edit mode's changes reach the rows before the
            // handle is read.
            idleFor(500);
            View handle = list.getChildAt(0).findViewById(R.id.drag_section);
            assertEquals(View.VISIBLE, handle.getVisibility());
            // The handle's bounds are mapped into the list's coordinates so the touch lands on its
            // centre.
            android.graphics.Rect at = new android.graphics.Rect(0, 0, handle.getWidth(), handle.getHeight());
            list.offsetDescendantRectToMyCoords(handle, at);
            // One pixel above the second row's bottom, so the drag ends inside that row.
            int below = list.getChildAt(1).getBottom() - 1;
            // Down, move and up at the same x make one drag from the first row's handle to the
            // second row.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at.centerX(), below, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.centerX(), below, 0));
            // After the drag, the first section's title is Culture.
            assertEquals("Culture", ((RecyclerViewAdapter)list.getAdapter()).sections().get(0).title());
        } finally {
            ContentViewController.cachedTableOfContentsProviderClass = null;
        }
    }

    private void link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Runs DeepLinkHelper with the VIEW intent; the activity it starts is read afterwards
        // through nextStarted.
        Robolectric.buildActivity(DeepLinkHelper.class, intent).setup();
    }

    private void tapToolbar(String title) {
        tapToolbar(start.toolbar, title);
    }

    /**
     * Performs every item whose title matches, not just the first, and does nothing if no title
     * matches.
     */
    private static void tapToolbar(PPToolbar toolbar, String title) {
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(menu.getItem(i).getTitle().toString()))
                ((MenuBuilder)menu).performItemAction(menu.getItem(i), 0);
    }

    /**
     * Each call takes the next started activity off Robolectric's queue, so calling it again moves
     * on to the one after.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String shown(ContentViewController reader) {
        return shadowOf(page(reader)).getLastLoadedUrl();
    }

    private static WebView page(ContentViewController reader) {
        // Assumes the current page view is a WebView; the cast fails otherwise.
        return (WebView)reader.pageControl().innerPagedDocControlEx().currentPageView();
    }

    private Button button(String issue) {
        return issueButton(start, issue);
    }

    /** Robolectric draws no frames, so the drawer's slide is moved on here as drawing would. */
    private static void slide(DrawerLayout drawers) {
        // Five 100 ms steps, with computeScroll after each, move the drawer's slide on to its end.
        for (int i = 0; i < 5; i++) {
            idleFor(100);
            drawers.computeScroll();
        }
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due, without real waiting.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

}
