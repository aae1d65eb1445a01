/*
 * Gives each row before the last a gap of one divider height below it in getItemOffsets, then
 * onDraw fills that gap with a line spanning the list's width inside its padding.
 */
package com.altero.pugpig.ui.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin line between the rows of a RecyclerView, leaving room for it below every row but
 * the last.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint _paint = new Paint();
    private final int _height;

    public SimpleDividerItemDecoration(Context context) {
        _paint.setColor(0x1F000000);
        // Roughly one density-independent pixel, never less than one pixel: density 2.625 rounds
        // to 3, density 0.4 rounds to 0 and becomes 1.
        _height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Rows without an adapter position and the last row get no gap; with 5 items, positions 0
        // to 3 get one.
        outRect.set(0, 0, 0, position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1 ? _height : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Same test as getItemOffsets, so lines are drawn only into reserved gaps.
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1)
                continue;
            // Margin and translation keep the line under the row while it moves during animations.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin
                    + Math.round(child.getTranslationY());
            canvas.drawRect(left, top, right, top + _height, _paint);
        }
    }
}
