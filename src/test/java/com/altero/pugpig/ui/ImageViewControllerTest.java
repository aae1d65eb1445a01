/*
 * Drives view controllers through ViewLauncher under Robolectric. A host activity presents a
 * launcher, the intent it started is taken from its shadow, and a second activity is built from
 * that intent to check what arrived. One test feeds the image viewer a fake page that answers its
 * scripts, and another checks that an integer argument reaches an init taking an int. A third
 * checks that a viewer finishing during creation leaves the shared presenting flag cleared.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ParcelableIntentExtra;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.datasource.DocumentDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageViewControllerTest {

    @Test
    public void opensThroughViewLauncherOnTheTappedImageWithItsCaption() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        // A real 40×30 PNG on disk gives the viewer an image file to load for each figure that
        // reports one.
        File png = File.createTempFile("figure", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // a page with the figure group f1 (without an image), f2, f3, answering the viewer's scripts
        PagedDocControl page = new PagedDocControl() {
            // Answers each script by substring. It returns the group name, the list of figure ids,
            // an image URL (empty for f1) or a caption padded with spaces; the id comes from the
            // getElementById call in the script, and any other script gets an empty string.
            public String stringByEvaluatingScript(String js) {
                // When a script has no getElementById('…') the pattern does not match and id holds
                // the whole script, which only matters in the img and figcaption branches.
                String id = js.replaceAll("(?s).*getElementById\\('(\\w+)'\\).*", "$1");
                return js.contains("data-image-group')") ? "g1" : js.contains("getFigureGroup") ? "f1 f2 f3"
                    : js.contains("'img'") ? (id.equals("f1") ? "" : png.toURI().toString())
                    : js.contains("figcaption") ? " Caption " + id : "";
            }
            public DocumentDataSource dataSource() { return null; }
            public int pageNumber() { return 0; }
            // Left empty, so no key-value notifications are sent from this page.
            public void addObserver(Object o, String key, int options, Object context) {}
            public void removeObserver(Object o, String key) {}
            public void willChangeValueForKey(String key) {}
            public void didChangeValueForKey(String key) {}
        };

        BrowserViewController host = Robolectric.buildActivity(BrowserViewController.class).setup().get();
        host.presentViewController(ViewLauncher.launcherForClass(ImageViewController.class, page, "f3"));
        // The intent the host started is used to build the viewer, as the system would start it.
        ImageViewController viewer = Robolectric.buildActivity(ImageViewController.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // Runs main-looper work queued within the next 100 ms before the viewer's state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // f1 has no image, so f3 is the second of two
        assertEquals(1, viewer.page);
        ImageViewInstance shown = viewer.centerView;
        assertTrue(shown.isShown());
        assertNotNull(shown.image());
        // The caption arrives trimmed of the spaces the fake page puts around it.
        assertEquals("Caption f3", shown.captionLabel.getText());
        assertEquals("2 of 2", shown.countLabel.getText());
    }

    /** A controller whose init takes a page number. */
    public static class PageViewController extends StandardViewController {
        /**
         * Stays -1 unless init ran, so the assertion shows whether the argument got through.
         */
        int page = -1;

        void init(int page) {
            this.page = page;
        }
    }

    @Test
    public void aNumberArgumentReachesAnInitTakingAnInt() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        BrowserViewController host = Robolectric.buildActivity(BrowserViewController.class).setup().get();
        host.presentViewController(ViewLauncher.launcherForClass(PageViewController.class, 2));
        PageViewController shown = Robolectric.buildActivity(PageViewController.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(2, shown.page);
    }

    @Test
    public void aPresentedControllerThatClosesWhileCreatedStopsBlockingTouches() throws Exception {
        Application.initialise(RuntimeEnvironment.getApplication());
        BrowserViewController host = Robolectric.buildActivity(BrowserViewController.class).setup().get();
        host.presentViewController(ViewLauncher.launcherForClass(ImageViewController.class, null, "f3"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        // its init method could not be carried across, so it closes itself during creation
        intent.putExtra("initMethod", new ParcelableIntentExtra(null));
        // Only create is run, not the full setup, as the activity should already be finishing by
        // then.
        ActivityController<ImageViewController> closing = Robolectric.buildActivity(ImageViewController.class, intent).create();
        assertTrue(closing.get().isFinishing());
        closing.destroy();
        // isPresenting is a private static field of ViewControllerHelper, read by reflection after
        // destroy; false means the host takes touches again.
        Field presenting = Class.forName("com.altero.pugpig.app.ViewControllerHelper").getDeclaredField("isPresenting");
        presenting.setAccessible(true);
        assertFalse((Boolean)presenting.get(null));
    }
}
