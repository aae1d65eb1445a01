package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.BaseAdapter;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.util.PPDataSourceUtils;

import java.util.ArrayList;

/**
 * The standard table of contents: a list with one row per page of its provider's data source, in
 * page order, leaving out the pages hidden in the table of contents. The rows are made by the
 * PPTableOfContentsDelegate set up on it. The row of the selected page is highlighted; picking a
 * row asks the provider's content view to go to that page.
 */
public class TableOfContentsControl extends TableView {
    private final PPAbstractTableOfContentsProvider _provider;
    /**
     * Maps a row index to a page number. Rows skip hidden pages, so if page 1 is hidden, row 1
     * shows page 2.
     */
    private final ArrayList<Integer> _pageNumbers = new ArrayList<Integer>();
    private PPUniquePageToken _selectedToken;
    /**
     * -1 means no row is highlighted.
     */
    private int _selectedPageNumber = -1;

    public TableOfContentsControl(Context context, PPAbstractTableOfContentsProvider provider) {
        super(context);
        _provider = provider;
        PPTableOfContentsDelegate.setupTableOfContents(this, PPTableOfContentsDelegate.IconStyle.None);
    }

    /** The pages listed, from the provider. */
    public DocumentExtendedDataSource pages() {
        return _provider.dataSource();
    }

    /** Lists the provider's pages again. */
    public void reloadData() {
        _pageNumbers.clear();
        DocumentExtendedDataSource pages = pages();
        if (pages != null) {
            for (int i = 0; i < pages.numberOfPages(); i++) {
                if (!PPDataSourceUtils.shouldHidePageNumberInToC(pages, i))
                    _pageNumbers.add(i);
            }
        }
        // The selected page is looked up again by token, because its number can change when the
        // pages change.
        _selectedPageNumber = PPUniquePageToken.pageNumberForUniquePageToken(_selectedToken, pages);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    public int numberOfRows() {
        return _pageNumbers.size();
    }

    /** The page number in pages() shown in the row. */
    public int pageNumberForRow(int row) {
        return _pageNumbers.get(row);
    }

    public boolean isSelectedRow(int row) {
        // The Integer from the list is unboxed, so this compares page numbers by value.
        return _selectedPageNumber != -1 && _pageNumbers.get(row) == _selectedPageNumber;
    }

    /** Highlights the row of the page (none for null) and scrolls it into view. */
    public void setSelectedToken(PPUniquePageToken token) {
        _selectedToken = token;
        _selectedPageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, pages());
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        // indexOf boxes the int and compares by value. The result is -1 when the page is hidden or
        // nothing is selected.
        int row = _pageNumbers.indexOf(_selectedPageNumber);
        if (row != -1)
            setSelection(row);
    }

    /** The reader picked the row: highlight it and go to its page. */
    void selectRow(int row) {
        // The token is kept rather than only the number, so a reload can find the page again even
        // if the pages are renumbered.
        PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(pageNumberForRow(row), pages());
        _selectedToken = token;
        _selectedPageNumber = pageNumberForRow(row);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        _provider.contentView().selectPageWithToken(token);
    }
}
