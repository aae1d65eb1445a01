package com.altero.pugpig.net;

/**
 * Called on the main thread when an AsynchronousDownloader is done: with the response and the
 * body (null when the body went to a stream), or with the error that stopped the download.
 */
public interface AsynchronousDownloadCompletionHandler {
    /**
     * When error is set, response and data are both null.
     */
    void run(URLResponse response, byte[] data, Exception error);
}
