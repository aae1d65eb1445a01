/*
 * Drives StartViewController against a PublisherServer started afresh for each test. The tests
 * cover the issue library, download retries, feed switching, the message shown when the server is
 * down, and that a recreated slideshow on a large screen holds one slideshow fragment. launch()
 * points the app's active endpoint at the feed before building the activity and keeps its
 * controller for tearDown to destroy. items() reads issue names and state buttons from the
 * picker's children. Tests wait with waitUntil, or sleep and then idle the main looper, before
 * checking what the screen shows.
 */
package com.altero.pugpig.products;

import static com.altero.pugpig.TestSupport.launchAppAfresh;
import static com.altero.pugpig.TestSupport.find;
import static com.altero.pugpig.TestSupport.setStatic;
import static com.altero.pugpig.TestSupport.started;
import static com.altero.pugpig.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.products.slideshow.SlideshowFragment;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.TableView;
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

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class StartViewControllerTest {
    private static final String PKG = "e138b5d7-af74-4c57-a30a-5a1f0095bc0e";
    private PublisherServer server;
    private ActivityController<StartViewController> controller;

    @Before
    public void setUp() throws Exception {
        launchAppAfresh();
        // Port 0 lets the system choose a free port; tests reach it through feedURL() and port().
        server = PublisherServer.start(0);
    }

    @After
    public void tearDown() {
        // controller is set only once a test calls launch(), so tests that never launch skip this.
        if (controller != null)
            controller.destroy();
        NotificationCenter.removeObserver(DocumentManager.sharedManager(), null, null);
        // The server stops last, after the screen that used it has been destroyed.
        server.stop();
    }

    @Test
    public void libraryDownloadsAFreeIssueAndFilters() throws Exception {
        StartViewController start = launch(server.feedURL());
        // Six is the count of four-child issue items in the picker; other children of the picker
        // are not counted.
        waitUntil(() -> items(start).size() == 6);
        Map<String, Button> items = items(start);
        // Before anything is fetched, a free issue offers Download and a paid one offers Buy.
        assertEquals("Download", items.get("The Package Issue").getText().toString());
        assertEquals("Buy", items.get("The Subscribers' Issue").getText().toString());

        // a tap on a free issue's button downloads it; its button follows the state
        items.get("The Package Issue").performClick();
        // The label changes at once on the click, before the download finishes; waitUntil then
        // polls for the finished state.
        assertEquals("Downloading...", items(start).get("The Package Issue").getText().toString());
        waitUntil(() -> "Read".equals(items(start).get("The Package Issue").getText().toString()));

        // the tabs narrow the library
        tab(start, "Downloaded").performClick();
        // items() builds a LinkedHashMap, so keySet() keeps the picker's order and the string
        // comparison also checks the order of the issues.
        assertEquals("[The Package Issue]", items(start).keySet().toString());
        tab(start, "News").performClick();
        // News leaves three of the six issues, the downloaded one among them.
        assertEquals("[The Package Issue, The Subscribers' Issue, The Single Page Issue]", items(start).keySet().toString());
    }

    @Test
    public void failedPagesAreRetriedIntoTheIssueChosenNotTheCentredOne() throws Exception {
        StartViewController start = launch(server.feedURL());
        waitUntil(() -> items(start).size() == 6);
        items(start).get("The Package Issue").performClick();    // the centred issue
        waitUntil(() -> "Read".equals(items(start).get("The Package Issue").getText().toString()));

        // The Manifest Issue becomes the chosen issue while The Package Issue stays the centred
        // one.
        tap(items(start).get("The Manifest Issue"));
        waitUntil(() -> "Read".equals(items(start).get("The Manifest Issue").getText().toString()));
        Document chosen = DocumentManager.sharedManager().documentWithUuid("ab2b67ee-3b1a-4474-9aeb-95bd2e13178d");
        // Pointing the chosen issue at a page the server does not have forces failures, which must
        // be retried into this document.
        chosen.downloadURL(new URL("http://127.0.0.1:" + server.port() + "/issues/manifest/missing.html"));
        waitUntil(() -> PPDocumentUtils.downloadFailed(chosen));
        // retried twice, then reported
        assertEquals(3, server.requestCount("/issues/manifest/missing.html"));
        // The centred issue must show no failed download and still read as Read.
        assertFalse(PPDocumentUtils.downloadFailed(DocumentManager.sharedManager().documentWithUuid(PKG)));
        assertEquals("Read", items(start).get("The Package Issue").getText().toString());
    }

    @Test
    public void theChosenFeedLoadsAndTheStartScreenNamesIt() throws Exception {
        // The two feeds added below are taken off the end again in finally, so later tests see the
        // list as it was.
        ArrayList feeds = PPConfig.sharedConfig().endpoints();
        feeds.add(Dictionary.withObjectsAndKeys("First feed", "Name", server.feedURL(), "URL"));
        // The query string gives the same server a second, distinct feed URL, which serves the
        // same six issues.
        feeds.add(Dictionary.withObjectsAndKeys("Second feed", "Name", server.feedURL() + "?second", "URL"));
        try {
            StartViewController start = launch(server.feedURL());
            // The toolbar shows the matching endpoint's name, not its URL.
            assertEquals("First feed", start.toolbar.getTitle().toString());
            start.toolbar.performClick();
            FeedPickerViewController picker = started(FeedPickerViewController.class);
            // find() returns the first view in the decor tree that is a TableView; here that is
            // the rows' ListView.
            ListView rows = (ListView)find(picker.getWindow().getDecorView(), v -> v instanceof TableView);
            // Row 2 holds the second added feed, as the next assertion checks; the row's first
            // child is its name label.
            TextView second = (TextView)((ViewGroup)rows.getChildAt(2)).getChildAt(0);
            assertEquals("Second feed", second.getText().toString());
            // An alpha of 255 means the label is drawn fully opaque, not dimmed.
            assertEquals(255, Color.alpha(second.getCurrentTextColor()));

            // Position and id are both 2, the same row read above.
            rows.performItemClick(rows.getChildAt(2), 2, 2);
            assertEquals(server.feedURL() + "?second", ((AppDelegate)Application.delegate()).activeEndpoint());
            // back at the start screen, which names the chosen feed and shows its issues
            Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(StartViewController.class.getName(), home.getComponent().getClassName());
            assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            // Taking the existing activity through pause, stop, restart, start and resume imitates
            // returning to it.
            controller.pause().stop().restart().start().resume();
            idle();
            assertEquals("Second feed", start.toolbar.getTitle().toString());
            waitUntil(() -> items(start).size() == 6);
        } finally {
            // Two removals from the end undo exactly the two adds, even if the test failed midway.
            feeds.remove(feeds.size() - 1);
            feeds.remove(feeds.size() - 1);
        }
    }

    @Test
    public void feedServerDownShowsTheErrorBox() throws Exception {
        // Stopping the server before launch leaves nothing listening at the feed URL, so the load
        // fails.
        server.stop();
        StartViewController start = launch(server.feedURL());
        // A real 300 ms sleep gives the failed request time to come back before idle() delivers
        // the result to the screen.
        Thread.sleep(300);
        idle();
        assertTrue(start.documentPicker.documents().isEmpty());
        // With no documents, the picker's first child is the message box, and the box's first
        // child holds the text.
        ViewGroup box = (ViewGroup)start.documentPicker.getChildAt(0);
        assertEquals("No issues available", ((TextView)box.getChildAt(0)).getText().toString());
    }

    @Test
    public void theSlideshowOnATabletIsOneDialogAfterTheActivityIsRecreated() throws Exception {
        Configuration large = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // screenLayout is overwritten, not combined, so it holds only SIZE_LARGE.
        large.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
        // Replacing Application's static configuration makes the code see a large screen; finally
        // puts the real configuration back.
        setStatic(Application.class, "configuration", large);
        try {
            ActivityController<SlideshowActivity> slideshow = Robolectric.buildActivity(SlideshowActivity.class).setup();
            // Recreation saves and restores the fragment manager's state, so a restored slideshow
            // fragment plus one added anew would count as two.
            slideshow.recreate();
            idle();
            int dialogs = 0;
            for (Fragment f : slideshow.get().getSupportFragmentManager().getFragments())
                if (f instanceof SlideshowFragment)
                    dialogs++;
            assertEquals(1, dialogs);
        } finally {
            setStatic(Application.class, "configuration", RuntimeEnvironment.getApplication().getResources().getConfiguration());
        }
    }

    private StartViewController launch(String feed) {
        ((AppDelegate)Application.delegate()).resetActiveEndpoint(feed);
        controller = Robolectric.buildActivity(StartViewController.class).setup();
        // This runs the main-looper tasks queued during setup before the test looks at the screen.
        idle();
        return controller.get();
    }

    /** The picker's items: issue name to state button. */
    private static Map<String, Button> items(StartViewController start) {
        Map<String, Button> items = new LinkedHashMap<String, Button>();
        for (int i = 0; i < start.documentPicker.getChildCount(); i++) {
            ViewGroup item = (ViewGroup)start.documentPicker.getChildAt(i);
            // Only children with exactly four views count as issue items, and any other child is
            // left out; a repeated name keeps the last button.
            if (item.getChildCount() == 4)    // cover, progress, name, button
                items.put(((TextView)item.getChildAt(2)).getText().toString(), (Button)item.getChildAt(3));
        }
        return items;
    }

    private static Button tab(StartViewController start, String name) {
        // The loop has no end test: a name not on the filter toolbar runs past the last child,
        // where getChildAt gives null and the call throws.
        for (int i = 0; ; i++)
            if (((Button)start.filterToolbar.getChildAt(i)).getText().toString().equals(name))
                return (Button)start.filterToolbar.getChildAt(i);
    }

    /** A finger's tap, which also tells the start screen which issue was chosen. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and hit point (1, 1) inside the view, which the view
        // treats as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // On ACTION_UP the view posts its click to the main looper, so idle() is needed before the
        // click takes effect.
        idle();
    }

    private static void idle() {
        // This runs only tasks already due; it does not move the looper's clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
