package com.altero.pugpig.products.slideshow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.altero.pugpig.ui.Theme;

/**
 * Hosts a single slideshow fragment and keeps the page it last reported so the page can be written
 * into the saved state.
 */
public class SlideshowActivity extends FragmentActivity implements SlideshowFragment.SaveStateListener{
	static final String SAVE_POSITION = "current_position";

    private int mCurrentPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instantiateFragment(savedInstanceState);
	}
	
	/**
	 * The saved state bundle becomes the fragment's arguments, so a restored fragment reopens at
	 * the saved page. On a first launch the bundle is null and the fragment starts at page 0.
	 */
	public void instantiateFragment(Bundle savedInstanceState) {
		FragmentManager fm = getSupportFragmentManager();
        SlideshowFragment newFragment = new SlideshowFragment();
        newFragment.setArguments(savedInstanceState);
        
        // On tablets the slideshow is shown as a dialog over this activity, in place of a dialog
        // restored with the activity. On other devices it replaces the activity content.
        if (Theme.currentTheme().isTablet()) {
        	FragmentTransaction ft = fm.beginTransaction();
        	Fragment restored = fm.findFragmentByTag("dialog");
        	if (restored != null) ft.remove(restored);
        	newFragment.show(ft, "dialog");
        } else {
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	        ft.replace(android.R.id.content, newFragment).commit();	        
        }
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //If fragment was dismissed on back pressed, need to finish activity as well
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This holds only the last value pushed by the fragment's onPause.
        outState.putInt(SAVE_POSITION, mCurrentPosition);
        super.onSaveInstanceState(outState);
    }

	@Override
	public void saveCurrentPosition(int currentPosition) {
		mCurrentPosition = currentPosition;
	}

}
