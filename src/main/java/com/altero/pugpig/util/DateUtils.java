package com.altero.pugpig.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parsing of the date formats HTTP headers use.
 */
public class DateUtils {
    private static final String[] HTTP_DATE_FORMATS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz",    // RFC 1123: Sun, 06 Nov 1994 08:49:37 GMT
        "EEEE, dd-MMM-yy HH:mm:ss zzz",     // RFC 850:  Sunday, 06-Nov-94 08:49:37 GMT
        "EEE MMM d HH:mm:ss yyyy",          // asctime:  Sun Nov  6 08:49:37 1994
    };

    /** The date in any of the three HTTP date formats, or null when it is none of them. */
    public static Date dateWithHTTPDTFString(String string) {
        for (String format : HTTP_DATE_FORMATS) {
            // A new parser on each call, since SimpleDateFormat is not thread-safe. The US locale
            // lets English day and month names parse whatever the device's locale.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // asctime dates carry no zone, so they are read as GMT. The other two formats parse
            // their own zone.
            parser.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return parser.parse(string);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
