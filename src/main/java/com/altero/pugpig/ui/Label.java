/*
 * Draws its own text in onDraw through a BoringLayout or StaticLayout, so it can apply a stored
 * rotation to the canvas instead of rotating the view. The rotation, shadow and line-limit setters
 * record their arguments in fields, and the getters return those fields. This is what lets
 * ImageViewInstance copy every style property from a template label. Font maps onto typeface and
 * pixel text size, and EdgeInsets onto padding.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Label is a TextView-based label with support for multiline text with different alignments,
 * a manually specified rotation and a maximum number of lines.
 */

public class Label extends TextView {

    /**
     * A value of 1 selects the single-line layout, and 0 is treated as unlimited by
     * MultipleLineLayout.
     */
    private int maxLines;
    private float rotation;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int shadowColor;

    public Label(Context context) {
        super(context);
    }


    public Label(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Label(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getText() {
        // Narrowed to String so layout and measuring code can use the text directly.
        return super.getText().toString();
    }

    @Override
    public void setRotation(float degrees) {
        // super is deliberately not called, so the view itself stays unrotated and the angle is
        // applied only to the canvas in onDraw.
        this.rotation = degrees;
    }

    @Override
    public float getRotation() {
        return this.rotation;
    }

    public void setFont(Font font) {
        this.setTypeface(font.typeface);
        // The size is set in pixels, matching getTextSize, so getFont followed by setFont
        // reproduces the same size.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    public Font getFont() {
        return new Font(this.getTypeface(), this.getTextSize());
    }

    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        this.shadowRadius = radius;
        this.shadowDx = dx;
        this.shadowDy = dy;
        this.shadowColor = color;
        super.setShadowLayer(radius, dx, dy, color);
    }

    @Override
    public float getShadowRadius() {
        return this.shadowRadius;
    }

    @Override
    public float getShadowDx() {
        return this.shadowDx;
    }

    @Override
    public float getShadowDy() {
        return this.shadowDy;
    }

    @Override
    public int getShadowColor() {
        return this.shadowColor;
    }

    @Override
    public void setMaxLines(int lines) {
        this.maxLines = lines;
        super.setMaxLines(lines);
    }

    @Override
    public int getMaxLines() {
        return this.maxLines;
    }

    public void setEdgeInsets(EdgeInsets insets) {
        this.setPadding(insets.left, insets.top, insets.right, insets.bottom);
    }

    public EdgeInsets getEdgeInsets() {
        return new EdgeInsets(getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight());
    }

    /**
     * Draws the text onto the canvas using a layout, honouring padding and rotation.
     *
     * @param canvas         Canvas to draw on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        canvas.save();

        int dx = 0;
        int dy = 0;
        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getPaddingRight();

        int width;
        // With rotation, the lines are laid out along the view's height and the origin moves to
        // the right edge. Example: a 20x300 view with no padding gets 300-wide lines, and after
        // translate(20, 0) a quarter turn clockwise makes the text run downward.
        if ( rotation == 0f ) {
            width = getWidth() - pl - pr;
            dx += pl;
            dy += pt;
        } else {
            width = getHeight() - pl - pr;
            dx += getWidth()- pt;
            dy += pl;
        }

        // The cheaper BoringLayout is used only when maxLines is exactly 1 and the text is simple
        // enough for isBoring; otherwise a wrapping StaticLayout is built.
        BoringLayout.Metrics singleMetrics = SingleLineLayout.metrics(this);
        Layout layout;
        if (singleMetrics != null) {
            layout = new SingleLineLayout(this, width, singleMetrics);
        } else {
            layout = new MultipleLineLayout(this, width);
        }

        canvas.translate(dx, dy);
        canvas.rotate(rotation);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Maps horizontal gravity to a layout alignment: centre stays centre, RIGHT becomes
     * ALIGN_OPPOSITE, and anything else, including LEFT, becomes ALIGN_NORMAL.
     */
    private Layout.Alignment getAlignment() {
        Layout.Alignment alignment;
        switch (getGravity()&Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case Gravity.RIGHT:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            default:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
        }
        return alignment;
    }

    private static class SingleLineLayout extends BoringLayout {

        private SingleLineLayout(Label label, int width, Metrics metrics) {
            // The ellipsize width equals the layout width, so overlong single-line text is cut at
            // the visible edge.
            super(label.getText(), label.getPaint(), width, label.getAlignment(), 1, 0, metrics, true, label.getEllipsize(), width);
        }

        private static Metrics metrics(Label label) {
            return (label.maxLines == 1) ? isBoring(label.getText(), label.getPaint()) : null;
        }
    }

    private static class MultipleLineLayout extends StaticLayout {

        private int maxLines;

        private MultipleLineLayout(Label label, int width) {
            super(label.getText(), label.getPaint(), width, label.getAlignment(), 1, 0, true);
            this.maxLines = label.getMaxLines();
            if (maxLines == 0) {
                maxLines = Integer.MAX_VALUE;
            }
        }

        /**
         * The line count is capped so that drawing stops at maxLines. For example, text that wraps
         * to five lines with maxLines 2 draws only two.
         */
        @Override
        public int getLineCount() {
            int lc = super.getLineCount();
            if (lc > maxLines) {
                lc = maxLines;
            }
            return lc;
        }

        @Override
        public int getLineForVertical(int vertical) {
            int line = super.getLineForVertical(vertical);
            if (line >= maxLines) {
                line = maxLines - 1;
            }
            return line;
        }

    }
}
