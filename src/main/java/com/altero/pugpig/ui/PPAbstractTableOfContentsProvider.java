package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * Defines an abstract table of contents provider used for showing a table of contents.
 */
public interface PPAbstractTableOfContentsProvider {

    // Providing content view and data source

    /**
     * The content view of this PPAbstractTableOfContentsProvider.
     * @return The PPContentViewTableOfContentsInterface object belonging to this PPAbstractTableOfContentsProvider provider.
     */
    public PPContentViewTableOfContentsInterface contentView();

    /**
     * Specifies the content view for this PPAbstractTableOfContentsProvider object.
     * @param contentView The PPContentViewTableOfContentsInterface object that will contain this PPAbstractTableOfContentsProvider.
     * @return PPAbstractTableOfContentsProvider instance for convenience.
     */
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView);

    /**
     * Data source of this PPAbstractTableOfContentsProvider object.
     * @return DocumentExtendedDataSource object belonging to this PPAbstractTableOfContentsProvider.
     */
    public DocumentExtendedDataSource dataSource();

    /**
     * Specifies the data source for this PPAbstractTableOfContentsProvider object.
     * @param dataSource The DocumentExtendedDataSource object that will provide the data for this PPAbstractTableOfContentsProvider.
     */
    public void setDataSource(DocumentExtendedDataSource dataSource);

    //Table of contents sidebar management

    /**
     * Toggles the editing mode of the table of contents.
     * @return The boolean value describing whether editing mode is set for the table of contents.
     */
    public boolean toggleEditMode();


    /**
     * Asks for the width of the side menu.
     * @return The width of the table of contents view in the drawer layout.
     */
    public float tableOfContentsWidth();

    /**
     * Asks what type of a lock mode should drawer layout use while the table of contents is open.
     * @return The drawer layout's lock mode to use while the table of contents is open.
     */
    public int drawerLayoutLockMode();

    /**
     * Called to ask the receiver to update the selection of contents based on a page token.
     * @param pageToken The PPUniquePageToken token of page at which we want to synchronise table of contents state (selection).
     */
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken pageToken);

    /**
     * The View returned by this method will be added to DrawerLayout as a table of contents view.
     * @return The table of contents view.
     */
    public View tableOfContentsView();

}
