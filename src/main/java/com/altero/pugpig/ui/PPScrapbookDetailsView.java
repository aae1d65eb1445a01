/*
 * Shows a details panel for a scrapbook, reusing the document-actions layout with its
 * issue-related buttons hidden. setCurrentScrapbook fills the title and last-updated labels and
 * then calls updateDescriptions. updateDescriptions fills the page title and summary for
 * _currentPageNumber, or shows empty-scrapbook text when that index is out of range. Observed
 * key-path changes trigger an asynchronous refresh of the descriptions.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.text.SimpleDateFormat;

public class PPScrapbookDetailsView extends PPDocumentActionsView {

    private Scrapbook        _currentScrapbook;

    public PPScrapbookDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PPScrapbookDetailsView(Context context) {
        super(context);
    }

    public PPScrapbookDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPScrapbookDetailsView initWithFrame(Rect frame) {
        ViewUtils.setViewFrame(this, frame);
        return this;
    }

    public void setCurrentScrapbook(Scrapbook currentScrapbook) {
        // The labels are rewritten only when a different scrapbook instance is passed. Passing the
        // same one again leaves them unchanged.
        if (currentScrapbook != _currentScrapbook) {
            _currentScrapbook = currentScrapbook;
            _issueLabel.setText(PPStringUtils.getLocalizedString("pugpig_scrapbook_title", "My Scrapbook"));
            // Without an updated date, the date label is cleared so that text from an earlier
            // scrapbook does not remain.
            if (currentScrapbook.updatedDate() != null) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMMM yyyy");
                String lastUpdated = PPStringUtils.getLocalizedString("pugpig_scrapbook_lastupdated", "Last Updated:");
                _dateLabel.setText(String.format("%s %s", lastUpdated, dateFormatter.format(currentScrapbook.updatedDate())));
            } else {
                _dateLabel.setText("");
            }
            updateDescriptions();
        }
    }

    @Override
    void initControl() {
        // Takes its background from the theme's scrapbook colour and hides the primary action,
        // subscribe and archive buttons and the download progress.
        initControl(PPTheme.currentTheme().colorForKey("Scrapbook.BackgroundColor"));
        primaryActionButton().setVisibility(View.GONE);
        _subscribeButton.setVisibility(View.GONE);
        _archiveButton.setVisibility(View.GONE);
        downloadProgress().setVisibility(View.GONE);
    }

    @Override
    void updateDescriptions() {
        if (_currentScrapbook != null) {
            DocumentExtendedDataSource ds = null;
            if (_currentScrapbook.dataSource() != null) {
                ds = _currentScrapbook.dataSource();
            }
            // The page index must lie in 0..numberOfPages()-1. A missing data source or an
            // out-of-range index falls through to the empty-scrapbook text.
            if (ds != null && _currentPageNumber >= 0 && _currentPageNumber < ds.numberOfPages()) {
                Document doc = _currentScrapbook.documentForIndex(_currentPageNumber);
                // Produces "document name   |   page title", with an empty document name when no
                // document is found for the index.
                _titleLabel.setText(String.format("%s   |   %s",
                            doc == null ? "" : doc.name(),
                            ds.titleForPageNumber(_currentPageNumber)));
                _summaryLabel.setText(ds.summaryForPageNumber(_currentPageNumber));
            } else {
                // _currentPageNumber is reset to 0 so that a later update, once pages exist,
                // starts from the first page.
                _currentPageNumber = 0;
                _titleLabel.setText(PPStringUtils.getLocalizedString("pugpig_scrapbook_title_nopages",
                        "You have no saved articles"
                ));
                _summaryLabel.setText(PPStringUtils.getLocalizedString("pugpig_scrapbook_copy_nopages",
                        "The scrapbook feature allows you to save your favourite articles to a single place. " +
                                "Tap the star icon to save content and view it here in your scrapbook."
                ));
            }
            // refreshItems runs after either branch, so the item display is refreshed even when
            // the scrapbook is empty.
            refreshItems();
        }
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        // The asynchronous refresh is queued before the superclass handles the change.
        updateDescriptionsAsync();
        super.observeValueForKeyPath(keyPath, object, change, context);
    }
}
