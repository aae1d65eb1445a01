package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;

/**
 * The normal reading control: the pager of the document's pages, either full page or, out of full
 * page mode, as the centre thumbnail of a strip of page thumbnails (the synopsis) in a band across
 * the control (setThumbnailPositionWithTop). The band leaves the rest of the control clear, so the
 * views behind it show. Tapping a thumbnail goes to that page, full page.
 *
 * Observable keys: pageNumber, fractionalPageNumber, fractionalPaneNumber (the pager's),
 * thumbPageNumber (the page of the strip's centre thumbnail) and fullPageMode.
 */
@SuppressWarnings("deprecation")
public class PPPagedDocControlWithSynopsis extends AbsoluteLayout implements PPPagedDocControl {
    private final Observable.ObservationManager om = new Observable.ObservationManager(this);
    private PagedDocControlEx _pagedDocControl;
    private PagedDocThumbnailControl _thumbnailControl;
    private ImageView _coverView;

    private boolean _fullPageMode;
    private boolean _showSynopsis = true;
    private float _thumbTop = 0;
    private float _thumbBottom = 1;

    public PPPagedDocControlWithSynopsis(Context context) {
        super(context);

        // The strip lies over the pager, so its touches are taken before the pager's.
        _pagedDocControl = new PagedDocControlEx(context);
        _thumbnailControl = new PagedDocThumbnailControl(context);
        _coverView = new ImageView(context);
        ViewUtils.addSubview(this, _pagedDocControl, new Rect());
        ViewUtils.addSubview(this, _thumbnailControl, new Rect());
        // The cover is added last, so it draws over the pager and the strip while it shows.
        ViewUtils.addSubview(this, _coverView, new Rect());

        _pagedDocControl.setNavigator(_thumbnailControl);
        _pagedDocControl.addObserver(this, "pageNumber", 0, null);
        _pagedDocControl.addObserver(this, "fractionalPageNumber", 0, null);
        _pagedDocControl.addObserver(this, "fractionalPaneNumber", 0, null);
        _thumbnailControl.addObserver(this, "fractionalThumbNumber", 0, null);
        // "thumbnailSelected" names the private method below, so the two names must stay the same.
        _thumbnailControl.addActionForControlEvents(this, "thumbnailSelected", 2);
        // The control starts out of full page mode. The height is still 0 here, so placePager
        // leaves the pager unscaled until layoutSubviews runs.
        applyMode(false);
    }

    /**
     * Out of full page mode, whether the strip (with the pager as its centre thumbnail) shows.
     */
    public void setShowSynopsis(boolean showSynopsis) {
        _showSynopsis = showSynopsis;
        applyMode(false);
    }

    // The strip's event 2: the pager has moved to the tapped page
    private void thumbnailSelected(Object sender) {
        setFullPageMode(true, true);
    }

    /**
     * The pager's changes are passed on as this control's; the strip's scrolling moves the pager
     * with its thumbnail and changes thumbPageNumber.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (object == _thumbnailControl) {
            // The strip's fractionalThumbNumber reaches this control's observers as
            // thumbPageNumber. The pager's keys pass through unchanged.
            keyPath = "thumbPageNumber";
            if (!_fullPageMode)
                placePager(false);
        }
        else if (keyPath.equals("pageNumber") && !_fullPageMode)
            showCurrentThumbnail();
        // The pair is sent after the value has already changed, so observers only ever see the new
        // value.
        willChangeValueForKey(keyPath);
        didChangeValueForKey(keyPath);
    }

    //-----------------------------------------------------------------------------------------------
    // Modes and layout
    //-----------------------------------------------------------------------------------------------

    public boolean isFullPageMode() {
        return _fullPageMode;
    }

    public void setFullPageMode(boolean fullPageMode) {
        setFullPageMode(fullPageMode, false);
    }

    public void setFullPageMode(boolean fullPageMode, boolean animated) {
        // Setting the current mode again is a no-op and sends no notification.
        if (fullPageMode != _fullPageMode) {
            willChangeValueForKey("fullPageMode");
            _fullPageMode = fullPageMode;
            // The strip is centred on the pager's page before the mode is applied, so the pager
            // shrinks onto the right thumbnail.
            if (!fullPageMode)
                showCurrentThumbnail();
            applyMode(animated);
            didChangeValueForKey("fullPageMode");
        }
    }

    /**
     * The band of the strip, top and bottom as fractions of the control's height.
     */
    public void setThumbnailPositionWithTop(float top, float bottom) {
        // The new band is used only from the next layoutSubviews. Nothing is relaid out here.
        _thumbTop = top;
        _thumbBottom = bottom;
    }

