package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.net.URL;

/**
 * Static helpers for files and folders on disk.
 */
public class FileManager {

    /** The file's length in bytes; 0 when it is missing. */
    public static long fileSize(String path) {
        // File.length gives 0 for a missing file rather than throwing.
        return new File(path).length();
    }

    public static boolean fileExistsAtPath(String path) {
        return new File(path).exists();
    }

    /** The app's cache folder. */
    public static String cachesDirectoryPath() {
        return Application.context().getCacheDir().getPath();
    }

    /** Removes the file, or the folder with everything in it; false if anything was left. */
    public static boolean removeItemAtPath(String path) {
        return remove(new File(path));
    }

    /** Removes the item at the path of a file: URL. */
    public static boolean removeItemAtURL(URL url) {
        return removeItemAtPath(url.getPath());
    }

    /** Creates the folder, with any missing parents if asked; true if it exists afterwards. */
    public static boolean createDirectoryAtPath(String path, boolean withIntermediateDirectories) {
        File dir = new File(path);
        if (withIntermediateDirectories) {
            dir.mkdirs();
        } else {
            dir.mkdir();
        }
        // Checked with isDirectory because mkdir and mkdirs return false when the folder already
        // exists. A plain file at the path gives false.
        return dir.isDirectory();
    }

    private static boolean remove(File file) {
        // listFiles is null for plain files and unreadable folders, which ends the recursion.
        // Failed child deletions are not returned, but then the folder's own delete fails and
        // reports it.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        return file.delete();
    }
}
