package com.altero.pugpig.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The thumbnail strip given a thumbnail size for each orientation (the one for the page
 * orientation is its page size) and a tap to choose a thumbnail: the tapped thumbnail becomes the
 * current one and event 2 (value changed) is sent, which moves the paged document control it
 * navigates.
 */
public class PagedDocThumbnailControl extends PPPagedDocThumbnailControl {
    private Size _portraitSize;
    private Size _landscapeSize;

    public PagedDocThumbnailControl(Context context) {
        super(context);

        addGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap on no thumbnail gives a number below 0 and changes nothing.
                int thumb = thumbNumberForPoint(new Point(e.getX(), e.getY()), PagedDocThumbnailControl.this);
                if (thumb >= 0) {
                    setThumbNumber(thumb);
                    sendActionsForControlEvents(2);
                }
                // The tap is not consumed, so other handling of the same touch goes on.
                return false;
            }
        });
    }

    public void setPortraitSize(Size portraitSize) {
        _portraitSize = portraitSize;
        // Sizes and orientation may be set in any order; each setter re-picks, so the page size
        // matches whatever is current.
        pickPageSize();
    }

    public void setLandscapeSize(Size landscapeSize) {
        _landscapeSize = landscapeSize;
        pickPageSize();
    }

    /**
     * Space on each side of a thumbnail, so neighbours are twice this apart.
     */
    public void setPageSeparation(int separation) {
        // The insets are negative, so each side grows by separation rather than shrinking: 10 puts
        // 20 between neighbours.
        setPageSeparation(new EdgeInsets(0, -separation, 0, -separation));
    }

    @Override
    public void setPageOrientation(int pageOrientation) {
        super.setPageOrientation(pageOrientation);
        pickPageSize();
    }

    // Orientation 2 is portrait; any other takes the landscape size.
    private void pickPageSize() {
        Size size = (pageOrientation() == 2) ? _portraitSize : _landscapeSize;
        // Until the size for the current orientation is set, the page size and layout are left as
        // they were.
        if (size != null) {
            setPageSize(size);
            repositionContent();
        }
    }
}
