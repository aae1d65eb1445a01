/*
 * Builds share intents that send the current page to a fixed set of Twitter client apps. canShare
 * must run first: when the page number is below the page count and the data source is a
 * DocumentExtendedDataSource, it fills resolvedPackages with intents for those apps. getIntents
 * then goes through that list and fills each intent with text made from tweetFormat, with the
 * page's external URL appended when attachURL is set. It also attaches a page snapshot stream when
 * attachSnapshot is set and the target allows it. The setters change the output of later
 * getIntents calls.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides tweet sharing
 */
public class TwitterSharing extends DocumentSharingBase implements DocumentSharingDelegate
{
    private PagedDocControl pageControl;
    private String tweetFormat;
    private boolean attachURL;
    private boolean attachSnapshot;
    /**
     * Holds the last list built by canShare and is read by getIntents. It stays null until
     * canShare's condition first holds.
     */
    private List<Intent> resolvedPackages;

    public TwitterSharing(PagedDocControl controller)
    {
        pageControl = controller;

        // "%title%" is the placeholder that getIntents replaces with the page title.
        tweetFormat = "%title%";
        attachURL = true;
        attachSnapshot = true;
    }

    @Override
    public boolean canShare()
    {
        DocumentDataSource dataSource = pageControl.dataSource();

        // If this fails, resolvedPackages keeps whatever an earlier call stored, so the return
        // value can reflect an earlier page.
        if ( pageControl.pageNumber() < dataSource.numberOfPages() &&
             dataSource instanceof DocumentExtendedDataSource )
        {
            resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain",
                "com.twitter.android",
                "com.levelup.touiteur",
                "com.twidroid",
                "com.handmark.tweetcaster");
        }

        return resolvedPackages != null && resolvedPackages.size() > 0;
    }

    @Override
    public List<Intent> getIntents()
    {
        List<Intent> result = new ArrayList<>();

        // resolvedPackages must already be set by canShare. The same Intent objects are changed in
        // place, so each call overwrites the extras from the previous one.
        for (Intent intent : resolvedPackages)
        {
            final String packageName = intent.getPackage();
            final String activityName = intent.getComponent().getClassName();

            // For this package, only the SendTweet activity is offered and its other activities
            // are dropped.
            if (packageName.equals("com.twidroid") && !activityName.equals("com.twidroid.activity.SendTweet"))
            {
                continue;
            }

            // No snapshot for the Twitter app on API levels 11 to 13.
            final boolean addThumbnail = !(packageName.equals("com.twitter.android") &&
                                           (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB
                                            || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1
                                            || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2));

            String tweetText = tweetFormat;
            String pageTitle = getPageTitle(pageControl);

            tweetText = stringReplaceWithSizeLimit(tweetText, "title", pageTitle, 0);

            if ( attachURL )
            {
                String pageURLString = getExternalURL(pageControl);

                // An empty URL adds nothing, so no trailing " - " separator is written.
                if ( pageURLString.length() > 0 )
                {
                    tweetText += " - " + pageURLString;
                }
            }

            intent.putExtra(Intent.EXTRA_TEXT, tweetText);

            if ( addThumbnail && attachSnapshot )
            {
                Uri pageSnapshotUri = getPageSnapshotUri(pageControl);

                // With no snapshot URI, the intent carries text only.
                if ( pageSnapshotUri != null )
                {
                    intent.putExtra(Intent.EXTRA_STREAM, pageSnapshotUri);
                }
            }

            result.add(intent);
        }

        return result;
    }

    /* @name Tweet customization

        You can turn off certain features, for example:
            - whether a URL is attached to each post (on by default)
            - whether a page snapshot is attached to each post (on by default)
     */

    public void setTweetFormat(String inFormat)
    {
        tweetFormat = inFormat;
    }

    public String tweetFormat()
    {
        return tweetFormat;
    }

    public void setAttachURL(boolean inAttachURL)
    {
        attachURL = inAttachURL;
    }

    public boolean attachURL()
    {
        return attachURL;
    }

    public void setAttachSnapshot(boolean inAttachSnapshot)
    {
        attachSnapshot = inAttachSnapshot;
    }

    public boolean attachSnapshot()
    {
        return attachSnapshot;
    }
}
