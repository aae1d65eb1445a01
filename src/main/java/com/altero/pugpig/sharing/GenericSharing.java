package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.ui.PagedDocControl;

import java.util.List;

/**
 * Shares the page with any app that takes plain text: the subject and text are formats in which
 * "%title%" and "%url%" stand for the page's title and external URL; a snapshot of the page may
 * be attached. EmailSharing is the same for email apps.
 */
public class GenericSharing extends DocumentSharingBase implements DocumentSharingDelegate
{
    private PagedDocControl pageControl;
    private String subjectFormat;
    private String textFormat;
    private boolean attachSnapshot;
    private String mimeType;
    private List<Intent> resolvedPackages;

    public GenericSharing(PagedDocControl controller)
    {
        // Plain text defaults to the title followed by the URL.
        this(controller, "text/plain", "%title% %url%");
    }

    /**
     * Package-private so a subclass such as EmailSharing picks the MIME type and the default text.
     */
    GenericSharing(PagedDocControl controller, String inMimeType, String inTextFormat)
    {
        pageControl = controller;
        mimeType = inMimeType;

        subjectFormat = "%title%";
        textFormat = inTextFormat;
        attachSnapshot = true;
    }

    @Override
    public boolean canShare()
    {
        // No package filter: every app taking the MIME type is kept, and getIntents reuses this
        // list.
        resolvedPackages = canSharePage(pageControl) ? buildPackageList(Intent.ACTION_SEND, mimeType) : null;
        return resolvedPackages != null && resolvedPackages.size() > 0;
    }

    @Override
    public List<Intent> getIntents()
    {
        // The snapshot is taken when the intents are built, so it shows the page as it is then.
        return putExtras(resolvedPackages, formatForPage(subjectFormat, pageControl), formatForPage(textFormat, pageControl),
                         attachSnapshot ? getPageSnapshotUri(pageControl) : null);
    }

    public void setSubjectFormat(String inFormat)
    {
        subjectFormat = inFormat;
    }

    public void setTextFormat(String inFormat)
    {
        textFormat = inFormat;
    }

    public void setAttachSnapshot(boolean inAttachSnapshot)
    {
        attachSnapshot = inAttachSnapshot;
    }
}
