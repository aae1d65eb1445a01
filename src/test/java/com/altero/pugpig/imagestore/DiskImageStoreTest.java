/*
 * Tests the disk image store and the in-memory image store, plus the bitmap size-limited decoder.
 * Images are keyed by a page number and a string key. Loads can shrink the image by a divisor or
 * run in the background with a callback. Native graphics mode is used so that bitmaps really are
 * encoded to and decoded from PNG data.
 */
package com.altero.pugpig.imagestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.RunnableWith;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiskImageStoreTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static Bitmap image(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void savesLoadsAndRemovesImagesOnDisk() throws Exception {
        String dir = tmp.getRoot().getPath() + "/ImageStore";
        // Images are stored under an "ImageStore" folder inside the temporary root.
        DiskImageStore store = (DiskImageStore)new DiskImageStore().initWithPath(dir);
        // Page 3 gets two keys and page 4 one, so removals by key, by page and in total can each
        // be told apart.
        store.saveImage(image(40, 20), 3, "2");
        store.saveImage(image(10, 10), 3, "1");
        store.saveImage(image(10, 10), 4, "2");

        // A new instance on the same folder sees what the first one saved.
        DiskImageStore other = (DiskImageStore)new DiskImageStore().initWithPath(dir);
        assertTrue(other.hasImageForPageNumber(3, "2"));
        assertFalse(other.hasImageForPageNumber(3, "5"));
        assertFalse(other.hasImageForPageNumber(2, "2"));
        assertEquals(40, other.imageForPageNumber(3, "2").getWidth());
        // A third argument of 2 halves both sides, from 40x20 to 20x10, while 0 on the next line
        // returns full size.
        Bitmap half = other.imageForPageNumber(3, "2", 2);
        assertEquals(20, half.getWidth());
        assertEquals(10, half.getHeight());
        assertEquals(40, other.imageForPageNumber(3, "2", 0).getWidth());
        assertNull(other.imageForPageNumber(5, "2"));
        // With no image on page 5 it returns false and never runs the null callback.
        assertFalse(other.threadedImageForPageNumber(5, "2", 0, null));
        final AtomicReference<Bitmap> loaded = new AtomicReference<Bitmap>();
        final CountDownLatch done = new CountDownLatch(1);
        // Returns true at once and later passes the halved bitmap to the callback. The latch lets
        // the test wait up to ten seconds for it.
        assertTrue(other.threadedImageForPageNumber(3, "2", 2, new RunnableWith<Bitmap>() {
            public void run(Bitmap value) { loaded.set(value); done.countDown(); }
        }));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(20, loaded.get().getWidth());

        // The removal goes through the second instance, yet the first sees it, because both read
        // the same folder.
        other.removeImageForPageNumber(3, "2");
        assertFalse(store.hasImageForPageNumber(3, "2"));
        assertTrue(store.hasImageForPageNumber(3, "1"));
        store.removeImagesForPageNumber(3);
        assertFalse(store.hasImageForPageNumber(3, "1"));
        assertTrue(store.hasImageForPageNumber(4, "2"));
        store.removeAllImages();
        assertFalse(store.hasImageForPageNumber(4, "2"));
        // After removeAllImages the store can still save into the same folder.
        store.saveImage(image(10, 10), 4, "2");
        assertTrue(store.hasImageForPageNumber(4, "2"));
    }

    @Test
    public void inMemoryStoreDropsEverythingOnReleaseAndNeverLoadsInBackground() {
        InMemoryImageStore store = (InMemoryImageStore)new InMemoryImageStore().init();
        store.saveImage(image(40, 20), 1, "2");
        store.saveImage(image(40, 20), 2, "2");
        // The in-memory store also honours the divisor: 40 / 2 gives 20.
        assertEquals(20, store.imageForPageNumber(1, "2", 2).getWidth());
        // Returns false even though page 1 has an image, so callers must fall back to a direct
        // load.
        assertFalse(store.threadedImageForPageNumber(1, "2", 0, null));
        // Removing page 1 leaves page 2, which only releaseMemory drops.
        store.removeImagesForPageNumber(1);
        assertFalse(store.hasImageForPageNumber(1, "2"));
        store.releaseMemory();
        assertFalse(store.hasImageForPageNumber(2, "2"));
    }

    @Test
    public void sizeLimitSubsamplesAWideImageByItsWidth() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image(400, 100).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] data = png.toByteArray();
        // A 400x100 image under a 100x100 limit is bounded by its width: 400 / 100 = 4, so it
        // decodes at 100 wide.
        assertEquals(100, BitmapUtils.decodeByteArrayWithSizeLimit(data, 0, data.length, new Size(100, 100)).getWidth());
    }
}
