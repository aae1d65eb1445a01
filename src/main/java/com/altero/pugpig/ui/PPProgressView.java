/*
 * Builds a progress bar with a centred text label laid over it, and exposes setters that pass
 * text, font, colour and progress values through to those two children.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PPProgressView extends RelativeLayout {

    private ProgressView _progressView;
    private TextView _label;

    public PPProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The XML-inflated constructors have no frame of their own, so they fall back to a fixed
        // 500 by 100 frame.
        init(context, new Rect(0,0,500,100));
    }

    public PPProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, new Rect(0,0,500,100));
    }

    public PPProgressView(Context context, Rect frame) {
        super(context);
        init(context, frame);
    }

    private void init(Context context, Rect frame) {
        _progressView = new ProgressView(context);
        _progressView.setTag(Integer.valueOf(5));
        ViewUtils.addSubview(this, _progressView, frame);

        // The same Rect is reused for the label, with its origin reset so the label sits at the
        // container's top-left at the progress bar's size.
        frame.origin = new Point(0,0);
        _label = new TextView(context);
        _label.setBackgroundColor(Color.TRANSPARENT);
        _label.setGravity(Gravity.CENTER);
        ViewUtils.addSubview(this, _label, frame);

    }

    public void setText(String text) {
        _label.setText(text);
    }

    public void setFont(Font font) {
        _label.setTypeface(font.typeface);
        _label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    public void setTextColor(int color) {
        _label.setTextColor(color);
    }

    public void setProgress(float progress) {
        _progressView.setProgress(progress);
    }

    // This method sets the colour of the progressDrawable only.
    public void setTrackImage(int color) {
        ShapeDrawable pgDrawable = new ShapeDrawable(new RectShape());
        pgDrawable.getPaint().setColor(color);
        // Clipping horizontally from the left makes the visible fill grow from the left edge as
        // the level rises.
        ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        _progressView.setProgressDrawable(progress);
    }

    /**
     * The override colours the progress bar rather than this container, so the label's area shows
     * the bar's background.
     */
    @Override
    public void setBackgroundColor(int color) {
        _progressView.setBackgroundColor(color);
    }

}
