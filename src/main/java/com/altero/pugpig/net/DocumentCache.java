/*
 * Abstract URL-keyed cache of response data, header fields and last-modified dates, whose storage
 * is supplied by the subclass through the abstract accessors. isURLStale judges freshness from the
 * stored headers. downloadURL fetches a URL as a conditional request built from those headers and
 * stores only 2xx bodies. unzipURL expands a cached zip into entries keyed by URLs resolved
 * against the zip's URL. Downloads and large zip entries pass through temporary files in one
 * working folder shared by all instances, which createWorkingFolder prepares before any temp file
 * is made.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.DateUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class DocumentCache {

    /**
     * Static, so one folder serves every cache instance; it stays null until createWorkingFolder
     * first runs.
     */
    static File cacheWorkingFolder = null;

    public abstract Object initWithPath(String path);

    public abstract URL cacheURLForURL(URL url);

    public abstract Dictionary headerFieldsForURL(URL url);

    public abstract void setHeaderFields(Dictionary headerFields, URL url);

    public abstract byte[] dataForURL(URL url);

    public abstract Date lastModifiedDateForURL(URL url);

    public abstract boolean setData(byte[] data, URL url);

    public abstract boolean setDataFromFile(String path, URL url);

    public abstract boolean copyDataFromFile(String srcPath, URL url);

    public abstract void setLastModifiedDate(Date lastModifiedDate, URL url);

    public abstract boolean removeURL(URL url);

    public abstract boolean isEmpty();

    public abstract String filePathForURL(URL url);

    /**
     * Compares an age in seconds against a lifetime in seconds, and a zero age counts as stale.
     * For example, "Cache-Control: max-age=120" with a Date header 30 seconds old gives age 30
     * against lifetime 120, so the entry is fresh; 200 seconds old, it is stale.
     */
    public boolean isURLStale(URL url) {
        // Edge case - if there are no headers, we can't check anything, so everything is stale
        Dictionary headers = headerFieldsForURL(url);
        if (headers == null)
            return true;

        // Edge case - if the data has disappeared, okay, it's stale
	String path = filePathForURL(url);
        if (!FileManager.fileExistsAtPath(path)) {
            // Drops the entry whose file is gone, so its stored headers no longer describe missing
            // data.
            removeURL(url);
            return true;
        }

        int expires = 0;
        
        // If supported, "Cache-Control: max-age=120"

        String _cacheControl = (String) headers.objectForCaseInsensitiveStringKey("Cache-Control");
        if (_cacheControl != null) {
            // Lowercased so directives match regardless of case; a later max-age overrides an
            // earlier one.
            _cacheControl = _cacheControl.toLowerCase();

            ArrayList cacheControl = StringUtils.componentsSeparatedByString(_cacheControl, ",");

            for (int i = 0; i < cacheControl.size(); i++) {
                String directive = (String) cacheControl.get(i);
                directive = StringUtils.stringByTrimmingWhitespaceCharacters(directive);
                // Either directive makes the entry stale at once, whatever max-age says.
                if ("no-cache".equals(directive) || "no-store".equals(directive))
                    return true;

                if (directive.startsWith("max-age="))
                    expires = StringUtils.stringIntegerValue(directive.substring(8));
            }
        }

        boolean stale;
        
        // If supported, "Age: 120"

        int age = 0;

        String age_value = (String) headers.objectForCaseInsensitiveStringKey("Age");

        if (age_value != null) {
                // Calculate the corrected age

                age = StringUtils.stringIntegerValue(age_value);

                // A positive Age grows by the seconds since the entry's last-modified date, so
                // "Age: 60" stored 100 seconds ago counts as 160; zero or negative values reset to
                // 0.
                if (age > 0) {
                    Date lastModified = lastModifiedDateForURL(url);

                    float residentTime = -(lastModified.getTime() - new Date().getTime())/1000.0f;    // Conversion to seconds
                    if (residentTime > 0) // If value goes backwards, just ignore
                        age += (int)residentTime;
                }
                else age = 0;
        }
        
        Date d = null;
        
        // If supported "Date: Sun, 18 Sep 2005 14:00:00 GMT"
        String dateString = (String) headers.objectForCaseInsensitiveStringKey("Date");

        if (dateString != null) {
            d = DateUtils.dateWithHTTPDTFString(dateString);

            if (d != null) {
                // Recalculate the age based on when this request went out

                float dateAge = -(d.getTime() - new Date().getTime())/1000.0f;  // Conversion to seconds
                if (dateAge < 0) dateAge = 0;           // Date value is in the future, so not correct!

                // The Date header gives its own age in seconds up to now; future dates count as 0,
                // and the larger of the two ages is kept.
                age = Math.max(age, (int)dateAge);
            }
        }
        
        // If supported, "Expires: Sun, 18 Sep 2005 14:00:00 GMT"

        if (d != null && expires == 0) {
            // Expires is read only when a Date was parsed and no max-age was found; the lifetime
            // is Expires minus Date, so Date 14:00:00 with Expires 14:10:00 gives 600 seconds.
            dateString = (String) headers.objectForCaseInsensitiveStringKey("Expires");

            if (dateString != null) {
                Date expiresDate = DateUtils.dateWithHTTPDTFString(dateString);
                if (expiresDate != null) {
                    float expiryAge = (expiresDate.getTime() - d.getTime())/1000.0f;     // Conversion to seconds
                    expires = (int)expiryAge;
                }
            }
        }
        
        // With no usable Age or Date the age stays 0, so the entry is stale; an age equal to the
        // lifetime is still fresh.
        stale = (age == 0) || (age > expires);

        return stale;
    }

    /**
     * Download a URL asynchronously and store it in the cache
     */
    public void downloadURL(final URL URL, final RunnableWith<Boolean> completion) {
        URLRequest request = new URLRequest(URL);
        // Conditional headers are added before the delegate sees the request, so a cached entry
        // can be revalidated instead of refetched.
        request.setAllHTTPHeaderFields(requestHeadersForURL(URL));

        // Notify delegate
        DocumentManager.sharedManager().willSendRequest(request);
        
        // Create local file to save to
        createWorkingFolder();
        
        try {
            // The body streams into a temp file in the working folder through a 4096-byte buffer
            // instead of into memory.
            File tempFile = File.createTempFile("KGURL.", ".tmp", cacheWorkingFolder);
            final String finalTempPath = tempFile.getCanonicalPath();
            OutputStream tempStream = new BufferedOutputStream(new FileOutputStream(tempFile), 4096);

            AsynchronousDownloader downloader = new AsynchronousDownloader();
            downloader.initWithRequest(request, tempStream, new AsynchronousDownloadCompletionHandler() {
                public void run(final URLResponse theResponse, byte[] theData, Exception error) {
                    if (error != null) {
                        Helper.Log("Internal %s: %s", URL.toString(), error);
                    } else {
                        Dictionary theHeaders = null;
                        int statusCode = 200;

                        // When the response provides them, its headers and status are used;
                        // otherwise the status defaults to 200 with null headers.
                        if (URLResponse.class.isAssignableFrom(theResponse.getClass())) {
                            theHeaders = theResponse.allHeaderFields();
                            statusCode = theResponse.statusCode();
                        }
                        
                        // Only successful responses are stored in the cache
                        if (statusCode/100 == 2) {
                            // Headers are stored only when the body was stored.
                            boolean success = setDataFromFile(finalTempPath, URL);
                            if (success) {
                                setHeaderFields(theHeaders, URL);
                            }
                        }
                    }
                    // Runs on every completion path, so the temp file never outlives the download.
                    // Completion reports true whenever no error arrived, even for a status that
                    // was not stored, such as 304.
                    FileManager.removeItemAtPath(finalTempPath);
                    completion.run((error != null) ? false : true);
                }
            });
        } catch (IOException ex) {
            // Reached when the temp file, its path or its stream cannot be created; completion
            // gets false at once.
            Helper.Log("Internal %s: %s", URL.toString(), ex);
            completion.run(false);
        }
    }

    /**
     * Builds validators for a conditional request: the stored Etag becomes If-None-Match and the
     * stored Last-Modified becomes If-Modified-Since, each skipped when missing or empty. With
     * nothing cached, the dictionary is empty.
     */
    Dictionary requestHeadersForURL(URL URL) {
        Dictionary responseHeaders = headerFieldsForURL(URL);

        Dictionary requestHeaders = new Dictionary();

        if (responseHeaders != null) {
            String etag = (String) responseHeaders.objectForCaseInsensitiveStringKey("Etag");
            if (etag != null && etag.length() != 0)
                requestHeaders.setObject(etag, "If-None-Match");

            String lastModified = (String) responseHeaders.objectForCaseInsensitiveStringKey("Last-Modified");
            if (lastModified != null && lastModified.length() != 0)
                requestHeaders.setObject(lastModified, "If-Modified-Since");
        }

        return requestHeaders;
    }

    protected void createWorkingFolder() {
        // - handle the working folder shared by all caches
        //   - on first use by any subclass, clear out any old contents and recreate it
        if (cacheWorkingFolder == null) {
            String unzipWorkingFolderPath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGWorkingCache");
            FileManager.removeItemAtPath(unzipWorkingFolderPath);
            FileManager.createDirectoryAtPath(unzipWorkingFolderPath, true);
            cacheWorkingFolder = new File(unzipWorkingFolderPath);
        }
    }

    /**
     * Returns true only when the zip had at least one entry and every entry stream opened; skipped
     * entries do not count as failures.
     */
    public boolean unzipURL(URL URL, Document document) {
        createWorkingFolder();
        boolean success = false;
        String entryName = "";

        String path = filePathForURL(URL);
        try {
            ZipFile zip = new ZipFile(path);

            Enumeration<? extends ZipEntry> zipEntries = zip.entries();
            if (zipEntries.hasMoreElements()) {
                success = true;
                byte[] buffer = new byte[4096];
                int length = 4096;

                do {
                    ZipEntry zipEntry = zipEntries.nextElement();

                    InputStream zipStream = zip.getInputStream(zipEntry);
                    // A missing entry stream ends the loop after this entry and makes the result
                    // false; entries stored before it stay in the cache.
                    if (zipStream == null) {
                        success = false;

                    } else {
                        entryName = zipEntry.getName().replace("\\", "/");
                        URL url = URLUtils.URLWithString(entryName, URL);

                        if (entryName.endsWith("/")) {
                            // directory
                        } else if (!isEntryWithinBase(entryName, url, URL)) {
                            // A name with a ".." segment, or one that resolves to another
                            // protocol, host or port, is logged and skipped.
                            Helper.Log("Skipping zip entry outside package root: %s", entryName);
                        } else {
                            length = (int)zipEntry.getSize();
                            // Entries under 4 MiB are buffered in memory; larger ones go through a
                            // temp file in the working folder, so no single large byte array is
                            // needed.
                            boolean unzipInMemory = (cacheWorkingFolder != null) && (length < (4*1024*1024));

                            String unzipWorkingFile = null;
                            OutputStream data;
                            
                            if (unzipInMemory) {
                                // If we can retrieve this in memory, do that
                                data = new ByteArrayOutputStream(length);
                            } else {
                                // Otherwise create a temporary file to use
                                File tempFile = File.createTempFile("KGunzipping.", ".tmp", cacheWorkingFolder);
                                unzipWorkingFile = tempFile.getCanonicalPath();
                                data = new FileOutputStream(tempFile);
                            }

                            int len;
                            while ((len = zipStream.read(buffer, 0, 4096)) > 0) {
                                data.write(buffer, 0, len);
                            }

                            Dictionary headers = null;

                            // No MIME type is derived from the extension yet, so no Content-Type header is stored
                            String extension = StringUtils.stringPathExtension(entryName);
                            String type = null;
                            if (type != null)
                                headers = Dictionary.withObject(type, "Content-Type");

                            boolean didSetData;
                            if (unzipInMemory) {
                                didSetData = setData(((ByteArrayOutputStream)data).toByteArray(), url);
                            } else {
                                // The file stream is closed before setDataFromFile reads it, and
                                // the temp file is removed afterwards.
                                data.close();
                                didSetData = setDataFromFile(unzipWorkingFile, url);
                                FileManager.removeItemAtPath(unzipWorkingFile);
                            }
                            
                            if (didSetData) {
                                setHeaderFields(headers, url);
                                // Each stored entry notifies the document on the main thread with
                                // that entry's URL.
                                Dispatch.performSelectorOnMainThread(document, "sendPageUpdateNotificationForURL", url);
                            }
                        }

                        zipStream.close();
                    }
                } while (success && zipEntries.hasMoreElements());

            }
            zip.close();
        } catch (IOException ex) {
            // An I/O failure or running out of memory makes the result false; entryName in the log
            // is the last entry reached.
            success = false;
            Helper.Log("Exception unzipping %s: %s", entryName, ex);
        } catch (OutOfMemoryError ex) {
            success = false;
            Helper.Log("Exception unzipping %s: %s", entryName, ex);
        }

        return success;
    }

    /**
     * Rejects a name if any slash-separated segment is "..", also after lowercasing and turning
     * "%2e" into ".", so "%2E%2E" is caught. If either URL is null, only that check applies.
     * Otherwise protocol and host must match case-insensitively and the ports must be equal;
     * String.valueOf turns null into "null", so two null hosts compare equal.
     */
    private static boolean isEntryWithinBase(String entryName, URL url, URL base) {
        for (String segment : entryName.split("/")) {
            if (segment.toLowerCase().replace("%2e", ".").equals(".."))
                return false;
        }
        if (url == null || base == null)
            return true;
        return String.valueOf(url.getProtocol()).equalsIgnoreCase(String.valueOf(base.getProtocol()))
                && String.valueOf(url.getHost()).equalsIgnoreCase(String.valueOf(base.getHost()))
                && url.getPort() == base.getPort();
    }
}
