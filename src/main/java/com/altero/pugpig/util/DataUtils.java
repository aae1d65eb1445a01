package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers for reading and writing bytes (files, app assets and URLs), packing a float and
 * MD5 digests.
 */
public class DataUtils {
    /**
     * Stripping this prefix leaves the asset name. The path /android_asset/img/a.png opens the
     * asset img/a.png.
     */
    private static final String ASSET_PATH = "/android_asset/";

    /**
     * The content at the URL: file:///android_asset/ URLs from the app's assets, other file: URLs
     * from disk, anything else through its stream handler. Null when it cannot be read.
     */
    public static byte[] dataWithContentsOfURL(URL url) {
        if (url == null) {
            return null;
        }
        try {
            // http and other non-file URLs are read through URL.openStream. Any IOException there
            // also gives null.
            if (!"file".equals(url.getProtocol())) {
                return readAll(url.openStream());
            }
            String path = url.getPath();
            if (path.startsWith(ASSET_PATH)) {
                return readAll(Application.assets().open(path.substring(ASSET_PATH.length())));
            }
            return readAll(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    /** The file's content, or null when it is missing or unreadable. */
    public static byte[] dataWithContentsOfFile(String path) {
        try {
            return readAll(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Replaces any existing file. On failure it logs the reason and returns false.
     */
    public static boolean writeToFile(byte[] data, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Helper.Log("Could not write %s: %s", path, e);
            return false;
        }
    }

    /** Writes to the path of a file: URL. */
    public static boolean writeToURL(byte[] data, URL url) {
        return writeToFile(data, url.getPath());
    }

    public static byte[] dataWithFloat(float value) {
        // Four big-endian bytes of the IEEE 754 value, so 1.0f packs as 3F 80 00 00.
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    /** The float dataWithFloat packed; 0 for null or short data. */
    public static float floatFromData(byte[] data) {
        // Only the first four bytes are read. Longer data is accepted and the rest ignored.
        return data == null || data.length < 4 ? 0 : ByteBuffer.wrap(data).getFloat();
    }

    public static byte[] MD5Digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so this points to a broken runtime, not bad input.
            throw new IllegalStateException(e);
        }
    }

    /** The MD5 digest as 32 lower-case hex digits. */
    public static String MD5DigestString(byte[] data) {
        StringBuilder sb = new StringBuilder(32);
        for (byte b : MD5Digest(data)) {
            // Masking gives 0..255, so byte -1 prints as ff and 10 as 0a. Every byte gives exactly
            // two digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Closes the stream in every case, including when a read fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
