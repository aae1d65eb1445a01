package com.altero.pugpig.sharing;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

/**
 * Lets other apps read files from the app's files and cache directories, read-only, through
 * content://&lt;authority&gt;/files/&lt;path&gt; and content://&lt;authority&gt;/cache/&lt;path&gt;
 * URIs. The authority is the one the manifest registers this provider under.
 */
public class FileProvider extends ContentProvider
{
    /**
     * Order matches roots: index 0 is the files directory, 1 the cache directory.
     */
    private static final List<String> ROOT_NAMES = Arrays.asList("files", "cache");

    private static String authority;
    private static File[] roots;

    /**
     * The content:// URI for a file: URL of a file inside the files or cache directory, or null
     * for any other URL (or before the provider has been attached).
     */
    public static Uri externalUriForURL(URL url)
    {
        // authority is set only in attachInfo, so this gives null until the provider is attached.
        if (authority == null || !"file".equals(url.getProtocol()))
            return null;
        // The URL path is percent-decoded so a name with spaces maps to the real file.
        File file = new File(Uri.decode(url.getPath()));
        try
        {
            for (int i = 0; i < roots.length; i++)
            {
                String path = pathBelow(roots[i], file);
                if (path != null)
                    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).path("/" + ROOT_NAMES.get(i) + "/" + path).build();
            }
        }
        catch (IOException e) {}
        return null;
    }

    /**
     * The path of file relative to root, or null when file is not inside root.
     */
    private static String pathBelow(File root, File file) throws IOException
    {
        // Canonical paths resolve "..", and the trailing separator stops a sibling like "files2"
        // from counting as inside "files".
        String rootPath = root.getCanonicalPath() + File.separator;
        String path = file.getCanonicalPath();
        return path.startsWith(rootPath) ? path.substring(rootPath.length()) : null;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        super.attachInfo(context, info);
        authority = info.authority;
        roots = new File[] { context.getFilesDir(), context.getCacheDir() };
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        List<String> segments = uri.getPathSegments();
        // A path needs a root name and at least one more segment, e.g. /cache/sharing/page.png.
        int root = segments.size() < 2 ? -1 : ROOT_NAMES.indexOf(segments.get(0));
        if (root >= 0)
        {
            // Strips the root name and its two slashes: "/cache/sharing/page.png" leaves
            // "sharing/page.png".
            File file = new File(roots[root], uri.getPath().substring(ROOT_NAMES.get(root).length() + 2));
            try
            {
                // Checked canonically, so a path whose ".." leads outside the root is refused.
                if (pathBelow(roots[root], file) != null)
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            catch (IOException e) {}
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri)
    {
        // Guessed from the file extension; null for an unknown one.
        return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
    }

    /**
     * Only openFile and getType serve anything; queries and writes do nothing.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
