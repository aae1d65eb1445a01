package com.altero.pugpig.ui;

import com.altero.pugpig.imagestore.DocumentImageStore;

/**
 * A view that shows where the paged document control is (a thumbnail strip, say): the control
 * keeps it told of its pages, position, orientation, snapshot store and each new snapshot.
 */
public interface PagedDocControlNavigator {
    /**
     * Each getter gives back what the control last set; each setter is the control telling the
     * navigator of a change.
     */
    public int numberOfPages();

    public void setNumberOfPages(int numberOfPages);

    public int pageNumber();

    public void setPageNumber(int pageNumber);

    public float fractionalPageNumber();

    public void setFractionalPageNumber(float fractionalPageNumber);

    // The pane manager's orientation code: 1 landscape, 2 portrait
    public int pageOrientation();

    public void setPageOrientation(int pageOrientation);

    // The store the control saves its page snapshots in
    public DocumentImageStore dataSource();

    public void setDataSource(DocumentImageStore dataSource);

    // A snapshot of the pane at offset within the page was saved for the orientation
    public void newImageForPageNumber(int page, int offset, int orientation);
}
