package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;

import java.text.SimpleDateFormat;

/**
 * The issue's details and actions around the thumbnail strip of the reader. Above the strip: the
 * issue name, its date and the actions (download or update with its progress, subscribe,
 * archive). Below it: the title and summary of the page the strip is on. The strip's band is given
 * as fractions of the height with setReservedThumbnailAreaWithTop. The actions follow the current
 * document's "state" and "downloadProgress" by key-value observing.
 */
public class PPDocumentActionsView extends RelativeLayout {

    protected Label     _issueLabel;
    protected Label     _dateLabel;
    protected Label     _titleLabel;
    protected Label     _summaryLabel;
    protected View      _subscribeButton;
    protected View      _archiveButton;
    protected int       _currentPageNumber;

    private Button          _primaryActionButton;
    private PPProgressView  _downloadProgress;
    private LinearLayout    _topPanel;
    private LinearLayout    _bottomPanel;
    private Document        _currentDocument;
    private Runnable        _archiveAction;
    /**
     * Fractions of the view's height where the strip starts and ends; the defaults leave 250 px
     * above and below it in a 1000 px view.
     */
    private float           _reservedTop = 0.25f;
    private float           _reservedBottom = 0.75f;

    /**
     * The primary button buys, updates or downloads the document, as the library's state button
     * does; subscribing goes through the app delegate, as the "subscribe" deep link does.
     */
    private final OnClickListener _onClick = new OnClickListener() {
        public void onClick(View v) {
            if (v == _primaryActionButton && _currentDocument != null)
                _currentDocument.authoriseAndDownload();
            else if (v == _subscribeButton)
                ((AppDelegate) Application.delegate()).showSubscribe();
            else if (v == _archiveButton && _archiveAction != null)
                _archiveAction.run();
        }
    };

    public PPDocumentActionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    public PPDocumentActionsView(Context context) {
        super(context);
        initControl();
    }

    public PPDocumentActionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    void initControl() {
        initControl(PPTheme.currentTheme().colorForKey("DocumentActions.BackgroundColor"));
    }

    /**
     * Builds the panels and their views. A background colour that is the no-colour marker leaves
     * the view transparent.
     */
    void initControl(int backgroundColor) {
        PPTheme theme = PPTheme.currentTheme();
        // Only a real colour is set; the marker still goes to the labels as their background
        // colour.
        if (backgroundColor != PPColorUtils.NO_COLOR_PROVIDED)
            setBackgroundColor(backgroundColor);
        int padding = Math.round(theme.outerGutter());

        // The top panel's content sits at its bottom, against the strip, and the bottom panel's at
        // its top.
        _topPanel = panel(Gravity.BOTTOM, padding);
        _issueLabel = label("Issue", 18f, backgroundColor, _topPanel);
        _dateLabel = label("Date", 12f, backgroundColor, _topPanel);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        _topPanel.addView(buttons);
        // The title is set by refreshItems once a document is set.
        _primaryActionButton = button(buttons, "");
        _subscribeButton = button(buttons, PPStringUtils.getLocalizedString("pugpig_button_subscribe", "Subscribe"));
        _archiveButton = button(buttons, PPStringUtils.getLocalizedString("pugpig_button_archive", "Archive"));

        _downloadProgress = new PPProgressView(getContext(), new Rect(0, 0, theme.scaleToDisplaySize(160f), theme.scaleToDisplayDensity(20f)));
        _downloadProgress.setVisibility(View.GONE);
        // 20 dp tall, the height the progress view was built with.
        _topPanel.addView(_downloadProgress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(theme.scaleToDisplayDensity(20f))));

        _bottomPanel = panel(Gravity.TOP, padding);
        _titleLabel = label("Title", 16f, backgroundColor, _bottomPanel);
        _summaryLabel = label("Summary", 13f, backgroundColor, _bottomPanel);

