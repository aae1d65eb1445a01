package com.altero.pugpig.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a request on a background thread and hands the response and the body to a completion
 * handler on the main thread. Any status counts as an answer (the handler checks it); only a
 * failure to connect or read gives an error.
 */
public class AsynchronousDownloader extends URLConnection {

    /** Downloads the body into memory and passes it to the handler. */
    public Object initWithRequest(URLRequest request, AsynchronousDownloadCompletionHandler handler) {
        return initWithRequest(request, null, handler);
    }

    /**
     * Streams the body into the given stream, which is flushed and closed before the handler runs
     * (with null data).
     */
    public Object initWithRequest(URLRequest request, final OutputStream stream, final AsynchronousDownloadCompletionHandler handler) {
        // Set before the thread starts, so connect() on that thread sees the request.
        originalRequest = request;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                download(stream, handler);
            }
        }, "AsynchronousDownloader");
        // A daemon thread, so a download still running does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    private void download(OutputStream stream, final AsynchronousDownloadCompletionHandler handler) {
        // Without a caller's stream the body is buffered in memory and later handed over as data.
        OutputStream out = (stream != null) ? stream : new ByteArrayOutputStream();
        byte[] data = null;
        Exception error = null;
        try {
            InputStream in = connect();
            if (in != null) {
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                        out.write(buffer, 0, n);
                } finally {
                    in.close();
                }
            }
            // Reached only when connecting and reading threw nothing.
            if (stream == null)
                data = ((ByteArrayOutputStream) out).toByteArray();
        } catch (IOException e) {
            error = e;
        }
        // Closed even after a read error, so a caller's stream is always closed before the handler
        // runs. A close error is reported only when nothing failed earlier.
        try {
            out.close();    // flushes first
        } catch (IOException e) {
            if (error == null)
                error = e;
        }

        // On any error the handler gets no response, even when one was already read.
        final URLResponse theResponse = (error == null) ? response : null;
        final byte[] theData = (error == null) ? data : null;
        final Exception theError = error;
        // Posted to the main looper, so the handler always runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                handler.run(theResponse, theData, theError);
            }
        });
    }
}
