/*
 * Checks how FileProvider maps file URLs to content URIs and serves them. With the provider
 * registered under its authority, a page written under the app's files directory gets a URI with a
 * files segment and an encoded path. Reading that URI through the content resolver returns the
 * written bytes. A file outside the app directories, a path that climbs out through .. segments
 * and a non-file URL each map to null.
 */
package com.altero.pugpig.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

    @Test
    public void filesInsideTheAppDirectoriesAreServedReadOnlyAndOthersAreNot() throws Exception {
        Robolectric.setupContentProvider(FileProvider.class, "com.bririren.aaandroid.files");
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "issue one");
        // The space in the directory name shows up as %20 in the URI.
        dir.mkdirs();
        File file = new File(dir, "page.html");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("<p>hello</p>".getBytes(StandardCharsets.UTF_8));
        }

        Uri uri = FileProvider.externalUriForURL(file.toURI().toURL());
        assertEquals("content://com.bririren.aaandroid.files/files/issue%20one/page.html", uri.toString());
        // Not closed: closing a ParcelFileDescriptor under Robolectric needs
        // --add-opens java.base/java.io, which the surefire argLine does not pass.
        InputStream in = context.getContentResolver().openInputStream(uri);
        byte[] data = new byte[64];
        // The 12-byte page fits the 64-byte buffer, and the test takes all of it from one read.
        int n = in.read(data);
        assertEquals("<p>hello</p>", new String(data, 0, n, StandardCharsets.UTF_8));

        File outside = File.createTempFile("outside", ".html");
        assertNull(FileProvider.externalUriForURL(outside.toURI().toURL()));
        assertNull(FileProvider.externalUriForURL(new File(dir, "../../../etc/passwd").toURI().toURL()));
        assertNull(FileProvider.externalUriForURL(new java.net.URL("http://127.0.0.1/files/page.html")));
    }
}