    private void applyMode(boolean animated) {
        // The pager is hidden only out of full page mode with the synopsis off.
        _pagedDocControl.setVisibility(_fullPageMode || _showSynopsis ? VISIBLE : INVISIBLE);
        _thumbnailControl.setHidden(_fullPageMode || !_showSynopsis);
        // The cover can only show out of full page mode, and only when the pager has no pages.
        _coverView.setVisibility(!_fullPageMode && numberOfPages() == 0 ? VISIBLE : GONE);
        placePager(animated);
    }

    // Centres the strip on the pager's page, the thumbnail the pager stands for.
    private void showCurrentThumbnail() {
        _thumbnailControl.setPaneNumber(_pagedDocControl.paneNumber());
        _thumbnailControl.setFractionalThumbNumber(_thumbnailControl.thumbNumber());
        _thumbnailControl.repositionContent();
        placePager(false);
    }

    /**
     * Full page, the pager fills the control; otherwise it is shrunk to the band's height over the
     * strip's current thumbnail (which the strip leaves undrawn).
     */
    private void placePager(boolean animated) {
        float scale = 1, x = 0, y = 0;
        // Before the first layout the height is 0, so the pager is left unscaled and in place.
        if (!_fullPageMode && getHeight() > 0) {
            // Scaling is about the view's pivot, the centre by default, so the translations move
            // the pager's centre. With a height of 1000, top 0.6 and bottom 0.9, scale is 0.3. The
            // band's centre is at 0.75, so y = (0.75 - 0.5) * 1000 = 250.
            scale = _thumbBottom - _thumbTop;
            // The strip's frame starts at x 0, so its thumbnail centre is also an x in this
            // control. Subtracting half the width puts the pager's centre on that thumbnail.
            x = _thumbnailControl.centerForThumbNumber(_thumbnailControl.thumbNumber(), _thumbnailControl).x - getWidth() * 0.5f;
            y = ((_thumbTop + _thumbBottom) * 0.5f - 0.5f) * getHeight();
        }
        if (animated)
            _pagedDocControl.animate().scaleX(scale).scaleY(scale).translationX(x).translationY(y);
        else {
            // Any running animation is cancelled, so it cannot overwrite the values set below.
            _pagedDocControl.animate().cancel();
            _pagedDocControl.setScaleX(scale);
            _pagedDocControl.setScaleY(scale);
            _pagedDocControl.setTranslationX(x);
            _pagedDocControl.setTranslationY(y);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This runs only on a size or position change. After setThumbnailPositionWithTop, call
        // layoutSubviews directly.
        if (changed)
            layoutSubviews();
    }

    /**
     * A thumbnail is a page (the control's size) reduced to the band's height; the cover, shown
     * while there are no pages, takes the centre of the band at 3:4.
     */
    public void layoutSubviews() {
        int w = getWidth();
        int h = getHeight();
        float f = _thumbBottom - _thumbTop;
        float top = _thumbTop * h;
        float height = f * h;
        ViewUtils.setViewFrame(_pagedDocControl, new Rect(0, 0, w, h));
        // Rect takes an origin and a size here: the strip spans the full width and the band's
        // height.
        ViewUtils.setViewFrame(_thumbnailControl, new Rect(0, top, w, height));
        // With w 800 and a band height of 300, the cover is 225 wide at x 287.5.
        ViewUtils.setViewFrame(_coverView, new Rect((w - 0.75f * height) * 0.5f, top, 0.75f * height, height));
        float longSide = Math.max(w, h);
        float shortSide = Math.min(w, h);
        // Both sizes come from the control's sides, whatever the current orientation. At 800x1200
        // with f 0.3, portrait is 240x360 and landscape is 360x240.
        _thumbnailControl.setPortraitSize(new Size(f * shortSide, f * longSide));
        _thumbnailControl.setLandscapeSize(new Size(f * longSide, f * shortSide));
        _pagedDocControl.layoutSubviews();
        _thumbnailControl.layoutSubviews();
        // This comes last because the pager's position depends on the strip's fresh layout.
        placePager(false);
    }

    public ImageView coverView() {
        return _coverView;
    }

    //-----------------------------------------------------------------------------------------------
    // The pager
    //-----------------------------------------------------------------------------------------------

    public PagedDocControlEx innerPagedDocControlEx() {
        return _pagedDocControl;
    }

    public DocumentDataSource dataSource() {
        return _pagedDocControl.dataSource();
    }

    public void setDataSource(DocumentDataSource dataSource) {
        _pagedDocControl.setDataSource(dataSource);
        // The strip is re-centred on the new source's current page.
        if (!_fullPageMode)
            showCurrentThumbnail();
        // This is needed because the cover's visibility depends on the new page count.
        applyMode(false);
    }

    public void setImageStore(DocumentImageStore store) {
        _pagedDocControl.setImageStore(store);
    }

    public DocumentPaneManagement paneManager() {
        return _pagedDocControl.paneManager();
    }

    public void setPaneManager(DocumentPaneManagement pm) {
        _pagedDocControl.setPaneManager(pm);
    }

    public int pageNumber() {
        return _pagedDocControl.pageNumber();
    }

    public int numberOfPages() {
        return _pagedDocControl.numberOfPages();
    }

    public float fractionalPageNumber() {
        return _pagedDocControl.fractionalPageNumber();
    }

    public float thumbPageNumber() {
        // This is the strip's page, which can differ from pageNumber while the strip scrolls.
        return _thumbnailControl.fractionalPageNumber();
    }

    public void setPageNumber(int pageNumber, boolean animated) {
        _pagedDocControl.setPageNumber(pageNumber, animated);
    }

    public void setPageNumber(int pageNumber) {
        _pagedDocControl.setPageNumber(pageNumber);
    }

    public float fractionalPaneNumber() {
        return _pagedDocControl.fractionalPaneNumber();
    }

    public int paneNumber() {
        return _pagedDocControl.paneNumber();
    }

    public int numberOfPanes() {
        return _pagedDocControl.numberOfPanes();
    }

    public PPUniquePageToken uniqueTokenForCurrentPage() {
        return PPUniquePageToken.uniqueTokenForCurrentPage(dataSource(), pageNumber());
    }

    public boolean goToPageForUniqueToken(PPUniquePageToken token) {
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource());
        // -1 means the token matched no page, and the current page is kept.
        if (pageNumber > -1)
            setPageNumber(pageNumber);
        return pageNumber > -1;
    }

