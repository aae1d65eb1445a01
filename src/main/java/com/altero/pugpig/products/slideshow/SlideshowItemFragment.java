/*
 * Renders one slideshow page: an image plus a row of dots marking which of the pages is shown. The
 * pager adapter calls create() right after construction, and onSaveInstanceState stores the same
 * three values so a page rebuilt by the system calls create() again with them in onCreateView.
 */
package com.altero.pugpig.products.slideshow;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.altero.pugpig.products.lib.R;

public class SlideshowItemFragment extends Fragment {
	private int mPageNumber;
	private int mImageId;
	private int mTotalPages;
	private int mColor;
	
	public SlideshowItemFragment() {
        // Required empty public constructor
    }

	public void create(int pageNumber, int drawableId, int totalPages) {
		mPageNumber = pageNumber;
		mImageId = drawableId;
		mTotalPages = totalPages;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Order is page number, drawable id, page count; onCreateView reads them back by these
		// indices.
		outState.putIntArray("page", new int[] {mPageNumber, mImageId, mTotalPages});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A page recreated by the system gets its data back from its saved state.
		int[] page = savedInstanceState != null ? savedInstanceState.getIntArray("page") : null;
		if (page != null) {
			create(page[0], page[1], page[2]);
		}

		// Page Indicator
		Resources res = getResources();
		// getDimension results are truncated to whole pixels, so 8.7 becomes 8.
		int margin = (int) res.getDimension(R.dimen.slideshow_indicator_margin);
		int dotSize = (int) res.getDimension(R.dimen.slideshow_indicator_radius);
		
	    LayoutParams params = new LayoutParams(dotSize, dotSize);
	    params.setMargins(margin, margin, margin, margin);
	    mColor = res.getColor(R.color.slide_indicator_color);
		
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.slideshow_item_fragment, container, false);
		ImageView image = (ImageView) rootView.findViewById(R.id.slideshow_image);
		LinearLayout pageIndicator = (LinearLayout) rootView.findViewById(R.id.page_indicator);
		
		if (image != null) {
			// A drawable id of 0, as from an unresolved image name, leaves the image empty.
			if (mImageId > 0) {
				image.setImageDrawable(getResources().getDrawable(mImageId));
			} else {
				image.setImageDrawable(null);
			}
		}
		
		//Add indicator for each page on single slide
        for( int i=0; i < mTotalPages; i++){
            // One dot per page, all sharing the same params; with 5 pages and page number 2, the
            // third dot is filled with the indicator color and the rest white.
            View view = inflater.inflate(R.layout.slideshow_item_fragment, null);

            if (i == mPageNumber) {
            	view.setBackgroundDrawable(createCircle(mColor));
            } else {
            	view.setBackgroundDrawable(createCircle(Color.WHITE));
            }

            view.setLayoutParams(params);
            pageIndicator.addView(view);

        }
        
		return rootView;
	}
	
	private GradientDrawable createCircle(int color) {
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.OVAL);
		// Every dot gets a 2px outline in the indicator color, so mColor must be set before this
		// is called; only the fill comes from the argument.
		gradientDrawable.setStroke(2, mColor);
		gradientDrawable.setColor(color);
		return gradientDrawable;
	}

	public int getPageNumber() {
		return mPageNumber;
	}
}
