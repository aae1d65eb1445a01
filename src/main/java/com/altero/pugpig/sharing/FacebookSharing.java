package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.ui.PagedDocControl;

import java.util.List;

/**
 * Shares the page with the Facebook app, which takes a link as the shared text: the page's
 * external URL when one is attached, else its title; a snapshot of the page may be attached.
 */
public class FacebookSharing extends DocumentSharingBase implements DocumentSharingDelegate
{
    private PagedDocControl pageControl;
    private boolean attachURL;
    private boolean attachSnapshot;
    private List<Intent> resolvedPackages;

    public FacebookSharing(PagedDocControl controller)
    {
        pageControl = controller;

        attachURL = true;
        attachSnapshot = true;
    }

    @Override
    public boolean canShare()
    {
        // Resolved here and reused by getIntents, so canShare must run first.
        resolvedPackages = canSharePage(pageControl) ? buildPackageList(Intent.ACTION_SEND, "text/plain", "com.facebook.katana") : null;
        return resolvedPackages != null && resolvedPackages.size() > 0;
    }

    @Override
    public List<Intent> getIntents()
    {
        // With no URL attached, or an empty one, the page title becomes the shared text.
        String url = attachURL ? getExternalURL(pageControl) : "";
        // No subject is set, only the text and the optional snapshot.
        return putExtras(resolvedPackages, null, url.length() > 0 ? url : getPageTitle(pageControl),
                         attachSnapshot ? getPageSnapshotUri(pageControl) : null);
    }

    public void setAttachURL(boolean inAttachURL)
    {
        attachURL = inAttachURL;
    }

    public void setAttachSnapshot(boolean inAttachSnapshot)
    {
        attachSnapshot = inAttachSnapshot;
    }
}
