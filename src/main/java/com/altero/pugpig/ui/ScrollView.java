package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A view that scrolls its absolutely placed children over an area of contentSize: the scroll view
 * model of iOS. Children sit in it directly, in content coordinates, and the content offset is the
 * view's scroll position. A drag moves the content; when the finger lifts the content either stops,
 * flings and slows down, or, with paging on, moves to the nearest page (of the view's size). The
 * delegate is told of each stage.
 */
@SuppressWarnings("deprecation")
public class ScrollView extends AbsoluteLayout {
    private ScrollViewDelegate delegate;
    private Size contentSize = new Size(0, 0);
    private boolean pagingEnabled;
    private boolean tracking;
    private boolean dragging;
    private boolean decelerating;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private float lastX, lastY;
    private int touchSlop, minFlingVelocity, maxFlingVelocity;
    private final ArrayList<GestureDetector> gestureDetectors = new ArrayList<GestureDetector>();
    /**
     * Both start at 0, so the first layout with a real size calls layoutSubviews.
     */
    private int lastWidth, lastHeight;

    public ScrollView(Context context) {
        super(context);
        initScrollView(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollView(context);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollView(context);
    }

    private void initScrollView(Context context) {
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    public void setDelegate(ScrollViewDelegate newDelegate) { delegate = newDelegate; }

    public Point contentOffset() { return new Point(getScrollX(), getScrollY()); }

    public void setContentOffset(Point offset) { setContentOffset(offset, false); }

    /**
     * Any motion under way stops. The offset is not limited to the content; an animated move ends
     * without a deceleration call.
     */
    public void setContentOffset(Point offset, boolean animated) {
        scroller.forceFinished(true);
        int x = Math.round(offset.x);
        int y = Math.round(offset.y);
        if (animated) {
            scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
            // Each frame's computeScroll steps the scroller and asks for the next frame.
            postInvalidateOnAnimation();
        }
        else
            scrollTo(x, y);
    }

    public Size contentSize() { return contentSize; }
    public void setContentSize(Size newContentSize) { contentSize = newContentSize; }

    public void setPagingEnabled(boolean enabled) { pagingEnabled = enabled; }

    /** True from touch down to touch up. */
    public boolean isTracking() { return tracking; }
    /** True once the touch has moved far enough to scroll, until it is lifted. */
    public boolean isDragging() { return dragging; }
    /** True while the content moves on after a drag. */
    public boolean isDecelerating() { return decelerating; }

    /**
     * The listener sees every touch on the view, those its children handle included.
     */
    public void addGestureListener(GestureDetector.OnGestureListener listener) {
        gestureDetectors.add(new GestureDetector(getContext(), listener));
    }

    public ArrayList subviews() {
        ArrayList views = new ArrayList(getChildCount());
        for (int i = 0; i < getChildCount(); i++)
            views.add(getChildAt(i));
        return views;
    }

    public View subviewAtIndex(int index) { return getChildAt(index); }

    /**
     * Called after a layout that changed the view's size; subclasses lay out their content here.
     */
    public void layoutSubviews() {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only size changes reach layoutSubviews, not every layout pass.
        if (getWidth() != lastWidth || getHeight() != lastHeight) {
            lastWidth = getWidth();
            lastHeight = getHeight();
            layoutSubviews();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Fires for every scrollTo: drags, animations, flings and setContentOffset alike.
        if (delegate != null) delegate.scrollViewDidScroll(this);
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, each frame moves the view and asks for another. The first frame
        // after it ends clears decelerating and tells the delegate once.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
        else if (decelerating) {
            decelerating = false;
            if (delegate != null) delegate.scrollViewDidEndDecelerating(this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Detectors see each event before any child does; what they return is ignored.
        for (GestureDetector detector : gestureDetectors)
            detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /** Children get taps; a drag is taken from them once it passes the touch slop. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once dragging, true takes the gesture from the child, which gets a cancel.
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        // Always true, so after a down no child took, this view keeps getting the moves and the
        // up.
        return true;
    }

    private boolean track(MotionEvent ev) {
        // Obtained once and reused; each down clears it.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker.clear();
                velocityTracker.addMovement(ev);
                lastX = ev.getX();
                lastY = ev.getY();
                tracking = true;
                // A touch stops a moving view where it is and drags it from there.
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                    decelerating = false;
                    beginDragging();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(ev);
                // A finger moving left gives a positive dx and a larger offset, so the content
                // follows the finger.
                float dx = lastX - ev.getX();
                float dy = lastY - ev.getY();
                // lastX and lastY move only while dragging, so the slop is measured from the down
                // point. The first scroll covers all of that distance: slop 16 and a move of 20
                // scrolls 20.
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop))
                    beginDragging();
                if (dragging) {
                    // Drags stay within 0 and the largest offset; there is no overscroll.
                    scrollTo(clamp(getScrollX() + dx, maxOffset(contentSize.width, getWidth())),
                             clamp(getScrollY() + dy, maxOffset(contentSize.height, getHeight())));
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The up or cancel is added before the velocity is read in endDragging.
                velocityTracker.addMovement(ev);
                endDragging();
                break;
        }
        return dragging;
    }

    private void beginDragging() {
        dragging = true;
        // Keeps a parent, such as an outer pager, from taking the drag away.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        if (delegate != null) delegate.scrollViewWillBeginDragging(this);
    }

    private void endDragging() {
        boolean wasDragging = dragging;
        tracking = false;
        dragging = false;
        // A touch that never dragged ends with no delegate call and no motion.
        if (!wasDragging) return;

        // Velocity in pixels per second, capped at the system's maximum fling.
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        float vx = velocityTracker.getXVelocity();
        float vy = velocityTracker.getYVelocity();
        int maxX = maxOffset(contentSize.width, getWidth());
        int maxY = maxOffset(contentSize.height, getHeight());
        int sx = getScrollX();
        int sy = getScrollY();
        boolean decelerate;
        if (pagingEnabled) {
            int x = pageOffset(sx, vx, getWidth(), maxX);
            int y = pageOffset(sy, vy, getHeight(), maxY);
            // No move is needed when the drag already ended on the target page.
            decelerate = x != sx || y != sy;
            if (decelerate) scroller.startScroll(sx, sy, x - sx, y - sy);
        }
        else {
            decelerate = Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity;
            // The scroll runs opposite to the finger, hence the negated velocity. The fling stops
            // within the content.
            if (decelerate) scroller.fling(sx, sy, -(int)vx, -(int)vy, 0, maxX, 0, maxY);
        }

        // Order matters to delegates: did end dragging, then will begin decelerating, then did end
        // decelerating from computeScroll.
        if (delegate != null) delegate.scrollViewDidEndDragging(this, decelerate);
        if (decelerate) {
            decelerating = true;
            if (delegate != null) delegate.scrollViewWillBeginDecelerating(this);
            postInvalidateOnAnimation();
        }
    }

    /**
     * The page the content settles on: the next one in the direction of a flick (a finger moving
     * left, velocity below 0, goes forward), otherwise the nearest; kept within the content.
     */
    private int pageOffset(int offset, float velocity, int page, int max) {
        // A view with no width or height yet has no pages; the offset stays.
        if (page <= 0) return offset;
        int p;
        if (Math.abs(velocity) > minFlingVelocity)
            p = (velocity < 0) ? offset / page + 1 : offset / page;
        else
            p = Math.round((float)offset / page);
        // The last page may be partial: content 2500 in a 1000 view stops at 1500.
        return clamp(p * page, max);
    }

    private static int maxOffset(float content, int size) {
        // Content 2500 in a 1000 view gives 1500. Content smaller than the view gives 0. A
        // fractional width is cut down first.
        return Math.max(0, (int)content - size);
    }

    private static int clamp(float offset, int max) {
        // The cast drops any fraction, so 10.7 scrolls to 10.
        return (int)Math.max(0, Math.min(offset, max));
    }
}
