package com.altero.pugpig.ui;

/**
 * Delegate of the paged document control that can also ask for the document to close.
 */
public interface PPPagedDocControlDelegate extends PagedDocControlDelegate {
    // Return true to tell the document to close
    boolean documentDidRequestClose();

}
