package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.altero.pugpig.util.StringUtils;

class ImageViewInstance extends AbsoluteLayout {

    protected ImageViewController controller;
    /**
     * Zero-based, since refresh displays pageNumber + 1; it is -1 until a caller sets it.
     */
    protected int pageNumber;
    protected int pageCount;
    protected Bitmap image;
    protected String caption;
    protected String copyright;

    protected ImageView imageView;
    protected View captionView;
    protected Label captionLabel;
    protected Label copyrightLabel;
    protected Label countLabel;
    /**
     * Room reserved at the right of the caption band for the counter: the measured size of the
     * widest expected counter text plus the caption insets.
     */
    protected Size countSize;
    /**
     * True only when the controller wants a position indicator and there is more than one page, so
     * a single-page gallery never shows "1 of 1".
     */
    protected boolean showingCount;

    public ImageViewInstance(Context context) {
        super(context);
    }


    public ImageViewInstance(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ImageViewInstance(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns this so construction and setup can be chained.
     */
    Object initWithController(ImageViewController initController, int initPageCount) {
        if (this != null) {
            setController(initController);
            setPageNumber(-1);
            setPageCount(initPageCount);
            setShowingCount(controller.showsPositionIndicator() &&  pageCount > 1);
            setBackgroundColor(initController.backgroundColor());

            // image view
            setImageView(new ImageView(this.getContext()));
            // The image view takes the container's background, so the letterbox bars left by
            // aspect-fit scaling match the surroundings.
            imageView.setBackgroundColor(ViewUtils.getBackgroundColor(this));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);


            // caption background view
            setCaptionView(new View(this.getContext()));
            // The band's colour comes from the template caption label; the caption and counter
            // labels are then made transparent so this one band paints behind both.
            captionView.setBackgroundColor(ViewUtils.getBackgroundColor(controller.captionLabel()));

            // labels
            setCaptionLabel(createLabelFromTemplate(controller.captionLabel()));
            setCopyrightLabel(createLabelFromTemplate(controller.copyrightLabel()));
            setCountLabel(createLabelFromTemplate(controller.captionLabel()));
            captionLabel.setBackgroundColor(Color.TRANSPARENT);
            countLabel.setBackgroundColor(Color.TRANSPARENT);
            countLabel.setGravity(Gravity.RIGHT);

            // Add order sets drawing order: the image is at the bottom, then the band, with the
            // labels drawn above the band.
            addView(imageView);
            addView(captionView);
            addView(captionLabel);
            addView(copyrightLabel);
            addView(countLabel);

            // compute count size
            setCountSize(new Size(1000, 1000));
            // 999 of 999 is measured as a wide sample; with the fallback format this gives "999 of
            // 999", so counters up to three digits fit.
            String measuringString = String.format(StringUtils.getLocalizedString("pugpig_label_image_position", "%d of %d"), 999, 999);
            setCountSize(StringUtils.stringSizeWithLabel(measuringString, captionLabel, countSize()));
            EdgeInsets countInsets = controller.captionEdgeInsets();
            countSize.width += countInsets.left + countInsets.right;
            countSize.height += countInsets.top + countInsets.bottom;
        }
        return this;
    }

    void setPageNumber(int newPageNumber) {
        pageNumber = newPageNumber;
    }

    int pageNumber() {
        return pageNumber;
    }

    void setImage(Bitmap newImage) {
        image = newImage;
    }

    Bitmap image() {
        return image;
    }

    void setCaption(String newCaption) {
        caption = newCaption;
    }

    String caption() {
        return caption;
    }

    void setCopyright(String newCopyright) {
        copyright = newCopyright;
    }

    String copyright() {
        return copyright;
    }

    private void setController(ImageViewController newController) {
        controller = newController;
    }

    private ImageViewController controller() {
        return controller;
    }

    private void setPageCount(int newPageCount) {
        pageCount = newPageCount;
    }

    private int pageCount() {
        return pageCount;
    }

    private void setImageView(ImageView newImageView) {
        imageView = newImageView;
    }

    private ImageView imageView() {
        return imageView;
    }

    private void setCaptionView(View newCaptionView) {
        captionView = newCaptionView;
    }

    private View captionView() {
        return captionView;
    }

    private void setCaptionLabel(Label newCaptionLabel) {
        captionLabel = newCaptionLabel;
    }

    private Label captionLabel() {
        return captionLabel;
    }

    private void setCopyrightLabel(Label newCopyrightLabel) {
        copyrightLabel = newCopyrightLabel;
    }

    private Label copyrightLabel() {
        return copyrightLabel;
    }

    private void setCountLabel(Label newCountLabel) {
        countLabel = newCountLabel;
    }

    private Label countLabel() {
        return countLabel;
    }

    private void setCountSize(Size newCountSize) {
        countSize = newCountSize;
    }

    private Size countSize() {
        return countSize;
    }

    private void setShowingCount(boolean newShowingCount) {
        showingCount = newShowingCount;
    }

    private boolean showingCount() {
        return showingCount;
    }

    void refresh() {
        if (image() == null) {
            setVisibility(GONE);

        } else {
            // The band is hidden only when there is no caption text and no counter to show.
            captionView().setVisibility((caption().length() == 0 && !showingCount) ? GONE : VISIBLE);

            captionLabel().setText(caption());
            captionLabel().setVisibility((caption().length() == 0) ? GONE : VISIBLE);
            copyrightLabel().setText(copyright());
            copyrightLabel().setVisibility((copyright().length() == 0) ? GONE : VISIBLE);

            countLabel().setText(String.format(StringUtils.getLocalizedString("pugpig_label_image_position", "%d of %d"), pageNumber()+1, pageCount()));
            countLabel().setVisibility((showingCount) ? VISIBLE : GONE);

            Rect frame = new Rect(0, 0, getWidth(), getHeight());
            float frameWidth = frame.size.width;
            float frameHeight = frame.size.height;

            // When the caption sits below the image rather than over it, its height is taken off
            // the frame first so the image is fitted into the space above.
            if (!controller.captionOverlaysImage()) {
                frameHeight -= heightOfLabel(captionLabel(), frame, controller.captionEdgeInsets());
            }

            // compute position and size to show image
            float scaleFactor;
            // Height/width ratios decide which side limits the scale. Example: an 800x600 image
            // (0.75) in a 1000x1000 frame (1.0) is width-bound, so scale 1.25 gives 1000x750,
            // centred at y = 125.
            float imageAspect = ((float)image().getHeight())/image().getWidth();
            float frameAspect = frameHeight/frameWidth;
            if (imageAspect < frameAspect) {
                scaleFactor = frameWidth/image().getWidth();
            } else {
                scaleFactor = frameHeight/image().getHeight();
            }
            Size imageSize = new Size(Math.round(image().getWidth()*scaleFactor), Math.round(image().getHeight()*scaleFactor));
            Rect imagePosition = new Rect(Math.round((frameWidth-imageSize.width)/2.0f), Math.round((frameHeight-imageSize.height)/2.0f), imageSize.width, imageSize.height);

            imageView().setImageBitmap(image());
            ViewUtils.setViewFrame(imageView(), imagePosition);

            Rect availableRect = (controller.captionOverlaysImage()) ? imagePosition : frame;

            // compute position and size to show caption
            float captionHeight = heightOfLabel(captionLabel(), availableRect, controller.captionEdgeInsets());
            // The caption frame is anchored to the bottom of the available rectangle and spans its
            // full width.
            Rect captionFrame = new Rect(availableRect.origin.x, availableRect.origin.y + availableRect.size.height - captionHeight, availableRect.size.width, captionHeight);

            ViewUtils.setViewFrame(captionView(), captionFrame);
            // The band keeps the full width, but the caption label is narrowed by the counter
            // width; the counter then sits in the freed space at the right.
            captionFrame.size.width -= (showingCount) ? countSize().width : 0;
            ViewUtils.setViewFrame(captionLabel(), captionFrame);

            Rect countFrame = new Rect(captionFrame);
            countFrame.size = countSize;
            countFrame.origin.x += captionFrame.size.width;
            ViewUtils.setViewFrame(countLabel(), countFrame);

            // compute position and size to show copyright
            float x = availableRect.origin.x + availableRect.size.width;
            float y = availableRect.origin.y;
            float width = copyrightLabel().getLineHeight() + controller.copyrightEdgeInsets().top + controller.copyrightEdgeInsets().bottom;
            float height = availableRect.size.height;

            // if the label might overlap on the captionLabel, subtract captionHeight
            if (x > frameWidth - width) {
                x -= width;
                if (captionLabel().getVisibility() == VISIBLE) height -= captionHeight;
            }

            height = widthOfLabel(copyrightLabel(), new Rect(0, 0, height, 1000), controller.copyrightEdgeInsets());

            Rect copyrightFrame = new Rect(x, y, width, height);
            ViewUtils.setViewFrame(copyrightLabel(), copyrightFrame);

            setVisibility(VISIBLE);
        }
    }

    /**
     * Measures single-run text width within the rectangle's width less the horizontal insets,
     * clamped at zero, then adds those insets back.
     */
    private float widthOfLabel(Label label, Rect r, EdgeInsets insets) {
        Size size = new Size(Math.max(r.size.width-insets.left-insets.right, 0), 1000);
        size = StringUtils.stringSizeWithLabel(label.getText(), label, size);
        return size.width + insets.left + insets.right;
    }


    /**
     * Measures the caption's wrapped height. It first reserves the counter's width when the
     * counter shows, clamps the width at zero, and adds the vertical insets. The counter height
     * acts as a floor, so the band never gets shorter than the counter.
     */
    private float heightOfLabel(Label label, Rect r, EdgeInsets insets) {
        Size size = new Size(r.size.width-insets.left-insets.right, 1000);
        size.width -= (showingCount) ? countSize.width : 0;
        size.width = (size.width < 0) ? 0 : size.width;
        size = StringUtils.stringSizeWithLabel(label.getText(), label, size);
        size.height += insets.top + insets.bottom;
        size.height = (showingCount) ? Math.max(size.height, countSize.height) : size.height;
        return size.height;
    }

    /**
     * Copies font, colours, shadow, line limit, ellipsizing, rotation, gravity and padding from
     * the template. The copy starts GONE, so nothing shows until refresh sets its visibility.
     */
    private Label createLabelFromTemplate(Label templateLabel) {
        Label label = new Label(getContext());
        label.setFont(templateLabel.getFont());
        label.setBackgroundColor(ViewUtils.getBackgroundColor(templateLabel));
        label.setTextColor(templateLabel.getTextColors());
        label.setShadowLayer(templateLabel.getShadowRadius(), templateLabel.getShadowDx(), templateLabel.getShadowDy(), templateLabel.getShadowColor());
        label.setMaxLines(templateLabel.getMaxLines());
        label.setEllipsize(templateLabel.getEllipsize());
        label.setRotation(templateLabel.getRotation());
        label.setGravity(templateLabel.getGravity());
        label.setEdgeInsets(templateLabel.getEdgeInsets());
        label.setVisibility(GONE);
        return label;
    }

}
