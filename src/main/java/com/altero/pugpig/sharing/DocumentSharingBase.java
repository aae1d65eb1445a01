package com.altero.pugpig.sharing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the ways of sharing a page have in common: the apps that take a share, the page's title,
 * external URL and snapshot, and filling a format with them.
 */
public abstract class DocumentSharingBase
{
    /**
     * Whether the page shown is one of the data source's pages and the source has the page
     * details (title, external URL) that a share is made of.
     */
    protected boolean canSharePage(PagedDocControl pageControl)
    {
        DocumentDataSource dataSource = pageControl.dataSource();
        // This check lets getPageTitle and getExternalURL cast the data source without failing.
        return dataSource instanceof DocumentExtendedDataSource &&
               pageControl.pageNumber() > -1 && pageControl.pageNumber() < dataSource.numberOfPages();
    }

    /**
     * One intent for each activity that takes the action with the MIME type, aimed at that
     * activity. With package names given, only activities of those packages are kept, in the
     * order the package manager lists them.
     */
    protected List<Intent> buildPackageList(String action, String mimeType, String... packageNames)
    {
        Context context = Application.context();
        Intent query = new Intent(action).setType(mimeType);
        // No package names gives an empty list, which keeps every activity.
        List<String> packages = Arrays.asList(packageNames);
        List<Intent> result = new ArrayList<Intent>();

        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(query, 0))
        {
            String packageName = info.activityInfo.packageName;
            if (packages.isEmpty() || packages.contains(packageName))
            {
                // A new intent for each activity, so extras put on one later don't reach the
                // others.
                Intent intent = new Intent(action).setType(mimeType);
                intent.setPackage(packageName);
                // The component makes the intent open this activity even when its package has
                // several that take the action.
                intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                result.add(intent);
            }
        }
        return result;
    }

    protected String getPageTitle(PagedDocControl pageControl)
    {
        return ((DocumentExtendedDataSource)pageControl.dataSource()).titleForPageNumber(pageControl.pageNumber());
    }

    /**
     * The page's address on the web, or "" when it has none.
     */
    protected String getExternalURL(PagedDocControl pageControl)
    {
        URL url = ((DocumentExtendedDataSource)pageControl.dataSource()).externalURLForPageNumber(pageControl.pageNumber());
        return url == null ? "" : url.toExternalForm();
    }

    /**
     * Draws the page control as it shows now into a PNG in the app's cache folder and returns the
     * content:// URI FileProvider gives other apps for it; null when the control is not a laid
     * out view or the file can't be written.
     */
    protected Uri getPageSnapshotUri(PagedDocControl pageControl)
    {
        if (!(pageControl instanceof View))
            return null;
        View view = (View)pageControl;
        // A view not yet laid out has zero size, and createBitmap throws for a zero width or
        // height.
        if (view.getWidth() == 0 || view.getHeight() == 0)
            return null;

        Bitmap snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(snapshot));

        // One fixed file: each snapshot overwrites the last, so a URI handed out earlier then
        // shows the newest page.
        File file = new File(new File(view.getContext().getCacheDir(), "sharing"), "page.png");
        file.getParentFile().mkdirs();
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            finally
            {
                // Closed even when compress throws.
                out.close();
            }
            // Null until FileProvider is attached; the cache directory is one of its roots, so the
            // file maps to a /cache/ URI.
            return FileProvider.externalUriForURL(file.toURI().toURL());
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * The format with "%title%" and "%url%" replaced by the page's title and external URL.
     */
    protected String formatForPage(String format, PagedDocControl pageControl)
    {
        // Limit 0 means no cut. The title goes in first, so a "%url%" inside the title is replaced
        // as well.
        return stringReplaceWithSizeLimit(stringReplaceWithSizeLimit(format, "title", getPageTitle(pageControl), 0), "url", getExternalURL(pageControl), 0);
    }

    /**
     * Puts the subject (unless null), the text and the snapshot (unless null) on each intent and
     * returns them as a new list.
     */
    protected List<Intent> putExtras(List<Intent> intents, String subject, String text, Uri snapshot)
    {
        List<Intent> result = new ArrayList<Intent>();
        for (Intent intent : intents)
        {
            if (subject != null)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (snapshot != null)
                intent.putExtra(Intent.EXTRA_STREAM, snapshot);
            // The same intent objects are changed in place; only the list is new.
            result.add(intent);
        }
        return result;
    }

    /**
     * Replaces each "%key%" in the format with the value (null counts as ""). With a limit above
     * 0 the value is cut so that the text is at most limit characters long.
     */
    protected String stringReplaceWithSizeLimit(String format, String key, String value, int limit)
    {
        String placeholder = "%" + key + "%";
        if (format == null || !format.contains(placeholder))
            return format;
        if (value == null)
            value = "";

        if (limit > 0)
        {
            // Counts placeholders by how much the text shrinks without them: "%url% x %url%" (13
            // characters) loses 10, so 2.
            int occurrences = (format.length() - format.replace(placeholder, "").length()) / placeholder.length();
            // What the limit leaves after the fixed text, shared equally: limit 23 with that
            // format gives (23 - 3) / 2 = 10 characters each.
            int room = (limit - (format.length() - occurrences * placeholder.length())) / occurrences;
            if (value.length() > room)
                value = value.substring(0, Math.max(room, 0));
        }
        return format.replace(placeholder, value);
    }
}
