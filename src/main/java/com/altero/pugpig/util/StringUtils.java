package com.altero.pugpig.util;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static string helpers: localized strings, splitting and trimming, lenient integer parsing, path
 * joining, encoding, escaping and measuring text.
 */
public class StringUtils {
    /**
     * An optional sign and digits after leading whitespace; anything after the digits is ignored.
     */
    private static final Pattern LEADING_INTEGER = Pattern.compile("^\\s*([+-]?)(\\d+)");

    /** The app's string resource with this name, or the fallback when there is none. */
    public static String getLocalizedString(String key, String fallback) {
        Context context = Application.context();
        // getIdentifier gives 0 when no string resource has the name.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fallback;
    }

    /**
     * Splits on the literal separator, keeping empty parts: "a,b," gives "a", "b", "". Null gives
     * null.
     */
    public static ArrayList<String> componentsSeparatedByString(String string, String separator) {
        if (string == null) {
            return null;
        }
        // Quoted so the separator is literal, not a regex ("." splits on dots); limit -1 keeps
        // trailing empty parts.
        return new ArrayList<String>(Arrays.asList(string.split(Pattern.quote(separator), -1)));
    }

    public static String stringByTrimmingWhitespaceCharacters(String string) {
        // trim removes only characters up to U+0020, not other Unicode spaces.
        return string == null ? null : string.trim();
    }

    /**
     * The integer at the start of the string after any whitespace ("42px" gives 42); null or a
     * string not starting with a number gives 0, and values out of range give the nearest limit.
     */
    public static int stringIntegerValue(String string) {
        if (string == null) {
            return 0;
        }
        Matcher m = LEADING_INTEGER.matcher(string);
        if (!m.find()) {
            return 0;
        }
        // The sign is kept apart so the digits parse as a positive number.
        boolean negative = m.group(1).equals("-");
        try {
            // Only overflow can fail here: "99999999999" gives MAX_VALUE, and "-2147483648" also
            // fails and gives MIN_VALUE, its true value.
            int value = Integer.parseInt(m.group(2));
            return negative ? -value : value;
        } catch (NumberFormatException e) {
            return negative ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
    }

    /** Joins with one slash between path and component. */
    public static String stringByAppendingPathComponent(String path, String component) {
        // An empty path gives the component alone, not "/component".
        if (path.length() == 0) {
            return component;
        }
        return path.endsWith("/") ? path + component : path + "/" + component;
    }

    public static String stringByAppendingPathExtension(String path, String extension) {
        // ("a/b", "png") gives "a/b.png".
        return path + "." + extension;
    }

    /** The extension of the last path component without its dot; "" when there is none. */
    public static String stringPathExtension(String path) {
        return URLUtils.pathExtension(path);
    }

    /** The size of the text laid out with the label's paint and line limit, within the constraint. */
    public static Size stringSizeWithLabel(String text, Label label, Size constraint) {
        return measure(text, label.getPaint(), label.getMaxLines(), constraint);
    }

    /** The size of the text laid out in the font, within the constraint. */
    public static Size stringSizeWithFont(String text, Font font, Size constraint) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font.typeface);
        paint.setTextSize(font.size);
        return measure(text, paint, 0, constraint);
    }

    @SuppressWarnings("deprecation")
    private static Size measure(String text, TextPaint paint, int maxLines, Size constraint) {
        // A negative constraint width is laid out as 0.
        int width = (int) Math.max(constraint.width, 0);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // maxLines 0 or less means no limit; only the counted lines add to width and height.
        int lines = maxLines > 0 ? Math.min(maxLines, layout.getLineCount()) : layout.getLineCount();
        float used = 0;
        for (int i = 0; i < lines; i++) {
            used = Math.max(used, layout.getLineWidth(i));
        }
        // Width is the widest counted line rounded up, lines of 10.2 and 30.6 giving 31; height is
        // the top of the first uncounted line; both are capped by the constraint.
        return new Size(Math.min((float) Math.ceil(used), constraint.width),
                Math.min(layout.getLineTop(lines), constraint.height));
    }

    /** The string's bytes in the encoding; null when the encoding is unknown. */
    public static byte[] stringDataUsingEncoding(String string, String encoding) {
        try {
            return string.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String stringWithData(byte[] data, String encoding) {
        return stringWithData(data, 0, data.length, encoding);
    }

    /** The bytes decoded in the encoding; null when the encoding is unknown. */
    public static String stringWithData(byte[] data, int offset, int length, String encoding) {
        try {
            return new String(data, offset, length, encoding);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /** The whole content at the URL as UTF-8 text, or null when it cannot be read. */
    public static String stringWithContentsOfURL(URL url) {
        byte[] data = DataUtils.dataWithContentsOfURL(url);
        return data == null ? null : stringWithData(data, "UTF-8");
    }

    /** The text without its tags (a tag cut off at the end included), entities decoded. */
    @SuppressWarnings("deprecation")
    public static String stringByStrippingHTML(String markup) {
        // Tags are cut before fromHtml decodes entities, so "&lt;b&gt;" stays as text "<b>";
        // "x<br" gives "x".
        return Html.fromHtml(markup.replaceAll("<[^>]*(>|$)", "")).toString();
    }

    /** Escapes the string for use inside a quoted JavaScript string literal. */
    public static String stringAsJavascriptEscapedString(String string) {
        StringBuilder sb = new StringBuilder(string.length() + 16);
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                // The single quote is escaped too, so the result fits literals of either quote
                // style.
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
