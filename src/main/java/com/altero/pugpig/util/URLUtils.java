package com.altero.pugpig.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Static helpers for building, comparing and taking apart URLs.
 */
public class URLUtils {

    /** The URL for the string, or null when it is not a valid URL. */
    public static URL URLWithString(String string) {
        try {
            return new URL(string);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The string resolved against the base URL, or null when that gives no valid URL. */
    public static URL URLWithString(String string, URL base) {
        try {
            // A relative string resolves against base; an absolute one replaces it.
            return new URL(base, string);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** Compares by string form (URL.equals may resolve host names); two nulls are equal. */
    public static boolean URLIsEqualToURL(URL a, URL b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.toString().equals(b.toString());
    }

    /** The URL with the component added to its path after a slash; query and fragment are dropped. */
    public static URL URLByAppendingPathComponent(URL url, String component) {
        String path = url.getPath();
        // A path starting with "/" resolved against url keeps its scheme, host and port.
        return URLWithString(path.endsWith("/") ? path + component : path + "/" + component, url);
    }

    /** The URL of the folder holding the last path component, ending in a slash. */
    public static URL URLByDeletingLastPathComponent(URL url) {
        String path = url.getPath();
        if (path.endsWith("/")) {
            // The trailing slash goes first, so "/a/b/" gives "/a/", the same as "/a/b".
            path = path.substring(0, path.length() - 1);
        }
        return URLWithString(path.substring(0, path.lastIndexOf('/') + 1), url);
    }

    /** The extension of the last path component without its dot; "" when there is none. */
    public static String URLPathExtension(URL url) {
        return pathExtension(url.getPath());
    }

    /** The path's extension as URLPathExtension gives it (shared with StringUtils). */
    static String pathExtension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 so a leading dot is no extension: ".profile" gives "", "a.tar.gz" gives "gz".
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /** The query's name=value pairs, decoded; a name without "=" gets "". */
    public static Dictionary URLQueryParameters(URL url) {
        Dictionary params = new Dictionary();
        String query = url.getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // Pairs with an empty name, from "=x" or "&&", are skipped.
                if (name.length() > 0) {
                    // Value first, key second.
                    params.setObject(decode(value), decode(name));
                }
            }
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape such as "%zz" leaves the text as it was; "+" decodes to a space.
            return s;
        }
    }
}
