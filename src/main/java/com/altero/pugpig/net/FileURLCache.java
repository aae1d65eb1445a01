/*
 * Stores response bodies as plain files and keeps per-URL metadata in sidecar dictionaries, so a
 * cached URL can be read back, revalidated and dropped. Every path goes through filePathForURL,
 * which needs initWithPath to have set cacheRoot first. The headers and the store date share one
 * sidecar, so each setter reads the existing sidecar through infoForURL, changes one key and
 * rewrites the whole file. Storing a body through setData, setDataFromFile or copyDataFromFile
 * stamps the current date only when the write succeeds.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * The document cache on disk: a URL is kept as the file at cache root + the URL's path (the host
 * is not part of it), with its response headers and the date it was stored in a "<file>.plist"
 * sidecar beside it. The cache root is the "Cache" folder of the issue folder.
 */
public class FileURLCache extends DocumentCache {
    /**
     * Keys inside the sidecar dictionary; renaming them leaves the metadata already on disk
     * unreadable.
     */
    static final String HeadersKey = "KGCacheHeaders";
    static final String DateKey = "KGCacheDate";

    /**
     * Set once by initWithPath; no lookup gives a usable path before that.
     */
    protected String cacheRoot;

    public Object initWithPath(String path) {
        File root = new File(StringUtils.stringByAppendingPathComponent(path, "Cache"));
        // canonical, so the paths match the canonical file paths GarbageCollector lists
        try {
            cacheRoot = root.getCanonicalPath();
        } catch (IOException e) {
            cacheRoot = root.getAbsolutePath();
        }
        return this;
    }

    public String filePathForURL(URL url) {
        return cacheRoot + url.getPath();
    }

    public URL cacheURLForURL(URL url) {
        return URLUtils.URLWithString("file://" + filePathForURL(url));
    }

    public Dictionary headerFieldsForURL(URL url) {
        Dictionary info = Dictionary.withContentsOfFile(infoPathForURL(url));
        return info != null ? (Dictionary)info.objectForKey(HeadersKey) : null;
    }

    /**
     * Passing null drops only the headers: the date and any other keys are read back and written
     * again.
     */
    public void setHeaderFields(Dictionary headerFields, URL url) {
        Dictionary info = infoForURL(url);
        if (headerFields != null)
            info.setObject(headerFields, HeadersKey);
        else
            info.removeObjectForKey(HeadersKey);
        info.writeToFile(infoPathForURL(url));
    }

    public byte[] dataForURL(URL url) {
        return DataUtils.dataWithContentsOfFile(filePathForURL(url));
    }

    /**
     * Null when there is no sidecar or it holds no date; the date is when the body was stored
     * here, not a server header.
     */
    public Date lastModifiedDateForURL(URL url) {
        Dictionary info = Dictionary.withContentsOfFile(infoPathForURL(url));
        return info != null ? (Date)info.objectForKey(DateKey) : null;
    }

    public void setLastModifiedDate(Date lastModifiedDate, URL url) {
        Dictionary info = infoForURL(url);
        info.setObject(lastModifiedDate, DateKey);
        info.writeToFile(infoPathForURL(url));
    }

    public boolean setData(byte[] data, URL url) {
        String path = filePathForURL(url);
        // Creates the folders for deep paths such as a/b/c.png before writing.
        FileManager.createDirectoryAtPath(new File(path).getParent(), true);
        boolean success = DataUtils.writeToFile(data, path);
        if (success)
            setLastModifiedDate(new Date(), url);
        return success;
    }

    /** Moves the file in (copies it where it cannot be moved). */
    public boolean setDataFromFile(String path, URL url) {
        File target = new File(filePathForURL(url));
        FileManager.createDirectoryAtPath(target.getParent(), true);
        // Cleared first because File.renameTo does not reliably replace an existing file on every
        // platform.
        target.delete();
        // renameTo fails across file systems, for example; the copy then leaves the source file
        // where it was.
        if (!new File(path).renameTo(target))
            return copyDataFromFile(path, url);
        setLastModifiedDate(new Date(), url);
        return true;
    }

    public boolean copyDataFromFile(String srcPath, URL url) {
        File target = new File(filePathForURL(url));
        FileManager.createDirectoryAtPath(target.getParent(), true);
        try {
            // An IOException returns false before the date is stamped, so the sidecar keeps its
            // earlier date.
            Files.copy(new File(srcPath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return false;
        }
        setLastModifiedDate(new Date(), url);
        return true;
    }

    public boolean removeURL(URL url) {
        // The sidecar is removed first and its result is ignored; the return value reports only
        // the body file.
        FileManager.removeItemAtPath(infoPathForURL(url));
        return FileManager.removeItemAtPath(filePathForURL(url));
    }

    /** True when no file is stored under the cache root. */
    public boolean isEmpty() {
        // Folders that hold no files count as empty, so the folder tree left behind by removeURL
        // still reads as an empty cache.
        return !containsFile(new File(cacheRoot));
    }

    private static boolean containsFile(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Depth-first, and it stops at the first regular file it finds.
                if (f.isFile() || containsFile(f))
                    return true;
            }
        }
        return false;
    }

    private String infoPathForURL(URL url) {
        // For example, .../a/b.html gives .../a/b.html.plist.
        return StringUtils.stringByAppendingPathExtension(filePathForURL(url), "plist");
    }

    private Dictionary infoForURL(URL url) {
        Dictionary info = Dictionary.withContentsOfFile(infoPathForURL(url));
        if (info == null) {
            info = new Dictionary();
            // The caller writes the new dictionary, so the folder is created here for that write
            // to succeed.
            FileManager.createDirectoryAtPath(new File(filePathForURL(url)).getParent(), true);
        }
        return info;
    }
}
