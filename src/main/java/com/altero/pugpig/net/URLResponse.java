package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

/**
 * The head of an answer to a URLRequest: the status code (200 for a non-HTTP URL such as file:)
 * and the header fields, name to value.
 */
public class URLResponse {
    private final int statusCode;
    private final Dictionary headerFields;

    public URLResponse(int statusCode, Dictionary headerFields) {
        this.statusCode = statusCode;
        this.headerFields = headerFields;
    }

    public int statusCode() {
        return statusCode;
    }

    public Dictionary allHeaderFields() {
        return headerFields;
    }

    /** The Content-Type without its parameters, or null when there is none. */
    public String MIMEType() {
        // Looked up case-insensitively, because servers differ in header name case.
        String type = (String) headerFields.objectForCaseInsensitiveStringKey("Content-Type");
        if (type == null)
            return null;
        int semicolon = type.indexOf(';');
        // "text/html; charset=UTF-8" gives "text/html".
        return (semicolon < 0 ? type : type.substring(0, semicolon)).trim();
    }
}
