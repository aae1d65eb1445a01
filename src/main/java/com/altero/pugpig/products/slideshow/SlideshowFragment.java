/*
 * Shows the slideshow images in a paged view with a close button, either in its own dialog or as
 * plain activity content. The host must implement SaveStateListener: onPause hands it the current
 * page, the host saves that under SAVE_POSITION and passes its saved bundle back as arguments, so
 * onCreateView reopens at that page. Closing, back and cancel each finish the host activity.
 */
package com.altero.pugpig.products.slideshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;

import com.altero.pugpig.products.lib.R;

public class SlideshowFragment extends DialogFragment {

	private ImageView mClose;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	/**
	 * Set in onAttach, which throws ClassCastException if the host does not implement the
	 * interface.
	 */
	private SaveStateListener mCallback;
    private LayoutParams mParams;

	private final OnClickListener mCloseListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
            // Ends the host activity so no empty activity stays behind the slideshow.
            getActivity().finish();
		}
	};

	public interface SaveStateListener {
		public void saveCurrentPosition(int currentPosition);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mCallback = (SaveStateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Needs mPager, so onCreateView must have run before this.
		mCallback.saveCurrentPosition(mPager.getCurrentItem());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		int position = 0;
		
		// Arguments are the host's saved bundle: null on a first launch, giving page 0, otherwise
		// holding the page last reported through onPause.
		Bundle b = getArguments();
		if (b != null) {
			position = getArguments().getInt(SlideshowActivity.SAVE_POSITION, 0);
		}
		
		
		View rootView = inflater.inflate(R.layout.slideshow, container, false);

		// Close button
		mClose = (ImageView) rootView.findViewById(R.id.slideshow_close);
		mClose.setOnClickListener(mCloseListener);

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) rootView.findViewById(R.id.pager);
		
		// getDialog() is non-null only when the fragment was shown as a dialog, which switches the
		// pager to screen-based dialog dimensions instead of wrapping its content.
		mPager.setLayoutParams(layoutParameters(getDialog() != null));
		mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(position);
		
		return rootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// the call to getActivity() will allow the theme to be inherited from
		// the activity
		Dialog dialog = new Dialog(getActivity(), getTheme()) {

			@Override
			public void onBackPressed() {
                getActivity().finish();
			}
		};
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside are ignored; back, cancel and the close button each finish the activity
        // rather than leaving it open without the slideshow.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });
		return dialog;
	}
	
    private LayoutParams layoutParameters(boolean isDialog) {   	
    	// Margins are subtracted so that margin_width always comes off the shorter screen side and
    	// margin_height off the longer: a 1280x800 landscape screen with margins 200 and 100 gives
    	// 1180x600, and the same screen in portrait gives 600x1180.
    	int margin_width = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_width);
        int margin_height = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_height);
    	
    	Display display = getActivity().getWindowManager().getDefaultDisplay(); 

        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        
        if (isDialog) {
	        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    	return new LayoutParams(width - margin_height, height - margin_width);
		    } else {
		    	return new LayoutParams(width - margin_width, height - margin_height);
		    }
        } else {
        	return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
    }

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private TypedArray mImages;
		
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
			// Image resource names, one per page; their count is the page count.
			mImages = getResources().obtainTypedArray(R.array.slideshow_images);
		}

		@Override
		public Fragment getItem(int position) {
			// Resolve the drawable id from the image resource name
			int id = getResources().getIdentifier(mImages.getString(position), "drawable", getActivity().getPackageName());
			
			SlideshowItemFragment fragment = new SlideshowItemFragment();
			// The adapter passes the page data through create() instead of arguments; the page keeps
			// it in its saved state, so a fragment recreated by the system keeps its image and dots.
			fragment.create(position, id, getCount());
			
			return fragment;
		}

		@Override
		public int getCount() {
			return mImages.length();
		}
	}
}
