/*
 * Tests a pager with a thumbnail strip. Changing page or leaving full-page mode keeps the strip's
 * page and the pager's scale in step, and tapping a thumbnail goes back to that page in full-page
 * mode. The strip only builds thumbnails once it has portrait and landscape sizes. Pages are real
 * HTML files in a temporary folder served by a small data source, and the test observes the
 * control's keys to record the order of notifications.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PPPagedDocControlWithSynopsisTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Log of observed changes: key and new value when a change dictionary is given, otherwise the
     * key alone.
     */
    private final ArrayList<String> seen = new ArrayList<String>();
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    public void observeValueForKeyPath(String key, Object object, Dictionary change, Object context) {
        // With the options the test passes, pageNumber arrives with no change dictionary and
        // fullPageMode with one, as the expected log shows.
        seen.add(change != null ? key + " " + change.objectForKey("new") : key);
    }

    /**
     * Writes n small HTML files and serves their file URLs by index; an unknown URL maps to -1
     * through indexOf.
     */
    private DocumentDataSource pages(int n) throws Exception {
        final ArrayList<URL> urls = new ArrayList<URL>();
        for (int i = 0; i < n; i++) {
            File page = folder.newFile("page" + i + ".html");
            Files.write(page.toPath(), ("<html><body>Page " + i + "</body></html>").getBytes("UTF-8"));
            urls.add(page.toURI().toURL());
        }
        return new DocumentDataSource() {
            public int numberOfPages() { return urls.size(); }
            public URL urlForPageNumber(int pageNumber) { return urls.get(pageNumber); }
            public int pageNumberForURL(URL url) { return urls.indexOf(url); }
        };
    }

    /**
     * A down then an up at the same point with zero times makes a tap.
     */
    private void tap(ViewGroup view, float x, float y) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * Native graphics mode makes Robolectric really draw, so the bitmap pixels read below are
     * meaningful.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagerAndThumbnailStripFollowEachOther() throws Exception {
        PPPagedDocControlWithSynopsis control = new PPPagedDocControlWithSynopsis(activity);
        activity.setContentView(control, new ViewGroup.LayoutParams(480, 800));
        control.setThumbnailPositionWithTop(0.4f, 0.6f);
        control.setPageSeparation(new EdgeInsets(0, -10, 0, -10));
        control.setImageStore(new InMemoryImageStore());
        control.setDataSource(pages(3));
        // Runs work posted by setDataSource before the strip is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 is the thumbnail strip; the cast fails if the child order changes.
        PagedDocThumbnailControl strip = (PagedDocThumbnailControl)control.getChildAt(1);
        control.addObserver(this, "pageNumber", 0, null);
        control.addObserver(this, "fullPageMode", 1, null);

        control.setFullPageMode(true);
        control.setPageNumber(2);
        // Paging while in full-page mode moves the strip's page too.
        assertEquals(2, strip.pageNumber());

        // Out of full page mode the strip centres on the page, the pager shrunk over its thumbnail.
        control.setFullPageMode(false);
        assertEquals(2, strip.thumbNumber());
        assertEquals(2, control.thumbPageNumber(), 0);
        assertEquals(0.2f, control.innerPagedDocControlEx().getScaleX(), 0.0001f);

        // thumb 1, not loaded yet, shows as a white box that the border colour does not paint over
        strip.setPageBorderColor(Color.BLACK);
        Bitmap shot = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(shot));
        // The centre is in the strip's own coordinates, matching the bitmap drawn from it.
        Point c = strip.centerForThumbNumber(1, strip);
        assertEquals(Color.WHITE, shot.getPixel((int)c.x, (int)c.y));

        // Tapping the thumbnail of page 1 reads that page, full page.
        tap(strip, strip.centerForThumbNumber(1, strip).x, 80);
        assertEquals(1, control.pageNumber());
        assertTrue(control.isFullPageMode());
        // Each fullPageMode change is logged with its value, and each page change as a bare key:
        // two page moves, to 2 and then to 1, and three mode switches.
        assertEquals(Arrays.asList("fullPageMode true", "pageNumber", "fullPageMode false", "pageNumber", "fullPageMode true"), seen);
    }

    /**
     * Drains the global dispatch queue first, then the main looper, so background work and
     * whatever it posts back both run.
     */
    private void settle() {
        shadowOf(Dispatch.globalQueue(0).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thumbnailStripBuildsThumbnailsOnceGivenAPageSize() throws Exception {
        // Set up as the reader does in continuous mode; page 0 has a snapshot
        PagedDocControlEx pager = new PagedDocControlEx(activity);
        InMemoryImageStore snapshots = new InMemoryImageStore();
        // Stored for page 0 so the strip has an image to scale down.
        snapshots.saveImage(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888), 0, "2");
        pager.setImageStore(snapshots);
        pager.setDataSource(pages(2));
        PagedDocThumbnailControl strip = new PagedDocThumbnailControl(activity);
        strip.setPageSeparation(10);
        pager.setNavigator(strip);
        strip.setHidden(false);
        settle();
        // Without portrait and landscape sizes the strip gives no thumbnail, even though a
        // snapshot exists.
        assertNull(strip.thumbImageForThumbNumber(0));

        strip.setPortraitSize(new Size(30, 40));
        strip.setLandscapeSize(new Size(40, 30));
        // Showing the strip again after the sizes are set is what makes it build thumbnails.
        strip.setHidden(false);
        settle();
        Bitmap thumb = strip.thumbImageForThumbNumber(0);
        // 30×40 is the portrait size, a tenth of the 300×400 snapshot on each side.
        assertEquals(30, thumb.getWidth());
        assertEquals(40, thumb.getHeight());
    }
}