    public Object savePosition() {
        return _pagedDocControl.savePosition();
    }

    public void restorePosition(Object position) {
        _pagedDocControl.restorePosition(position);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        _pagedDocControl.setScrollEnabled(scrollEnabled);
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        _pagedDocControl.setUserInteractionEnabled(userInteractionEnabled);
    }

    public void setDelegate(PPPagedDocControlDelegate delegate) {
        _pagedDocControl.setDelegate(delegate);
    }

    public void setMonitorPageUpdates(boolean monitorPageUpdates) {
        _pagedDocControl.setMonitorPageUpdates(monitorPageUpdates);
    }

    public float fontSize() {
        return _pagedDocControl.fontSize();
    }

    public void setFontSize(float fontSize) {
        _pagedDocControl.setFontSize(fontSize);
    }

    public void initFontSizeFromUserDefaults() {
        _pagedDocControl.initFontSizeFromUserDefaults();
    }

    public Dictionary customDataDictionary() {
        return _pagedDocControl.customDataDictionary();
    }

    public void setCustomDataDictionary(Dictionary customDataDictionary) {
        _pagedDocControl.setCustomDataDictionary(customDataDictionary);
    }

    public void addBodyClass(String bodyClass) {
        _pagedDocControl.addBodyClass(bodyClass);
    }

    public void removeBodyClass(String bodyClass) {
        _pagedDocControl.removeBodyClass(bodyClass);
    }

    // The pager puts the body classes and custom data into pages as they load
    public void unregisterLoadEvent() {
    }

    public void startSnapshotting() {
        _pagedDocControl.startSnapshotting();
    }

    public void stopSnapshotting() {
        _pagedDocControl.stopSnapshotting();
    }

    public void setImageViewingEnabled(boolean enabled) {
        _pagedDocControl.setImageViewingEnabled(enabled);
    }

    // The reader shows and hides the paywall itself
    public void setPaywall(PaywallView paywall) {
    }

    public void destroy() {
        _pagedDocControl.destroy();
    }

    //-----------------------------------------------------------------------------------------------
    // The strip
    //-----------------------------------------------------------------------------------------------

    public void setPageSeparation(EdgeInsets pageSeparation) {
        _thumbnailControl.setPageSeparation(pageSeparation);
    }

    public void setShowReflection(boolean showReflection) {
        _thumbnailControl.setShowReflection(showReflection);
    }

    public void setShowAllPanes(boolean showAllPanes) {
        _thumbnailControl.setShowAllPanes(showAllPanes);
    }

    public void releaseMemory() {
        _thumbnailControl.releaseMemory();
    }

    //-----------------------------------------------------------------------------------------------
    // Observable
    //-----------------------------------------------------------------------------------------------

    public void addObserver(Object observer, String key, int options, Object context) {
        om.addObserver(observer, key, options, context);
    }

    public void removeObserver(Object observer, String key) {
        om.removeObserver(observer, key);
    }

    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }

    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }
}
