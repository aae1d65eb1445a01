package com.altero.pugpig.ui;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * Implemented by the view controller that holds a table of contents: the table of contents asks
 * it to show the page a reader picked.
 */
public interface PPContentViewTableOfContentsInterface {

    /**
     * Called when a table of contents entry is selected.
     * @param token The PPUniquePageToken of the page to go to.
     */
    public void selectPageWithToken(PPUniquePageToken token);
}
