package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Keeps page images as PNG files under its folder, one sub-folder per page number and one file
 * per image name (for example <dir>/3/2.png). Everything lives on disk, so any number of
 * instances on the same folder see the same images.
 */
public class DiskImageStore implements DocumentImageStore {

    /**
     * The root folder. removeAllImages deletes it as a whole.
     */
    private String path;

    public Object initWithPath(String dir) {
        path = dir;
        return this;
    }

    private String pathForPageNumber(int pageNumber) {
        // A root of /x and page 3 give /x/3.
        return StringUtils.stringByAppendingPathComponent(path, String.valueOf(pageNumber));
    }

    private String pathForImage(int pageNumber, String imageName) {
        return StringUtils.stringByAppendingPathComponent(pathForPageNumber(pageNumber), imageName + ".png");
    }

    public void releaseMemory() {
        // Nothing is held in memory.
    }

    public void saveImage(Bitmap image, int pageNumber, String imageName) {
        // The page folder may not exist yet, so it is created before the write.
        FileManager.createDirectoryAtPath(pathForPageNumber(pageNumber), true);
        // PNG is lossless, so Android ignores the quality of 100 here.
        BitmapUtils.writeToFile(image, pathForImage(pageNumber, imageName), Bitmap.CompressFormat.PNG, 100);
    }

    public Bitmap imageForPageNumber(int pageNumber, String imageName) {
        // A factor of 1 decodes at full size.
        return imageForPageNumber(pageNumber, imageName, 1);
    }

    public Bitmap imageForPageNumber(int pageNumber, String imageName, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Android rounds the sample size down to a power of two, so a maxSize of 3 acts as 2.
        options.inPreferredConfig = BitmapUtils.preferredConfig;
        // A sample size below 1 decodes at full size.
        options.inSampleSize = maxSize;
        try (FileInputStream in = new FileInputStream(pathForImage(pageNumber, imageName))) {
            // decodeStream gives null for a file that is not an image.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // No such image.
            return null;
        }
    }

    public boolean hasImageForPageNumber(int pageNumber, String imageName) {
        return FileManager.fileExistsAtPath(pathForImage(pageNumber, imageName));
    }

    public void removeImageForPageNumber(int pageNumber, String imageName) {
        FileManager.removeItemAtPath(pathForImage(pageNumber, imageName));
    }

    public void removeImagesForPageNumber(int pageNumber) {
        // Removes the page's whole folder, so every image name goes at once.
        FileManager.removeItemAtPath(pathForPageNumber(pageNumber));
    }

    public void removeAllImages() {
        // The root folder itself goes too, and saveImage recreates the folders it needs.
        FileManager.removeItemAtPath(path);
    }

    /**
     * Decoding from disk is slow, so the image is decoded on a background queue and completion
     * runs there.
     */
    public boolean threadedImageForPageNumber(final int pageNumber, final String imageName, final int maxSize, final RunnableWith<Bitmap> completion) {
        // The check runs on the caller's thread. The file may be gone by the time it is decoded,
        // so completion can get null.
        if (!hasImageForPageNumber(pageNumber, imageName))
            return false;
        Dispatch.globalQueue(0).post(new Runnable() {
            public void run() {
                completion.run(imageForPageNumber(pageNumber, imageName, maxSize));
            }
        });
        return true;
    }
}
