/*
 * Shows a document's pages or panes as a horizontally scrolling strip of equally sized thumbnails
 * inside a ScrollView, with an optional synopsis view to their left. Positions are tracked in
 * thumbs, and DocumentPaneManagement translates between thumbs, panes, pages and offsets, so a
 * pane manager must be set before a non-zero page count or any image loading. Scrolling updates
 * the fractional thumb number, which observers can watch. When scrolling settles, the control
 * preloads thumbnails around the centre thumb and may snap to the nearest one. Full images come
 * from the data source and are scaled to the page size off the main thread, then saved into an
 * in-memory store on the main thread, while a queue of ids prevents duplicate requests.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

/**
 * Acts as delegate of the ScrollView it creates in initControl, and forwards control events and
 * key observation to the em and om helpers declared below.
 */
public class PPPagedDocThumbnailControl extends RelativeLayout implements ScrollViewDelegate, PagedDocControlNavigator, Control, Observable {
    private int _numberOfPages;
    private int _numberOfPanes;
    private int _numberOfThumbs;
    private int _pageNumber;
    /**
     * Stored by its setter, while fractionalPageNumber() computes its value from the fractional
     * thumb number instead.
     */
    private float _fractionalPageNumber;
    private int _pageOrientation;
    /**
     * Source of full-size page images; the thumbnails built from them go into _imageStore.
     */
    private DocumentImageStore _dataSource;

    private boolean _showAllPanes;
    private DocumentPaneManagement _paneManager;

    // The control works in thumbs rather than pages: if _showAllPanes is set, thumbNumber == paneNumber,
    // otherwise thumbNumber == pageNumber and paneNumber may differ (e.g. in landscape)
    private int _paneNumber;
    private int _thumbNumber;
    /**
     * Scroll position measured in thumb widths, e.g. about 2.5 when the view sits halfway between
     * thumbs 2 and 3; changes are announced to observers under the key fractionalThumbNumber.
     */
    private float _fractionalThumbNumber;

    private EdgeInsets _pageSeparation;

    private Bitmap _placeholderImage;
    private Bitmap _portraitPlaceholderImage;
    private Bitmap _landscapePlaceholderImage;

    private Size _pageSize;            // _pageSize is the same for all thumbs (so if the control is being used for a document that has pages with 2 sizes it needs to shrink the pages to a standard size)
    private Size _portraitSize;
    private Size _landscapeSize;
    private float _retinaScale;

    private boolean _showReflection;
    private boolean _limitMemoryUse;

    private float _leftHorizontalPadding;
    private float _rightHorizontalPadding;
    private float _leftInsertWidth;
    private float _fullWidth;


    private ScrollView _scrollView;
    private View _synopsisView;
    private PPPagedDocThumbnailContentView _contentView;

    /**
     * Size seen at the last layout pass; layout work runs only when the view's size differs from
     * it.
     */
    private Size lastLayoutSize;

    private Control.EventManager em = new Control.EventManager(this);
    private Observable.ObservationManager om = new Observable.ObservationManager(this);

    private boolean _snapEnabled;
    private EdgeInsets _pageBorders;
    private int _pageBorderColor;
    /**
     * Ids (page and variant, see queueIdForPageNumber) of thumbnails being built, used to avoid
     * requesting the same one twice; null while no data source is set.
     */
    private ArrayList _imagePreloadQueue;
    /**
     * Cache of scaled thumbnails keyed by page and variant string; recreated for each new data
     * source and emptied when orientation or page size changes.
     */
    private DocumentImageStore _imageStore;

    public PPPagedDocThumbnailControl(Context context) {
        super(context);

        // All three constructors share initControl, so the scroll view and content view exist
        // however the view is created.
        initControl();
    }

    public PPPagedDocThumbnailControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        initControl();
    }

    public PPPagedDocThumbnailControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initControl();
    }
    
    boolean isSnapEnabled() {
        return _snapEnabled;
    }
    
    /**
     * Needed before a non-zero page count, since setNumberOfPages and most thumb and pane lookups
     * call it without a null check.
     */
    public void setPaneManager(DocumentPaneManagement paneManager) {
        _paneManager = paneManager;
    }

    @Override
    public int numberOfPages() {
        return _numberOfPages;
    }

    @Override
    public void setNumberOfPages(int numberOfPages) {
        // Pane count is recomputed from the pane manager for the current orientation; a count of
        // zero skips the pane manager entirely.
        if (numberOfPages != _numberOfPages) {
            _numberOfPages = numberOfPages;

            if (_numberOfPages != 0)
                setNumberOfPanes(_paneManager.numberOfPanesInOrientation(_pageOrientation));
            else
                setNumberOfPanes(0);
        }
    }

    @Override
    public int pageNumber() {
        return _pageNumber;
    }

    @Override
    public void setPageNumber(int newPageNumber) {
        _pageNumber = newPageNumber;
    }

    @Override
    public void setFractionalPageNumber(float newFractionalPageNumber) {
        _fractionalPageNumber = newFractionalPageNumber;
    }

    @Override
    public float fractionalPageNumber() {
        // Rounds the scroll position to the nearest thumb and returns that thumb's page as a whole
        // number, e.g. fractional thumb 3.4 gives thumb 3 and its pane's page; returns 0 when
        // there is no pane manager or the thumb is out of range.
        int paneNumber = paneNumberForThumbNumber(Math.round(fractionalThumbNumber()));

        return (_paneManager != null && paneNumber > -1) ? _paneManager.pageForPaneNumber(paneNumber, pageOrientation()) : 0.0f;
    }

    @Override
    public int pageOrientation() {
        return _pageOrientation;
    }

    @Override
    public void setPageOrientation(int newPageOrientation) {
        if (newPageOrientation != _pageOrientation) {
            _pageOrientation = newPageOrientation;

            // Orientation 2 selects the portrait placeholder and any other value the landscape
            // one.
            _placeholderImage = (_pageOrientation == 2) ? _portraitPlaceholderImage : _landscapePlaceholderImage;

            // If we're changing orientation then we need to clear the preload
            // queue/cache so we can regenerated images correctly
            if (_imagePreloadQueue != null) {
                _imagePreloadQueue.clear();
            }

            if (_imageStore != null) {
                _imageStore.removeAllImages();
            }
        }
    }

    @Override
    public DocumentImageStore dataSource() {
        return _dataSource;
    }
    
    public void setImageStore(DocumentImageStore documentImageStore) {
        _imageStore = documentImageStore;
    }
    
    public void setImagePreloadQueue(ArrayList imagePreloadQueue) {
        _imagePreloadQueue = imagePreloadQueue;
    }

    @Override
    public void setDataSource(DocumentImageStore newDataSource) {
        // Identity, not equals, decides whether the source changed, so setting the same source
        // again keeps the cached thumbnails.
        if (newDataSource != _dataSource) {
            _dataSource = newDataSource;

            if (_dataSource != null) {
                // Each non-null source gets a fresh, empty store and queue, so thumbnails cached
                // for a previous source are dropped.
                setImageStore((DocumentImageStore)new InMemoryImageStore().init());
                setImagePreloadQueue(new ArrayList());
            }
            else {
                setImageStore(null);
                setImagePreloadQueue(null);
            }

            redrawContent();
        }
    }

    public int numberOfPanes() {
        // Falls back to the page count when no pane manager is set, treating each page as one
        // pane.
        return (_paneManager != null) ? _paneManager.numberOfPanesInOrientation(_pageOrientation) : _numberOfPages;
    }

    public void setNumberOfPanes(int numberOfPanes) {
        if (numberOfPanes != _numberOfPanes) {
            // The page under the current pane is captured before the count changes, so the strip
            // can stay on that page once the panes are regrouped.
            int page = 0;

            if (paneNumber() >= 0)
                page = _paneManager.pageForPaneNumber(paneNumber(), _pageOrientation);

            _numberOfPanes = numberOfPanes;

            // With no panes, or when the remembered page no longer exists, the strip returns to
            // thumb 0.
            if ((_numberOfPanes == 0) || (page >= numberOfPages()))
                setThumbNumber(0);
            else
                setPaneNumber(_paneManager.paneForPageNumber(page, _pageOrientation));

            repositionContent();
            redrawContent();
        }
    }

    public int numberOfThumbs() {
        // One thumb per pane when all panes are shown, otherwise one per page.
        return _showAllPanes ? numberOfPanes() : numberOfPages();
    }

    public void setPaneNumber(int paneNumber) {
        setThumbNumber(thumbNumberForPaneNumber(paneNumber));
    }

    public int paneNumber() {
        return paneNumberForThumbNumber(_thumbNumber);
    }

    public int thumbNumber() {
        return _thumbNumber;
    }

    public void setThumbNumber(int thumbNumber) {
        // Repeated values are ignored, which is why initControl starts _thumbNumber at -1 so that
        // a first call with 0 still runs.
        if (thumbNumber != _thumbNumber) {
            _thumbNumber = thumbNumber;
            // The page number follows the new thumb through its pane, falling back to 0 when the
            // thumb maps to no pane; the fractional value is then set to the whole thumb and
            // images around it are requested.
            setPageNumber(paneNumber() >= 0 ? _paneManager.pageForPaneNumber(paneNumber(), _pageOrientation) : 0);
            setFractionalThumbNumber(thumbNumber);

            preloadImagesForThumbNumber(thumbNumber);
            redrawContent();
        }
    }

    public float fractionalThumbNumber() {
        return _fractionalThumbNumber;
    }

    public void setFractionalThumbNumber(float fractionalThumbNumber) {
        if (fractionalThumbNumber != _fractionalThumbNumber) {
            // Observers registered for this key get the will and did notifications around the
            // assignment; equal values send neither.
            willChangeValueForKey("fractionalThumbNumber");

            _fractionalThumbNumber = fractionalThumbNumber;

            didChangeValueForKey("fractionalThumbNumber");
        }
    }

    public EdgeInsets pageSeparation() {
        return _pageSeparation;
    }

    public void setPageSeparation(EdgeInsets newPageSeparation) {
        // A change moves the scroll offset and content size, since every thumb slot's width
        // depends on the separation.
        if (!newPageSeparation.equals(_pageSeparation)) {
            _pageSeparation = newPageSeparation;

            repositionContent();
        }
    }

    public void setPlaceholderImage(Bitmap placeholderImage) {
        _placeholderImage = placeholderImage;
    }

    public void setPortraitPlaceholderImage(Bitmap newPortraitPlaceholderImage) {
        // Only the placeholder for the current orientation replaces the active one, matching the
        // check on 2 in setPageOrientation.
        if (!newPortraitPlaceholderImage.equals(_portraitPlaceholderImage)) {
            _portraitPlaceholderImage = newPortraitPlaceholderImage;
            if (_pageOrientation == 2)
                setPlaceholderImage(_portraitPlaceholderImage);
        }
    }

    public void setLandscapePlaceholderImage(Bitmap newLandscapePlaceholderImage) {
        if (newLandscapePlaceholderImage != _landscapePlaceholderImage) {
            _landscapePlaceholderImage = newLandscapePlaceholderImage;
            if (_pageOrientation == 1)
                setPlaceholderImage(_landscapePlaceholderImage);
        }
    }

    public boolean showAllPanes() {
        return _showAllPanes;
    }

    /**
     * Nothing is repositioned or redrawn here; thumb counts and mappings change on the next call
     * that reads them.
     */
    public void setShowAllPanes(boolean showAllPanes) {
        _showAllPanes = showAllPanes;
    }

    public boolean showReflection() {
        return _showReflection;
    }

    public void setShowReflection(boolean showReflection) {
        _showReflection = showReflection;
    }

    public Size pageSize() {
        return _pageSize;
    }

    public void setPageSize(Size pageSize) {
        // A new size invalidates every cached thumbnail, as each was scaled to the old size, so
        // the queue and the store are both emptied.
        if (!pageSize.equals(_pageSize)) {
            _pageSize = pageSize;

            if (_imagePreloadQueue != null) {
                _imagePreloadQueue.clear();
            }

            if (_imageStore != null) {
                _imageStore.removeAllImages();
            }
        }
    }

    public float leftHorizontalPadding() {
        // Centres one thumb in the view but never lets the first thumb start under the synopsis
        // view, e.g. width 1000 and thumb width 200 give 400, raised to 500 if the synopsis ends
        // at x 500.
        float padding = (getWidth() - fullWidth()) * 0.5f;
        return Math.max(padding, leftInsertWidth());
    }

    public float rightHorizontalPadding() {
        // Same centring gap on the right with no synopsis adjustment, so the last thumb can also
        // be scrolled to the middle of the view.
        float padding = (getWidth() - fullWidth()) * 0.5f;
        return padding;
    }

    public float leftInsertWidth() {
        // Right edge of the synopsis view, or 0 when there is none; leftAdjustment treats 0 as the
        // synopsis not being shown.
        return (_synopsisView != null) ? _synopsisView.getLeft() + _synopsisView.getWidth() : 0.0f;
    }

    public float fullWidth() {
        // Width of one thumb slot: the page width minus both separation insets, widened by any
        // negative borders, e.g. width 120 with separations -10 and -10 gives 140, and a left
        // border of -2 makes it 142.
        float fullWidth = _pageSize.width - _pageSeparation.left - _pageSeparation.right;

        if (_pageBorders.left < 0)
            fullWidth -= _pageBorders.left;

        if (_pageBorders.right < 0)
            fullWidth -= _pageBorders.right;

        return fullWidth;
    }

    public void setSynopsisView(View synopsisView) {
        if (synopsisView != _synopsisView) {
            // The old synopsis is detached from whatever parent holds it before the new one is
            // added to the scroll view, where it sits in the scrolled content beside the thumbs.
            if (_synopsisView != null && _synopsisView.getParent() != null)
                ((ViewGroup)_synopsisView.getParent()).removeView(_synopsisView);
            _synopsisView = synopsisView;
            _scrollView.addView(_synopsisView);
        }
    }

    @Override
    public void newImageForPageNumber(int page, int offset, int orientation) {
        // Pane count is refreshed from the pane manager first, then the cached thumbnail for this
        // page and variant is dropped so the next preload rebuilds it.
        setNumberOfPanes(_paneManager.numberOfPanesInOrientation(_pageOrientation));

        String variant = variantFromOrientation(orientation, offset);
        _imageStore.removeImageForPageNumber(page, variant);

        if (orientation == _pageOrientation) {
            int pane = _paneManager.paneForPageNumber(page, orientation) + offset;
            int thumb = thumbNumberForPaneNumber(pane);

            // Only thumbs within two of the centre trigger an immediate reload, e.g. centre 5
            // reloads for thumbs 3 to 7; others are rebuilt when scrolling brings them near.
            if (Math.abs(centerThumb() - thumb) <= 2) {
                preloadImagesForThumbNumber(centerThumb());
                redrawContent();
            }
        }
    }

    // Returns a bitmap
    public Bitmap imageForCurrentThumb() {
        // Reads the full image from the data source rather than the scaled thumbnail in the store.
        int pane = paneNumberForThumbNumber(thumbNumber());
        int page = _paneManager.pageForPaneNumber(pane, _pageOrientation);
        int offset = _paneManager.offsetForPaneNumber(pane, _pageOrientation);
        String variant = variantFromOrientation(_pageOrientation, offset);

        return _dataSource.imageForPageNumber(page, variant);
    }

    public Bitmap thumbImageForThumbNumber(int thumb) {
        int pane = paneNumberForThumbNumber(thumb);
        int page = _paneManager.pageForPaneNumber(pane, _pageOrientation);
        int offset = _paneManager.offsetForPaneNumber(pane, _pageOrientation);
        String variant = variantFromOrientation(_pageOrientation, offset);
        // Returns whatever the store holds, which can be null before preloading has built this
        // thumbnail.
        Bitmap image = _imageStore.imageForPageNumber(page, variant);

        return image;
    }

    public int paneNumberForThumbNumber(int thumb) {
        // Returns -1 for any thumb outside the thumb range, and otherwise maps a page-numbered
        // thumb through the pane manager.
        int paneNumber = -1;

        if (_showAllPanes) {
            if ((thumb >= 0) && (thumb < numberOfPanes()))
                paneNumber = thumb;
        }
        else if ((thumb >= 0) && (thumb < numberOfPages()))
            paneNumber = _paneManager.paneForPageNumber(thumb, _pageOrientation);

        return paneNumber;
    }

    // Returns -1 if the point is outside every thumb.
    public int thumbNumberForPoint(Point point, View view) {
        int thumbNumber = -1;
        // The point is converted between the given view and the scroll view before it is tested
        // against the content area.
        point = PPViewUtils.convertPoint(_scrollView, point, view);
        Rect contentRect = new Rect(0, 0, _scrollView.contentSize().width, _scrollView.contentSize().height);

        if (PPViewUtils.rectContainsPoint(contentRect, point)) {
            // Divides the distance from the first thumb's left edge by the slot width, e.g.
            // padding 100, width 200 and x 550 give floor(2.25) = 2; points in the padding give
            // negative or too-large guesses and are rejected.
            int thumbGuess = (int)Math.floor((point.x - leftHorizontalPadding()) / fullWidth());
            if ((thumbGuess >= 0) && (thumbGuess < numberOfThumbs()))
                thumbNumber = thumbGuess;
        }

        return thumbNumber;
    }

    // Returns -1 if the point is outside every thumb.
    public int paneNumberForPoint(Point point, View view) {
        int thumbNumber = thumbNumberForPoint(point, view);

        return paneNumberForThumbNumber(thumbNumber);
    }

    public Point centerForPaneNumber(int pane, View view) {
        return centerForThumbNumber(thumbNumberForPaneNumber(pane), view);
    }

    public Point centerForThumbNumber(int thumb, View view) {
        // Left edge of the thumb's slot, stepped back by the left separation and border, plus half
        // the page width gives the page's centre; y is the middle of the given view.
        float x = thumb * fullWidth() + leftHorizontalPadding() - _pageSeparation.left - _pageBorders.left + _pageSize.width * 0.5f;
        float y = view.getHeight() * 0.5f;
        Point point = new Point(x, y);

        return PPViewUtils.convertPoint(view, point, _scrollView);
    }

    public void repositionContent() {
        float mainWidth, xOffset;

        int thumbs = numberOfThumbs();
        // An empty strip gets zero content width and offset, which also avoids dividing by zero
        // thumbs below.
        if (thumbs == 0) {
            mainWidth = 0.0f;
            xOffset = 0;
        } else {
            mainWidth = mainWidth();
            // Offset is fraction / thumbs × mainWidth, i.e. fraction × slot width, plus the
            // synopsis adjustment, e.g. thumb 3 of 10 at width 200 gives 600; positions below 0.5
            // stay at 0.
            xOffset = (fractionalThumbNumber() < 0.5f) ? 0 : fractionalThumbNumber() / thumbs * mainWidth + leftAdjustment();
        }

        // Content spans all thumb slots plus a centring gap on each side, so the first and last
        // thumbs can both reach the middle of the view.
        float padding = leftHorizontalPadding() + rightHorizontalPadding();
        Size scrollSize = new Size(mainWidth + padding, getHeight());

        _scrollView.setContentSize(scrollSize);
        _scrollView.setContentOffset(new Point(xOffset, 0), false);
    }

    public void releaseMemory() {
        if (_imageStore != null)
        {
            // Keeps up to seven thumbnails, three each side of the centre and clamped to the thumb
            // range, across the store's release so the visible area stays filled, e.g. centre 5 of
            // 20 keeps thumbs 2 to 8.
            int centre = centerThumb();
            int first = Math.max(centre - 3, 0);
            int last = Math.min(centre + 3, numberOfThumbs()-1);

            // The window above spans last - first + 1 thumbs, at most 7, so seven slots always
            // suffice.
            Bitmap[] save = new Bitmap[7];
            int i;
            for (i = first; i <= last; i++) {
                int pane = paneNumberForThumbNumber(i);
                int page = _paneManager.pageForPaneNumber(pane, _pageOrientation);
                int offset = _paneManager.offsetForPaneNumber(pane, _pageOrientation);
                String variant = variantFromOrientation(_pageOrientation, offset);

                save[i-first] = _imageStore.imageForPageNumber(page, variant);
            }

            // The store releases its images, and the saved bitmaps are then put back under the
            // same page and variant.
            _imageStore.releaseMemory();

            for (i = first; i <= last; i++) {
                if (save[i-first] != null) {
                    int pane = paneNumberForThumbNumber(i);
                    int page = _paneManager.pageForPaneNumber(pane, _pageOrientation);
                    int offset = _paneManager.offsetForPaneNumber(pane, _pageOrientation);
                    String variant = variantFromOrientation(_pageOrientation, offset);

                    _imageStore.saveImage(save[i - first], page, variant);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Size size = new Size(getWidth(), getHeight());

        // layoutSubviews is called before lastLayoutSize is updated; updating it first would make
        // layoutSubviews see no size change and skip its work.
        if (!lastLayoutSize.equals(size)) {
            layoutSubviews();
            lastLayoutSize = size;
        }
    }

    public void layoutSubviews() {
        Size size = new Size(getWidth(), getHeight());

        if (!lastLayoutSize.equals(size)) {
            lastLayoutSize = new Size(getWidth(), getHeight());

            // Preloads around the centre, then resizes the content and recomputes the offset for
            // the new width, then reframes the content view.
            preloadImagesForThumbNumber(centerThumb());
            repositionContent();
            redrawContent();
        }
    }

    public void setHidden(boolean hidden) {
        // Preloading happens before the view is shown and the redraw after, because redrawContent
        // does nothing unless the view is visible.
        if (!hidden) {
            preloadImagesForThumbNumber(centerThumb());
        }

        super.setVisibility(hidden ? GONE : VISIBLE);

        if (!hidden) {
            redrawContent();
        }
    }

    @Override
    public void scrollViewWillBeginDragging(ScrollView scrollView) {
        // Cancels a pending park from an earlier fling so it does not run during the new drag.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "parkTheScrollView", null);
        redrawContentIfNeeded();
    }

    @Override
    public void scrollViewDidScroll(ScrollView scrollView) {
        // Keeps the fractional thumb number, and so its observers, in step with the offset on
        // every scroll, and reframes the content view once the visible area leaves it.
        syncFractionalThumbNumber();
        redrawContentIfNeeded();
    }

    @Override
    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {
    }

    /**
     * Rounds a proposed end offset to a thumb boundary: velocity over 0.3 rounds up, under -0.3
     * rounds down, otherwise to nearest, e.g. x 650 at width 200 is 3.25, giving 4, 3 or 3; the
     * thumb is then turned back into an offset as in repositionContent.
     */
    private void scrollViewWillEndDragging(ScrollView scrollView, Point velocity, Point targetContentOffset) {
        if (_snapEnabled && targetContentOffset != null) {
            float x = targetContentOffset.x;
            if (x < 0) x = 0;

            x /= fullWidth();

            int closestThumb;
            if (velocity.x > 0.3f)
                closestThumb = (int)Math.ceil(x);
            else if (velocity.x < -0.3f)
                closestThumb = (int)Math.floor(x);
            else
                closestThumb = Math.round(x);

            float thumbs = numberOfThumbs();
            float mainWidth = mainWidth();
            x = closestThumb / thumbs * mainWidth + leftAdjustment();
            targetContentOffset.x = x;
        }
    }

    @Override
    public void scrollViewDidEndDecelerating(ScrollView scrollView) {
        // Parking is scheduled by name after a 1.0 delay; scrollViewWillBeginDragging cancels it
        // with the same name string.
        Dispatch.performSelectorAfterDelay(this, "parkTheScrollView", null, 1.0);
    }

    /**
     * Runs from the delayed call above: resyncs the position, loads images around the resting
     * centre, then either animates to the nearest whole thumb or, with snapping off, loads and
     * reframes again.
     */
    private void parkTheScrollView() {
        syncFractionalThumbNumber();
        preloadImagesForThumbNumber(centerThumb());
        redrawContentIfNeeded();
        if (_snapEnabled)
            snapToClosestThumb();
        else {
            preloadImagesForThumbNumber(centerThumb());
            redrawContentIfNeeded();
        }
    }

    private void snapToClosestThumb() {
        int thumbs = numberOfThumbs();
        float mainWidth = mainWidth();
        // Same offset formula as repositionContent with the fraction rounded to a whole thumb,
        // e.g. 2.6 of 10 thumbs at width 200 becomes 3 and offset 600 plus the adjustment.
        float xOffset = (fractionalThumbNumber() < 0.5f) ? 0 : (float) Math.round(fractionalThumbNumber()) / thumbs * mainWidth + leftAdjustment();

        _scrollView.setContentOffset(new Point(xOffset, 0), true);
    }


    public void setSnapEnabled(boolean snapEnabled) {
        _snapEnabled = snapEnabled;
    }

    public void setScrollView(ScrollView scrollView) {
        _scrollView = scrollView;
    }

    public void setContentView(PPPagedDocThumbnailContentView pagedDocThumbnailContentView) {
        _contentView = pagedDocThumbnailContentView;
    }

    public EdgeInsets pageBorders() {
        return _pageBorders;
    }

    public void setPageBorders(EdgeInsets pageBorders) {
        _pageBorders = pageBorders;
    }

    public int pageBorderColor() {
        return _pageBorderColor;
    }

    public void setPageBorderColor(int pageBorderColor) {
        _pageBorderColor = pageBorderColor;
    }

    // Private methods
    private void initControl() {
        // Page size, borders and separation get zero defaults here because fullWidth and
        // repositionContent dereference all three.
        setSnapEnabled(true);
        _retinaScale = 1.0f;

        setPageSize(new Size(0, 0));
        _pageBorders = new EdgeInsets(0, 0, 0, 0);
        _pageSeparation = new EdgeInsets(0, 0, 0, 0);
        // -1 marks no thumb selected, so a first setThumbNumber(0) is not skipped as unchanged.
        _thumbNumber = -1;
        setScrollView(new ScrollView(getContext()));
        _scrollView.setDelegate(this);
        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);
        ViewUtils.addSubview(this, _scrollView, new Rect(0,0,getWidth(),getHeight()), 18);
        setContentView(new PPPagedDocThumbnailContentView(getContext()));
        _contentView.setControl(this);
        _contentView.setBackgroundColor(0);

        // The content view lives inside the scroll view and is reframed by redrawContent to cover
        // the area around the visible offset.
        _scrollView.addView(_contentView);
        setPageSeparation(new EdgeInsets(0, 0, 0, 0));

        setPageBorders(new EdgeInsets(0, 0, 0, 0));

        // Recorded once the subviews exist, so the first layout at a new size runs layoutSubviews.
        lastLayoutSize = new Size(getWidth(), getHeight());
    }

    private void redrawContent() {
        // Skipped unless the view is visible; setHidden redraws when the view is shown again.
        if (getVisibility() == View.VISIBLE)  {
            Size size = new Size(getWidth(), getHeight());
            float extra = fullWidth();
            // Frames the content view from nine slot widths left of the visible offset to nine
            // past the view's right edge, matching the nine thumbs preloaded each side of the
            // centre, so short scrolls need no reframe.
            Rect crect = new Rect(_scrollView.contentOffset().x - 9 * extra, 0, size.width + 18 * extra, size.height);
            ViewUtils.setViewFrame(_contentView, crect);
            _contentView.invalidate();
        }
    }

    private void redrawContentIfNeeded() {
        float cx1 = _contentView.getLeft();
        float cx2 = cx1 + _contentView.getWidth();
        float sx1 =  _scrollView.contentOffset().x;
        float sx2 = sx1 + getWidth();

        // Reframes only when the visible range from sx1 to sx2 reaches past either side of the
        // content view's span.
        if (cx1 > sx1 || cx2 < sx2)
            redrawContent();
    }

    private void syncFractionalThumbNumber() {
        float xScroll = _scrollView.contentOffset().x;

        int thumbs = _showAllPanes ? numberOfPanes() : numberOfPages();
        // A content width of zero or no thumbs pins the position to 0 rather than dividing by
        // zero.
        if (_scrollView.contentSize().width == 0 || thumbs == 0)
            setFractionalThumbNumber(0);
        else {
            xScroll -= leftAdjustment();
            // Inverse of the offset in repositionContent, e.g. offset 600 plus the adjustment with
            // 10 thumbs at width 200 gives 3.
            setFractionalThumbNumber(xScroll / mainWidth() * thumbs);
        }
    }

    private void preloadImagesForThumbNumber(int thumb) {
        // Walks outward from the centre, loading distances 0 to 9 on both sides, 19 thumbs in all,
        // and evicting greater distances, e.g. centre 12 of 30 loads 3 to 21 and drops the rest;
        // out-of-range numbers are ignored by the callees.
        for (int i = 0; i < numberOfThumbs(); i++) {
            if (i <= 9) {
                preloadImageForThumbNumber(thumb + i);
                if (i != 0)
                    preloadImageForThumbNumber(thumb - i);
            } else {
                removeImageForThumbNumber(thumb + i);
                removeImageForThumbNumber(thumb - i);
            }
        }
    }

    private void removeImageForThumbNumber(int thumb) {
        int pane = paneNumberForThumbNumber(thumb);

        // Only thumbs that map to an existing pane in the current orientation are evicted; a
        // missing pane manager or store makes this a no-op.
        if ((pane != -1) && (_paneManager != null) && (pane < _paneManager.numberOfPanesInOrientation(_pageOrientation))) {
            int page = _paneManager.pageForPaneNumber(pane, _pageOrientation);
            int offset = _paneManager.offsetForPaneNumber(pane, _pageOrientation);
            String variant = variantFromOrientation(_pageOrientation, offset);

            if (_imageStore != null)
                _imageStore.removeImageForPageNumber(page, variant);
        }
    }

    private void preloadImageForThumbNumber(Integer thumb) {
        int pane = paneNumberForThumbNumber(thumb);

        if ((thumb >= 0) && (thumb < numberOfThumbs()) && (pane < _paneManager.numberOfPanesInOrientation(_pageOrientation))) {
            final int page = _paneManager.pageForPaneNumber(pane, _pageOrientation);
            final int offset = _paneManager.offsetForPaneNumber(pane, _pageOrientation);
            final int finalOrientation = _pageOrientation;

            String variant = variantFromOrientation(_pageOrientation, offset);
            final String queueId = queueIdForPageNumber(page, variant);

            // A request is made only when none for this page and variant is in flight and the
            // store lacks the thumbnail; the id is queued before the request so repeated preloads
            // do not repeat it.
            if ((_imagePreloadQueue != null) && !_imagePreloadQueue.contains(queueId)
                    && (_imageStore != null) && !_imageStore.hasImageForPageNumber(page, variant)) {
                _imagePreloadQueue.add(queueId);

                int priority = 0;
                // The threaded fetch builds the thumbnail in its callback; if it returns false,
                // the image is fetched directly and the scaling is posted to a background queue
                // instead.
                if (!_dataSource.threadedImageForPageNumber(page, variant, priority, new RunnableWith<Bitmap>() {
                    @Override
                    public void run(Bitmap image) {
                        buildThumbnailFromImage(image, page, offset, finalOrientation);
                    }
                })) {
                    final Bitmap image = _dataSource.imageForPageNumber(page, variant, 2);

                    if (image != null) {
                        Handler concqueue = Dispatch.globalQueue(priority);
                        concqueue.post(new Runnable() {
                            @Override
                            public void run() {
                            buildThumbnailFromImage(image, page, offset, finalOrientation);
                            }
                        });
                    } else
                        _imagePreloadQueue.remove(queueId);
                }
            }
        }
    }

    private String queueIdForPageNumber(int page, String variant) {
        // e.g. page 4 with variant "2-1" gives "4-2-1".
        return String.format("%d-%s", page, variant);
    }

    // ONLY TO BE CALLED FROM AN ASYNC CONTEXT
    private void buildThumbnailFromImage(Bitmap image, int page, int offset, int orientation) {
        Bitmap thumbimage = null;
        String variant = variantFromOrientation(orientation, offset);

        // The store is checked again because another request for the same page and variant may
        // have saved an image since this one was queued; a zero or missing page size produces no
        // thumbnail. It is read once, as the main thread may clear it meanwhile.
        DocumentImageStore imageStore = _imageStore;
        if (image != null && imageStore != null && !imageStore.hasImageForPageNumber(page, variant) && _pageSize != null && _pageSize.width > 0 && _pageSize.height > 0)
            thumbimage = BitmapUtils.createScaledBitmap(image, _pageSize);

        // Saving and redrawing are posted to the main queue, and the id is dequeued even when no
        // thumbnail was made, so the page can be requested again later.
        Handler mainqueue = Dispatch.mainQueue();
        final Bitmap finalThumbimage = thumbimage;
        mainqueue.post(new Runnable() {
            @Override
            public void run() {
                if (_imageStore != null && _imagePreloadQueue != null) {
                    // A thumbnail saved by another request since the scaling began is kept, and
                    // this one is discarded.
                    if (finalThumbimage != null && !_imageStore.hasImageForPageNumber(page, variant)) {
                        _imageStore.saveImage(finalThumbimage, page, variant);
                        redrawContent();
                    }

                    // NOTE: _imagePreloadQueue is set to null without sending any messages when the doc changes, so the
                    //       message will end up here with the queue missing.
                    _imagePreloadQueue.remove(queueIdForPageNumber(page, variant));
                }
            }
        });
    }

    private int centerThumb() {
        // Nearest whole thumb to the scroll position, clamped to 0 below and to numberOfThumbs()
        // above.
        int thumb = Math.round(fractionalThumbNumber());
        if (thumb < 0) thumb = 0;
        if (thumb > numberOfThumbs()) thumb = numberOfThumbs();

        return thumb;
    }

    private String variantFromOrientation(int orientation, int offset) {
        // Offset 0 gives just the orientation, e.g. "2"; otherwise orientation and offset joined
        // by a dash, e.g. "2-1"; these strings key both the data source and the store.
        return (offset != 0) ? String.format("%d-%d", orientation, offset) : String.format("%d", orientation);
    }

    private float leftAdjustment() {
        // With a synopsis shown, the left padding was raised to its right edge; this returns how
        // far that lies past the centring gap, e.g. synopsis edge 500, width 1000, slot width 200
        // gives 500 - 400 = 100.
        float adjust = leftInsertWidth();

        if (adjust != 0.0) {// testing the synopsis is shown
            float padding = (getWidth() - fullWidth()) * 0.5f;
            adjust -= padding;
        }

        return adjust;
    }

    private float mainWidth() {
        // Width of all thumb slots side by side, excluding the padding.
        return fullWidth() * numberOfThumbs();
    }

    private int thumbNumberForPaneNumber(int pane) {
        int thumbNumber = -1;

        // Out-of-range panes give -1; in page mode a pane's thumb is its page number, so panes
        // that map to the same page share one thumb.
        if ((pane >= 0) && (pane < numberOfPanes())) {
            if (_showAllPanes)
                thumbNumber = pane;
            else
                thumbNumber = _paneManager.pageForPaneNumber(pane, _pageOrientation);
        }

        return thumbNumber;
    }

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        // Sends with this control as the sender; sendActionsForControlEvent below lets the caller
        // choose the sender.
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void sendActionsForControlEvent(int controlEvents, Object sender) {
        em.sendActionsForControlEvents(controlEvents, sender);
    }

    @Override
    public void addObserver(Object observer, String key, int options, Object context) {
        // The only key this control announces itself is fractionalThumbNumber.
        om.addObserver(observer, key, options, context);
    }

    @Override
    public void removeObserver(Object observer, String key) {
        om.removeObserver(observer, key);
    }

    @Override
    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }

    public void addGestureListener(GestureDetector.OnGestureListener listener) {
        // Listeners are registered on the inner scroll view, not on this layout.
        _scrollView.addGestureListener(listener);
    }
}
