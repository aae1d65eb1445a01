package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;

/**
 * The default table of contents provider: a TableOfContentsControl listing the pages of the data
 * source. The list has no edit mode, and the drawer holding it may be swiped open.
 */
public class PPStandardTableOfContentsProvider implements PPAbstractTableOfContentsProvider {
    private PPContentViewTableOfContentsInterface _contentView;
    private DocumentExtendedDataSource _dataSource;
    private TableOfContentsControl _tableOfContents;

    public PPStandardTableOfContentsProvider() {
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return _contentView;
    }

    /** The content view is also the Context the list is made in. */
    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView) {
        _contentView = contentView;
        // The content view must also be a Context, or this cast throws.
        _tableOfContents = new TableOfContentsControl((Context) contentView, this);
        return this;
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return _dataSource;
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        _dataSource = dataSource;
        // initWithContentView must run first. Until then _tableOfContents is null.
        _tableOfContents.reloadData();
    }

    @Override
    public boolean toggleEditMode() {
        return false;
    }

    /**
     * The screen's shorter side less one ui_increment, at most tableofcontents_max_width; -1
     * (fill the screen) when that dimension is MATCH_PARENT.
     */
    @Override
    public float tableOfContentsWidth() {
        Resources resources = _tableOfContents.getResources();
        int maxWidth = resources.getDimensionPixelSize(R.dimen.tableofcontents_max_width);
        if (maxWidth == ViewGroup.LayoutParams.MATCH_PARENT)
            return maxWidth;
        int deviceWidth = Math.min(resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels);
        // On a 1080x1920 screen with ui_increment 56 and a max of 600, this gives min(1024, 600) =
        // 600.
        return Math.min(deviceWidth - resources.getDimensionPixelSize(R.dimen.ui_increment), maxWidth);
    }

    @Override
    public int drawerLayoutLockMode() {
        return DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken pageToken) {
        _tableOfContents.setSelectedToken(pageToken);
    }

    @Override
    public View tableOfContentsView() {
        return _tableOfContents;
    }
}
