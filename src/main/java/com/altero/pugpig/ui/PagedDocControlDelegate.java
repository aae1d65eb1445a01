package com.altero.pugpig.ui;

import java.net.URL;

/**
 * Told by the paged document control of links followed and commands given in its pages.
 */
public interface PagedDocControlDelegate {
    // Return true when the link was handled; otherwise the control follows it
    boolean documentDidClickLink(PagedDocControl doc, URL url);

    // A command URL, <scheme>://<command>[/<argument>][?<parameters>]
    void documentDidExecuteCommand(PagedDocControl doc, URL url);
}
