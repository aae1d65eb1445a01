package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.RunnableWith;

import java.util.HashMap;

/**
 * Keeps page images in memory only, e.g. the thumbnails of a navigator. Thumbnails are checked
 * from background threads, so access is synchronised.
 */
public class InMemoryImageStore implements DocumentImageStore {

    /**
     * Page number, then image name, then bitmap. A page's inner map is kept once created, even
     * after its last image is removed.
     */
    private final HashMap<Integer, HashMap<String, Bitmap>> images = new HashMap<Integer, HashMap<String, Bitmap>>();

    public Object init() {
        return this;
    }

    /** Drops every image; callers save again the ones they still show. */
    public synchronized void releaseMemory() {
        images.clear();
    }

    /**
     * An image already saved under the same name on that page is replaced.
     */
    public synchronized void saveImage(Bitmap image, int pageNumber, String imageName) {
        HashMap<String, Bitmap> pageImages = images.get(pageNumber);
        if (pageImages == null) {
            pageImages = new HashMap<String, Bitmap>();
            images.put(pageNumber, pageImages);
        }
        pageImages.put(imageName, image);
    }

    public synchronized Bitmap imageForPageNumber(int pageNumber, String imageName) {
        HashMap<String, Bitmap> pageImages = images.get(pageNumber);
        return pageImages == null ? null : pageImages.get(imageName);
    }

    /**
     * Not synchronised itself: only the lookup holds the lock, and the scaling runs outside it.
     * maxSize is a divisor, so 2 turns 800x600 into 400x300; 1 or less returns the stored bitmap
     * itself.
     */
    public Bitmap imageForPageNumber(int pageNumber, String imageName, int maxSize) {
        Bitmap image = imageForPageNumber(pageNumber, imageName);
        if (image == null || maxSize <= 1)
            return image;
        return BitmapUtils.createScaledBitmap(image, new Size(image.getWidth() / maxSize, image.getHeight() / maxSize));
    }

    public synchronized boolean hasImageForPageNumber(int pageNumber, String imageName) {
        return imageForPageNumber(pageNumber, imageName) != null;
    }

    public synchronized void removeImageForPageNumber(int pageNumber, String imageName) {
        HashMap<String, Bitmap> pageImages = images.get(pageNumber);
        if (pageImages != null)
            pageImages.remove(imageName);
    }

    public synchronized void removeImagesForPageNumber(int pageNumber) {
        images.remove(pageNumber);
    }

    public synchronized void removeAllImages() {
        images.clear();
    }

    /** The images are already in memory, so there is nothing to load in the background. */
    public boolean threadedImageForPageNumber(int pageNumber, String imageName, int maxSize, RunnableWith<Bitmap> completion) {
        // Returns false and never calls the completion.
        return false;
    }
}
