/*
 * Shows a promotional image that fills the view, with a spinner centered over it while the image
 * loads. The image list and its matching size list are set from outside; when layout finds a new
 * size, layoutSubviews resizes the children and updateImage picks the URL whose size best suits
 * the view and fetches it through the shared PromoSlotsManager. lastLayoutSize holds the size last
 * laid out, so the fetch runs once per size change.
 */
package com.altero.pugpig.promoslots;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.altero.pugpig.ui.ActivityIndicatorView;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.net.URL;
import java.util.ArrayList;

public class PromoSlot extends RelativeLayout {

	private PromoSlotTypes type;
	private int layoutWidth;
	private int layoutHeight;
	/**
	 * Parallel to imageDimensions: the URL at an index is the image whose size is at the same
	 * index.
	 */
	private ArrayList<URL> imageUrls;
	private ArrayList<Size> imageDimensions;
	private URL link;
	private int spacing;
	private String placement;
	private String identifier;
	private ActivityIndicatorView activityIndicator;
	private ImageView imageView;
	/**
	 * Null until the first layout, which onLayout treats as a size change.
	 */
	private Size lastLayoutSize;

	public PromoSlot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PromoSlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PromoSlot(Context context) {
		super(context);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		Size curSize = new Size(getWidth(), getHeight());

		if (lastLayoutSize == null || !lastLayoutSize.equals(curSize)) {
			layoutSubviews();
			lastLayoutSize = curSize;
		}
	}

	void init() {
		imageView = new ImageView(getContext());
		imageView.setScaleType(ScaleType.FIT_XY);

		addView(imageView);

		activityIndicator = new ActivityIndicatorView(getContext());
		addView(activityIndicator);
		activityIndicator.setVisibility(View.GONE);
	}

	public float promoHeightForWidth(float width) {
		Size dim = imageDimensions.get(0);
		// Scales by the first image's aspect ratio: with a 400x300 first image, a width of 200
		// gives a height of 150. imageDimensions must already be set and non-empty.
		return width * dim.height / dim.width;
	}

	public float promoWidthForHeight(float height) {
		Size dim = imageDimensions.get(0);
		return height * dim.width / dim.height;
	}

	private URL URLForSize(Size sizeWanted) {

		Size closestSize = new Size(0, 0);
		ArrayList<Size> imageDims = imageDimensions;
		for (int i = 0; i < imageDims.size(); i++) {
			Size dimensions = imageDims.get(i);
			// Both deltas are measured along the candidate's longer side
			boolean landscape = dimensions.width > dimensions.height;
			float thisDelta = 1.0f * (landscape ? dimensions.width
					- this.getWidth()
					: dimensions.height - this.getHeight());
			float bestDelta = 1.0f
					* (landscape ? closestSize.width
							- this.getWidth()
							: closestSize.height - this.getHeight());
			if (closestSize == null
					|| (bestDelta < 0 && thisDelta > 0)
					|| (Math.abs(bestDelta) > Math.abs(thisDelta) && (!(bestDelta > 0) || !(thisDelta < 0)))) {
				closestSize = dimensions;
			}
		}

		int imageIndex = closestSize != null ? imageDimensions.indexOf(closestSize) : 0;
		// The chosen size's index in imageDimensions selects the URL; an index outside the URL
		// list falls back to the first one.
		if (imageIndex < 0 || imageIndex >= imageUrls.size()) {
			return imageUrls.get(0);
		}
		return imageUrls.get(imageIndex);

	}

	/**
	 * Lays out the image view and activity indicator and fetches the image
	 * when the size has changed.
	 */
	public void layoutSubviews() {

		Size curSize = new Size(getWidth(), getHeight());
		if (!curSize.equals(lastLayoutSize)) {
			lastLayoutSize = new Size(getWidth(), getHeight());

			// Set the image view frame
			PPViewUtils.setViewFrame(imageView, new Rect(0, 0, this.getWidth(),
					this.getHeight()));

			// Center the activity indicator
			PPViewUtils.setCenter(activityIndicator, new Point(this.getWidth()
					/ 2, this.getHeight() / 2));

			// Finally get the image
			updateImage();
		}
	}

	private void updateImage() {
		// The spinner stays visible until a fetch returns data.
		activityIndicator.setVisibility(View.VISIBLE);
		// Figure out image url to fetch
		URL urlForImage = URLForSize(new Size(getWidth(), getHeight()));

		// Get it from the promo slots manager
		PromoSlotsManager.sharedInstance().fetchDataForURL(urlForImage,
				new RunnableWith<byte[]>() {

					@Override
					public void run(byte[] data) {
						if (data != null) {
							Bitmap image = BitmapUtils.decodeByteArray(data);
							imageView.setImageBitmap(image);
							activityIndicator.setVisibility(View.GONE);
						} else {
							// No data yet: Dispatch is asked to run updateImage again after a
							// delay of 20, so the fetch repeats while the spinner stays up.
							Dispatch.performSelectorAfterDelay(PromoSlot.this,
									"updateImage", null, 20);
						}
					}
				});
	}

	public String identifier() {
		return identifier;
	}

	public void setIdentifier(String identifierNew) {
		identifier = identifierNew;
	}

	public String placement() {
		return placement;
	}

	public ArrayList<URL> imageUrls() {
		return imageUrls;
	}

	public void setPlacement(String placementNew) {
		placement = placementNew;
	}

	public void setSpacing(int spacingNew) {
		spacing = spacingNew;
	}

	public void setLayoutWidth(int layoutWidthNew) {
		layoutWidth = layoutWidthNew;
	}

	public void setLayoutHeight(int layoutHeightNew) {
		layoutHeight = layoutHeightNew;
	}

	public URL link() {
		return link;
	}

	public void setLink(URL newLink) {
		link = newLink;
	}

	public PromoSlotTypes type() {
		return type;
	}

	public void setType(PromoSlotTypes typeNew) {
		type = typeNew;
	}

	public void setImageUrls(ArrayList<URL> imageUrlsNew) {
		imageUrls = imageUrlsNew;
	}

	public void setImageDimensions(ArrayList<Size> imageDimensionsNew) {
		imageDimensions = imageDimensionsNew;
	}

	public int spacing() {
		return spacing;
	}

	public int layoutWidth() {
		return layoutWidth;
	}

	public int layoutHeight() {
		return layoutHeight;
	}
}
