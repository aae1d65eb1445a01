package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

/**
 * Page images (snapshots and thumbnails) of a document, each kept under its page number and an
 * image name, such as the orientation written as "%d" or a variant of it.
 */
public interface DocumentImageStore {

    /** Drops whatever the store holds in memory. */
    void releaseMemory();

    void saveImage(Bitmap image, int pageNumber, String imageName);

    /** The saved image, or null when there is none. */
    Bitmap imageForPageNumber(int pageNumber, String imageName);

    /**
     * The saved image reduced by the factor maxSize (2 gives half the width and height); 0 or 1
     * gives it at full size.
     */
    Bitmap imageForPageNumber(int pageNumber, String imageName, int maxSize);

    /**
     * Checks that the image exists without loading it.
     */
    boolean hasImageForPageNumber(int pageNumber, String imageName);

    void removeImageForPageNumber(int pageNumber, String imageName);

    /** Removes every image of the page, whatever its name. */
    void removeImagesForPageNumber(int pageNumber);

    /**
     * Removes the images of every page.
     */
    void removeAllImages();

    /**
     * Loads the image on a background thread and hands it to completion there. Returns false when
     * this store does not load in the background or has no such image; the caller then uses
     * imageForPageNumber.
     */
    boolean threadedImageForPageNumber(int pageNumber, String imageName, int maxSize, RunnableWith<Bitmap> completion);
}