        // Height 0 until onMeasure sizes both panels from the band.
        LayoutParams top = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        top.addRule(ALIGN_PARENT_TOP);
        addView(_topPanel, top);
        LayoutParams bottom = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        bottom.addRule(ALIGN_PARENT_BOTTOM);
        addView(_bottomPanel, bottom);
    }

    private LinearLayout panel(int gravity, int padding) {
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(gravity);
        panel.setPadding(padding, padding, padding, padding);
        return panel;
    }

    /** A label styled from "DocumentActions.<name>.Font" and ".TextColor". */
    private Label label(String name, float size, int backgroundColor, LinearLayout panel) {
        PPTheme theme = PPTheme.currentTheme();
        Label label = new Label(getContext());
        label.setFont(theme.fontForKey("DocumentActions." + name + ".Font", size));
        label.setTextColor(PPTheme.colorForBackgroundColor(theme.colorForKey("DocumentActions." + name + ".TextColor"), backgroundColor));
        panel.addView(label);
        return label;
    }

    private Button button(LinearLayout row, String title) {
        Button button = new Button(getContext());
        button.setText(title);
        button.setOnClickListener(_onClick);
        row.addView(button);
        return button;
    }

    /** The band of the thumbnail strip keeps its place: the panels take the height above and below it. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Set before super.onMeasure so this pass already uses them: in a 1000 px view with a band
        // of 0.275 to 0.725, each panel gets 275 px.
        _topPanel.getLayoutParams().height = Math.round(height * _reservedTop);
        _bottomPanel.getLayoutParams().height = Math.round(height * (1 - _reservedBottom));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public View primaryActionButton() {
        return _primaryActionButton;
    }

    public View downloadProgress() {
        return _downloadProgress;
    }

    public void setArchiveDocumentAction(Runnable archiveAction) {
        _archiveAction = archiveAction;
        refreshItems();
    }

    /** The strip's band, as fractions of the height from the top (0.275 and 0.725 for example). */
    public void setReservedThumbnailAreaWithTop(float top, float bottom) {
        _reservedTop = top;
        _reservedBottom = bottom;
        requestLayout();
    }

    public void setCurrentPageNumber(int currentPageNumber) {
        _currentPageNumber = currentPageNumber;
        updateDescriptions();
    }

    public void setCurrentDocument(Document currentDocument) {
        // Setting the same document again does nothing, so its observers are not added twice.
        if (currentDocument != _currentDocument) {
            // Before switching, so the old document's changes stop reaching this view.
            removeDocumentObservers();
            _currentDocument = currentDocument;
            if (_currentDocument != null) {
                // Observed from here until the document changes or destroy is called.
                _currentDocument.addObserver(this, "state", 0, null);
                _currentDocument.addObserver(this, "downloadProgress", 0, null);
                _issueLabel.setText(_currentDocument.name());
                _dateLabel.setText(_currentDocument.issueDate() == null ? ""
                        : new SimpleDateFormat("d MMMM yyyy").format(_currentDocument.issueDate()));
            }
            updateDescriptions();
        }
    }

    private void removeDocumentObservers() {
        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "downloadProgress");
        }
    }

    /**
     * The title and summary of the current page, once the document has pages; before that the
     * issue's own description.
     */
    void updateDescriptions() {
        if (_currentDocument != null) {
            // Pages are read only in state 5; in other states the issue description is shown.
            DocumentDataSource ds = _currentDocument.state() == 5 ? _currentDocument.dataSource() : null;
            // A page number outside the document also falls back to the issue description.
            if (ds instanceof DocumentExtendedDataSource && _currentPageNumber >= 0 && _currentPageNumber < ds.numberOfPages()) {
                _titleLabel.setText(((DocumentExtendedDataSource) ds).titleForPageNumber(_currentPageNumber));
                _summaryLabel.setText(((DocumentExtendedDataSource) ds).summaryForPageNumber(_currentPageNumber));
            } else {
                _titleLabel.setText("");
                _summaryLabel.setText(_currentDocument.description());
            }
        }
        refreshItems();
    }

    void updateDescriptionsAsync() {
        // For callers off the main thread; the labels are changed there.
        Dispatch.performSelectorOnMainThread(this, "updateDescriptions", null);
    }

    /**
     * Sets the actions from the document's state: while it is busy (authorising 2, downloading 3,
     * unpacking 4, resetting 6) the primary button shows the state and is disabled, with the
     * progress while downloading or unpacking; a downloaded issue (5, or an update while offline)
     * has no primary button but can be archived; otherwise the button buys, updates or downloads,
     * and subscribing is offered for an issue that must be paid for. Without a document (the
     * scrapbook) the actions stay as they are.
     */
    public void refreshItems() {
        Document doc = _currentDocument;
        if (doc == null)
            return;
        int state = doc.state();
        boolean busy = state == 2 || state == 3 || state == 4 || state == 6;
        // An update (1) cannot be fetched offline, so the issue is shown as downloaded, without
        // the archive button, which needs state 5.
        boolean downloaded = state == 5 || (state == 1 && !NetworkReachability.isNetworkReachable());
        // Buying is offered only when the issue is neither busy nor downloaded, and not yet
        // bought.
        boolean mustBuy = !busy && !downloaded && doc.requiresAuthorisation() && !doc.isPurchased();

        // 7 is not a document state but picks the "Buy" title.
        _primaryActionButton.setText(titleForState(mustBuy ? 7 : state));
        _primaryActionButton.setEnabled(!busy);
        _primaryActionButton.setVisibility(downloaded ? View.GONE : View.VISIBLE);

        boolean progressing = state == 3 || state == 4;
        _downloadProgress.setVisibility(progressing ? View.VISIBLE : View.GONE);
        // Progress is a fraction: 0.425 shows as 43%. Set even while hidden, so the bar is current
        // when it appears.
        _downloadProgress.setProgress(doc.downloadProgress());
        _downloadProgress.setText(String.format("%d%%", Math.round(doc.downloadProgress() * 100)));

        _subscribeButton.setVisibility(mustBuy && PPPurchasesManager.sharedManager().canBuySubscription() ? View.VISIBLE : View.GONE);
        // Archiving needs both a downloaded issue and an action from the owner.
        _archiveButton.setVisibility(state == 5 && _archiveAction != null ? View.VISIBLE : View.GONE);
    }

    private static String titleForState(int state) {
        switch (state) {
            case 0: return PPStringUtils.getLocalizedString("pugpig_button_docpicker_new", "Download");
            case 1: return PPStringUtils.getLocalizedString("pugpig_button_docpicker_updated", "Update");
            case 2: return PPStringUtils.getLocalizedString("pugpig_button_docpicker_authorising", "Authorising...");
            case 3: return PPStringUtils.getLocalizedString("pugpig_button_docpicker_downloading", "Downloading...");
            case 4: return PPStringUtils.getLocalizedString("pugpig_button_docpicker_processing", "Unpacking...");
            case 6: return PPStringUtils.getLocalizedString("pugpig_button_docpicker_clearing", "Resetting...");
            case 7: return PPStringUtils.getLocalizedString("pugpig_button_docpicker_requiresauthorisation", "Buy");
            // State 5 and any value not listed read "Read".
            default: return PPStringUtils.getLocalizedString("pugpig_button_docpicker_downloaded", "Read");
        }
    }

    /**
     * A change of the document's state may bring its pages, so the descriptions are refreshed
     * with the actions; a change of progress refreshes the actions only. Both run on the main
     * thread, as downloads report from others.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        // Any key other than "state" only refreshes the actions.
        Dispatch.performSelectorOnMainThread(this, "state".equals(keyPath) ? "updateDescriptions" : "refreshItems", null);
    }

    public void destroy() {
        removeDocumentObservers();
        _currentDocument = null;
        // The selector names must match those posted in observeValueForKeyPath and
        // updateDescriptionsAsync.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "updateDescriptions", null);
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "refreshItems", null);
    }
}
