package com.altero.pugpig.ui.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reorders the rows of a RecyclerView by dragging. A drag starts when a touch goes down on a
 * row's visible handle view (setViewHandleId). While it lasts the row is hidden in the list and a
 * translucent image of it follows the finger; near the top or bottom edge the list scrolls. On
 * release the row is dropped past every row whose middle the image's middle has crossed, and the
 * OnItemMovedListener is told the old and new adapter positions. Add it to the RecyclerView as
 * item decoration, item touch listener and scroll listener (getScrollListener).
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    public interface OnDragStateChangedListener {
        void onDragStart();

        void onDragStop();
    }

    private int _viewHandleId = View.NO_ID;
    /**
     * A value from 0 to 1, scaled to 0 to 255 when drawn. 0.5 gives 127.
     */
    private float _floatingAlpha = 0.5f;
    /**
     * With 0.3, a finger 50 px into a window scrolls 15 px on each move event.
     */
    private float _autoScrollSpeed = 0.3f;
    /**
     * A fraction of the list's height. 0.1 on a 1000 px list makes a 100 px window at each edge.
     */
    private float _autoScrollWindow = 0.1f;
    private OnItemMovedListener _itemMovedListener;
    private OnDragStateChangedListener _dragStateChangedListener;

    /**
     * NO_POSITION means no drag is running. Every handler checks it first.
     */
    private int _draggedPosition = RecyclerView.NO_POSITION;
    private Bitmap _floatingImage;
    private int _floatingLeft;
    private int _floatingTop;
    /** The finger's distance below the top of the floating image. */
    private int _touchOffset;
    private final Paint _paint = new Paint();

    /** A row scrolled into view may be the dragged one, or a recycled view that was hidden. */
    private final RecyclerView.OnScrollListener _scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (_draggedPosition != RecyclerView.NO_POSITION)
                hideDraggedRow(recyclerView);
        }
    };

    public DragSortRecycler() {
    }

    public void setViewHandleId(int id) {
        _viewHandleId = id;
    }

    public void setFloatingAlpha(float alpha) {
        _floatingAlpha = alpha;
    }

    /** Pixels scrolled per move event for each pixel the finger is inside the scroll window. */
    public void setAutoScrollSpeed(float speed) {
        _autoScrollSpeed = speed;
    }

    /** The part of the list's height at the top and bottom in which a drag scrolls the list. */
    public void setAutoScrollWindow(float window) {
        _autoScrollWindow = window;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        _itemMovedListener = listener;
    }

    public void setOnDragStateChangedListener(OnDragStateChangedListener listener) {
        _dragStateChangedListener = listener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return _scrollListener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        if (_draggedPosition != RecyclerView.NO_POSITION) {
            // RecyclerView hands the first event after the down to this method, not onTouchEvent
            onTouchEvent(recyclerView, e);
            // Claiming the events keeps the list from scrolling or clicking while a drag runs.
            return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // Only a down on a visible handle starts a drag. Touches anywhere else scroll and
            // click as usual.
            if (row != null && isOverHandle(recyclerView, row, e.getX(), e.getY())) {
                startDrag(recyclerView, row, (int) e.getY());
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        if (_draggedPosition == RecyclerView.NO_POSITION)
            return;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveTo(recyclerView, (int) e.getY());
                break;
            case MotionEvent.ACTION_UP:
                stopDrag(recyclerView, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(recyclerView, false);
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (_floatingImage != null) {
            _paint.setAlpha((int) (255 * _floatingAlpha));
            canvas.drawBitmap(_floatingImage, _floatingLeft, _floatingTop, _paint);
        }
    }

    private boolean isOverHandle(RecyclerView recyclerView, View row, float x, float y) {
        View handle = row.findViewById(_viewHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE)
            return false;
        // The handle's bounds are moved into the list's coordinates, the same coordinates as the
        // touch.
        Rect bounds = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        recyclerView.offsetDescendantRectToMyCoords(handle, bounds);
        return bounds.contains((int) x, (int) y);
    }

    private void startDrag(RecyclerView recyclerView, View row, int y) {
        // The dragged row is tracked by adapter position, because its view may be recycled while
        // the list scrolls.
        _draggedPosition = recyclerView.getChildAdapterPosition(row);
        _floatingImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        // The image is taken before the row is hidden, so it shows the row as it looks.
        row.draw(new Canvas(_floatingImage));
        _floatingLeft = row.getLeft();
        _floatingTop = row.getTop();
        // Keeps the image where it was grabbed. A touch 20 px into the row keeps the image's top
        // 20 px above the finger.
        _touchOffset = y - row.getTop();
        hideDraggedRow(recyclerView);
        // keep a surrounding drawer or scroll view from taking the gesture
        if (recyclerView.getParent() != null)
            recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        if (_dragStateChangedListener != null)
            _dragStateChangedListener.onDragStart();
        recyclerView.invalidate();
    }

    private void moveTo(RecyclerView recyclerView, int y) {
        _floatingTop = y - _touchOffset;
        int window = (int) (recyclerView.getHeight() * _autoScrollWindow);
        int scroll = 0;
        // Top window: a finger at 40 px in a 100 px window, with speed 0.3, scrolls up by 18 px.
        if (y < window)
            scroll = -(int) ((window - y) * _autoScrollSpeed);
        else if (y > recyclerView.getHeight() - window)
            scroll = (int) ((y - recyclerView.getHeight() + window) * _autoScrollSpeed);
        if (scroll != 0)
            recyclerView.scrollBy(0, scroll);
        // Redraws so onDrawOver paints the image at its new top.
        recyclerView.invalidate();
    }

    private void stopDrag(RecyclerView recyclerView, boolean drop) {
        int from = _draggedPosition;
        // A cancelled gesture leaves the row where it was.
        int to = drop ? dropPosition(recyclerView) : from;
        // Cleared before hideDraggedRow, so every row is shown again.
        _draggedPosition = RecyclerView.NO_POSITION;
        _floatingImage = null;
        hideDraggedRow(recyclerView);
        recyclerView.invalidate();
        // The listener is told only when the position actually changed.
        if (from != to && _itemMovedListener != null)
            _itemMovedListener.onItemMoved(from, to);
        if (_dragStateChangedListener != null)
            _dragStateChangedListener.onDragStop();
    }

    /** The adapter position past every row whose middle the floating image's middle has crossed. */
    private int dropPosition(RecyclerView recyclerView) {
        // Without an image, only the image's top is used.
        int middle = _floatingTop + (_floatingImage != null ? _floatingImage.getHeight() / 2 : 0);
        int to = _draggedPosition;
        // Only rows on screen count. Auto-scroll brings the target into view.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            int position = recyclerView.getChildAdapterPosition(child);
            int childMiddle = (child.getTop() + child.getBottom()) / 2;
            // Rows with no adapter position are skipped.
            if (position == RecyclerView.NO_POSITION)
                continue;
            // Dragging down takes the furthest row crossed below, and dragging up the furthest row
            // crossed above. For example, a row dragged from 2 past the middles of rows 3 and 4
            // drops at 4.
            if (position > _draggedPosition && middle > childMiddle)
                to = Math.max(to, position);
            else if (position < _draggedPosition && middle < childMiddle)
                to = Math.min(to, position);
        }
        return to;
    }

    /** Hides the row of the dragged position and shows every other row (all rows when none is dragged). */
    private void hideDraggedRow(RecyclerView recyclerView) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            boolean dragged = _draggedPosition != RecyclerView.NO_POSITION
                    && recyclerView.getChildAdapterPosition(child) == _draggedPosition;
            // INVISIBLE rather than GONE, so the row keeps its space and the other rows do not
            // shift.
            child.setVisibility(dragged ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
