package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's connections: sends its original request over java.net and keeps the response.
 */
public class URLConnection {
    protected URLRequest originalRequest;
    protected URLResponse response;

    public URLRequest originalRequest() {
        return originalRequest;
    }

    /**
     * Sends originalRequest with its header fields, timeout and cache flag, sets response from the
     * answer's status and headers, and returns the body to read (for an HTTP error status the error
     * body, which may be null).
     */
    protected InputStream connect() throws IOException {
        java.net.URLConnection connection = originalRequest.URL().openConnection();
        // Seconds to milliseconds: 60 becomes 60000, used for both connecting and reading.
        int timeout = originalRequest.timeoutInterval() * 1000;
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(originalRequest.useCaches());
        Dictionary fields = originalRequest.allHTTPHeaderFields();
        // Values are sent through String.valueOf, so non-String values go out as their text.
        for (String field : fields.allKeys())
            connection.setRequestProperty(field, String.valueOf(fields.objectForKey(field)));

        int statusCode = 200;
        InputStream body;
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            // getResponseCode sends the request and waits for the status line.
            statusCode = http.getResponseCode();
            // getInputStream throws for a status of 400 or more, so the error stream is read
            // instead.
            body = (statusCode >= 400) ? http.getErrorStream() : http.getInputStream();
        } else {
            // A non-HTTP connection such as file: has no status and keeps 200.
            body = connection.getInputStream();
        }

        Dictionary headers = new Dictionary();
        // A header sent more than once becomes one comma-separated value.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null)     // the HTTP status line
                headers.setObject(String.join(", ", header.getValue()), header.getKey());
        }
        response = new URLResponse(statusCode, headers);
        return body;
    }
}
