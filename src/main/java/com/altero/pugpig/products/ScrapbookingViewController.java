package com.altero.pugpig.products;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPScrapbookDetailsView;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.util.Dictionary;

/**
 * The scrapbook screen, opened by AppDelegate.openScrapbook: the reader over the pages saved to
 * the scrapbook, every one of them free. The scrapbook's details (title, last change, the issue,
 * title and summary of the page) take the place of an issue's actions, the toolbar is styled as
 * "Scrapbook.Toolbar", and its scrapbook toggle removes the page shown.
 */
public class ScrapbookingViewController extends ContentViewController {

    private Scrapbook _scrapbook;

    @Override
    public void init() {
        super.init();
        _scrapbook = appDelegate().scrapbook();
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        toolbar().setThemePrefix("Scrapbook.Toolbar");

        if (documentActionsView() != null) {
            PPScrapbookDetailsView details = new PPScrapbookDetailsView(getContext());
            PPViewUtils.replaceViewWithParams(documentActionsView(), details);
            documentActionsView().destroy();
            setDocumentActionsView(details);
            details.setReservedThumbnailAreaWithTop(0.275f, 0.725f);
            details.setCurrentScrapbook(_scrapbook);
        }
        openScrapbookPages();
        PPAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(_scrapbook);
    }

    /** (Re)opens the saved pages, e.g. after one was removed. */
    private void openScrapbookPages() {
        DocumentDataSource dataSource = _scrapbook.dataSource();
        openDataSource(dataSource, (DocumentImageStore)new InMemoryImageStore().init(), (DocumentPaneManagement)new SinglePanePartitioning().init());
        searchControl().setDataSource(dataSource);
        if (documentActionsView() != null)
            documentActionsView().setCurrentPageNumber(pageControl().pageNumber());
        refreshToolbarIcons();
    }

    /** The toggle (always "Remove") shows while the scrapbook has pages. */
    boolean showScrapbookIcon() {
        return _scrapbook.dataSource().numberOfPages() > 0;
    }

    @Override
    public boolean handleIconClick(String icon) {
        if (!icon.equals("scrapbooktoggle"))
            return super.handleIconClick(icon);
        int pageNumber = pageControl().pageNumber();
        if (pageNumber >= 0 && pageNumber < _scrapbook.dataSource().numberOfPages()) {
            _scrapbook.removePageAtIndex(pageNumber);
            PPAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(_scrapbook);
            openScrapbookPages();
        }
        return true;
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        super.observeValueForKeyPath(keyPath, object, change, context);
        if (object == pageControl() && keyPath.equals("pageNumber") && pageControl().isFullPageMode())
            PPAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), _scrapbook);
    }
}
