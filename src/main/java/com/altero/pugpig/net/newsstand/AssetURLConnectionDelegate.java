package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLResponse;

import java.net.URL;

/**
 * What an AssetURLConnection tells about its download, always on the main thread: the response
 * first, then progress, and at the end either the finished temporary file (which the delegate
 * takes over) or the error that stopped it.
 */
public interface AssetURLConnectionDelegate {
    void connectionDidReceiveResponse(AssetURLConnection connection, URLResponse response);

    /**
     * bytesWritten is this chunk only; totalBytesWritten includes resumed bytes; the expected
     * total is -1 when the server gave no length.
     */
    void connectionDidWriteData(AssetURLConnection connection, long bytesWritten, long totalBytesWritten, long totalBytesExpectedToWrite);

    /**
     * Only after a 206, straight after the response.
     */
    void connectionDidResumeDownloading(AssetURLConnection connection, long totalBytesWritten, long expectedTotalBytes);

    /**
     * The temporary file keeps what was written, for a later resume.
     */
    void connectionDidFailWithError(AssetURLConnection connection, Exception error);

    /**
     * The file is deleted as soon as this returns.
     */
    void connectionDidFinishDownloading(AssetURLConnection connection, URL destinationURL);
}
