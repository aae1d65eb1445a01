package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * A request for a URL: the URL, the HTTP header fields to send, whether a response cache may be
 * used, and the timeout in seconds.
 */
public class URLRequest {
    private final URL url;
    private final boolean useCaches;
    private final int timeoutInterval;
    private Dictionary headerFields = new Dictionary();

    public URLRequest(URL url) {
        // Defaults: a response cache may be used, and the timeout is 60 seconds.
        this(url, true, 60);
    }

    public URLRequest(URL url, boolean useCaches, int timeoutInterval) {
        this.url = url;
        this.useCaches = useCaches;
        // In seconds; URLConnection multiplies it by 1000, and java.net treats 0 as no timeout.
        this.timeoutInterval = timeoutInterval;
    }

    public URL URL() {
        return url;
    }

    /** Replaces all header fields with the given ones (none when null). */
    public void setAllHTTPHeaderFields(Dictionary fields) {
        // A new dictionary rather than a cleared one, so a dictionary returned earlier by
        // allHTTPHeaderFields no longer belongs to this request.
        headerFields = new Dictionary();
        headerFields.addEntriesFromDictionary(fields);
    }

    public void setHTTPHeaderField(String field, String value) {
        headerFields.setObject(value, field);
    }

    /** Never null. */
    public Dictionary allHTTPHeaderFields() {
        return headerFields;
    }

    boolean useCaches() {
        return useCaches;
    }

    int timeoutInterval() {
        return timeoutInterval;
    }
}
