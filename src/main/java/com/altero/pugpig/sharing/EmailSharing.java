package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.ui.PagedDocControl;

import java.util.List;

/**
 * Shares the page by email: the subject and body are formats in which "%title%" and "%url%" stand
 * for the page's title and external URL; a snapshot of the page may be attached.
 */
public class EmailSharing extends DocumentSharingBase implements DocumentSharingDelegate
{
    private PagedDocControl pageControl;
    private String subjectFormat;
    private String bodyFormat;
    private boolean attachSnapshot;
    private List<Intent> resolvedPackages;

    public EmailSharing(PagedDocControl controller)
    {
        pageControl = controller;

        subjectFormat = "%title%";
        bodyFormat = "%url%";
        attachSnapshot = true;
    }

    @Override
    public boolean canShare()
    {
        resolvedPackages = canSharePage(pageControl) ? buildPackageList(Intent.ACTION_SEND, "message/rfc822") : null;
        return resolvedPackages != null && resolvedPackages.size() > 0;
    }

    @Override
    public List<Intent> getIntents()
    {
        return putExtras(resolvedPackages, formatForPage(subjectFormat, pageControl), formatForPage(bodyFormat, pageControl),
                         attachSnapshot ? getPageSnapshotUri(pageControl) : null);
    }

    public void setSubjectFormat(String inFormat)
    {
        subjectFormat = inFormat;
    }

    public void setBodyFormat(String inFormat)
    {
        bodyFormat = inFormat;
    }

    public void setAttachSnapshot(boolean inAttachSnapshot)
    {
        attachSnapshot = inAttachSnapshot;
    }
}
