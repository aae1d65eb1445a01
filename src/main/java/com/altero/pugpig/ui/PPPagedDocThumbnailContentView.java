/*
 * Draws a horizontal strip of page thumbnails for the PPPagedDocThumbnailControl set through
 * setControl, which supplies sizes, padding, borders and bitmaps. onDraw finds the range of thumb
 * indices that overlap the view's width and draws each one with drawImage and its border. When the
 * control enables reflections, it also draws a faded, flipped strip below each thumb. setControl
 * must be called before the first draw, because onDraw reads the control without a null check.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.util.BitmapUtils;

public class PPPagedDocThumbnailContentView extends View {

    private PPPagedDocThumbnailControl _control;
    /**
     * The fade paint and the height it was built for are static, so every instance shares them and
     * the gradient is rebuilt only when the crop height changes.
     */
    private static Paint cachedFade = null;
    private static float cachedHeight = -1;


    public PPPagedDocThumbnailContentView(Context context) {
        super(context);
    }

    public PPPagedDocThumbnailContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPPagedDocThumbnailContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setControl(PPPagedDocThumbnailControl control) {
        _control = control;
    }


    /*!
     The heavy lifter. Draw all the thumbnails that intersect the given frame.
     Each painted thumb that is not the central one, may optionally be reflected.
    */
    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = new Rect(getLeft(), getTop(), getWidth(), getHeight());
        Size pageSize = _control.pageSize();
        // Horizontal offset of the strip, measured in the same units as fullWidth, so dividing by
        // fullWidth gives thumb indices.
        float x = frame.origin.x - _control.leftHorizontalPadding() +
                _control.pageSeparation().left +
                _control.pageBorders().left;
        float y = (frame.size.height - pageSize.height) * 0.5f;
        // The bottom 10% of each page is cut from the thumb frame, and the same height is used for
        // the reflection strip.
        float cropHeight = pageSize.height * 0.1f;
        float fullWidth = _control.fullWidth();
        // Example: x=250, fullWidth=100 and width=300 give first=2 and last=ceil(5.5)=6, so thumbs
        // 2 to 5 are considered.
        int first = (int)Math.floor(x / fullWidth);
        int last = (int)Math.ceil((frame.size.width + x) / fullWidth);

        Rect dest = new Rect(0, y, pageSize.width, pageSize.height - cropHeight);
        Paint paint = new Paint();

        if (cachedFade == null) {
            cachedFade = new Paint();
        }

        // The DST_IN shader is rebuilt only when the crop height differs from the one it was built
        // for, because the gradient runs over exactly that height.
        if (cachedHeight != cropHeight) {
            cachedFade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            cachedFade.setShader(new LinearGradient(0,
                    0,
                    0,
                    cropHeight,
                    0x40ffffff,
                    0xffffff,
                    Shader.TileMode.CLAMP));
            cachedHeight = cropHeight;
        }

        for (int thumb = first; thumb < last; thumb++) {
            // Indices outside 0..numberOfThumbs()-1 are skipped, which covers first going negative
            // or last running past the end. The thumb equal to thumbNumber() is not painted here.
            if (thumb < 0 || thumb >= _control.numberOfThumbs() || thumb == _control.thumbNumber()) {
                continue;
            }
            // Continuing the example, thumb 2 is placed at 2*100-250 = -50, so it is partly off
            // the left edge.
            dest.origin.x = thumb * fullWidth - x;
            Bitmap image = _control.thumbImageForThumbNumber(thumb);

            drawImage(image,
                    new Rect(dest.origin.x, dest.origin.y, dest.size.width, dest.size.height),
                    canvas, paint);


            if (_control.showReflection()) {
                drawReflection(image,
                        new Rect(dest.origin.x,
                                dest.origin.y + dest.size.height + cropHeight,
                                dest.size.width,
                                cropHeight), canvas);
            }

        }
    }

    private void drawImage(Bitmap image, Rect frame, Canvas canvas, Paint paint) {
        if (image != null) {
            // A loaded bitmap replaces the frame size with its own pixel size, so the border
            // follows the image. A missing bitmap instead gets a white placeholder at the page
            // size.
            frame.size = new Size(image.getWidth(), image.getHeight());
            BitmapUtils.drawInRect(image, frame, canvas);
        } else {
            paint.setARGB(255, 255, 255, 255);
            canvas.drawRect(frame.origin.x, frame.origin.y, frame.origin.x + frame.size.width, frame.origin.y + frame.size.height, paint);
        }

        // Add a surrounding border
        paint.setColor(_control.pageBorderColor());
        drawBordersInFrame(frame, _control.pageBorders(), canvas, paint);
    }


    private void drawBordersInFrame(Rect frame, EdgeInsets borders, Canvas canvas, Paint paint) {

        // Negative insets push the border outward: with left=-2, right=-2, x=10 and width=100, the
        // rect becomes x=8 and width=104. Positive insets keep it inside the frame. Each side is
        // drawn with the absolute inset as its thickness.
        float x = frame.origin.x + Math.min(0, borders.left);
        float y = frame.origin.y + Math.min(0, borders.top);
        float w = frame.size.width - Math.min(0, borders.left) - Math.min(0, borders.right);
        float h = frame.size.height - Math.min(0, borders.top) - Math.min(0, borders.bottom);

        Rect topBorder = new Rect(x,
                y,
                w,
                Math.abs(borders.top));

        Rect bottomBorder = new Rect(x,
                y + h - Math.abs(borders.bottom),
                w,
                Math.abs(borders.bottom));

        Rect leftBorder = new Rect(x,
                y,
                Math.abs(borders.left),
                h);

        Rect rightBorder = new Rect(x + w - Math.abs(borders.right),
                y, Math.abs(borders.right),
                h);

        canvas.drawRect(topBorder.origin.x, topBorder.origin.y, topBorder.origin.x + topBorder.size.width, topBorder.origin.y + topBorder.size.height, paint);
        canvas.drawRect(bottomBorder.origin.x, bottomBorder.origin.y, bottomBorder.origin.x + bottomBorder.size.width, bottomBorder.origin.y + bottomBorder.size.height, paint);
        canvas.drawRect(leftBorder.origin.x, leftBorder.origin.y, leftBorder.origin.x + leftBorder.size.width, leftBorder.origin.y + leftBorder.size.height, paint);
        canvas.drawRect(rightBorder.origin.x, rightBorder.origin.y, rightBorder.origin.x + rightBorder.size.width, rightBorder.origin.y + rightBorder.size.height, paint);
    }

    private void drawReflection(Bitmap image, Rect frame, Canvas canvas) {
        if (image != null) {
            try {
                Matrix flipMatrix = new Matrix();
                // The crop below is twice the strip height, and the -0.5 vertical scale flips it
                // and halves it back to the strip height.
                flipMatrix.setScale(0.5f, -0.5f);

               Bitmap flipped = Bitmap.createBitmap(image,
                                                    0,
                                                    (int)(image.getHeight() - (frame.size.height * 2)),
                                                    (int)frame.size.width,
                                                    (int)frame.size.height * 2,
                                                    flipMatrix,
                                                    false);

                Bitmap fadedBitmap = Bitmap.createBitmap(flipped.getWidth(), flipped.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas fadeCanvas = new Canvas(fadedBitmap);
                fadeCanvas.drawBitmap(flipped, 0, 0, null);
                // Drawing the DST_IN gradient over the copy keeps the reflection's pixels but
                // takes their alpha from the gradient, which fades the reflection.
                fadeCanvas.drawRect(0, 0, flipped.getWidth(), flipped.getHeight(), cachedFade);

                BitmapUtils.drawInRect(fadedBitmap, frame, canvas);
            } catch (Exception ignored) {

            }
        }
    }
}
