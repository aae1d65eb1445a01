package com.altero.pugpig.sharing;

import com.altero.pugpig.ui.PagedDocControl;

/**
 * Shares the page by email: the subject and body are formats in which "%title%" and "%url%" stand
 * for the page's title and external URL; a snapshot of the page may be attached.
 */
public class EmailSharing extends GenericSharing
{
    public EmailSharing(PagedDocControl controller)
    {
        // Matches apps that take message/rfc822, i.e. email apps; the body defaults to the URL
        // alone.
        super(controller, "message/rfc822", "%url%");
    }

    public void setBodyFormat(String inFormat)
    {
        setTextFormat(inFormat);
    }
}
