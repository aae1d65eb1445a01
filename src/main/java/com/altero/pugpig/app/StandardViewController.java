/*
 * Adapts an Android Activity to the ViewController interface: each constructor builds a
 * ViewControllerHelper bound to this activity, and most overrides pass the event to that helper
 * after the platform's own handling. Start and stop are bracketed, with helper calls both before
 * and after super. Resume and pause also report the screen to the shared analytics manager, and
 * touches reach the helper before the activity's own dispatch.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;

/**
 * The plain-Activity twin of AppCompatViewController, for screens without the support action
 * bar: it forwards each lifecycle callback to a ViewControllerHelper and exposes view-controller
 * style hooks that subclasses override.
 */
public class StandardViewController extends Activity implements ViewController {
	
	/**
	 * Set in both constructors, so it is in place before any lifecycle callback runs; all
	 * view-controller work is delegated to it.
	 */
	private ViewControllerHelper	helper = null;
	
	protected StandardViewController() {
		this.helper = new ViewControllerHelper(this);
	}

	protected StandardViewController(int layoutResID) {
		// Same as the no-argument form, except that the helper also receives the layout resource
		// ID.
		this.helper = new ViewControllerHelper(this, layoutResID);
	}

    public void presentViewController(ViewLauncher launcher) {
		this.helper.presentViewController(launcher);
	}

	public void dismissViewController() {
		this.helper.dismissViewController();
	}
	
	public Context getContext() {
		// The activity is its own Context, so code that holds only the ViewController can still
		// reach Android services.
		return this;
	}
	
	// 
	// Pre-init stage
	// 
	
	public void init() {
	}
	
	// 
	// Create loop
	// 

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires super.onCreate to run; the helper then gets the same saved state, which
		// is null on a fresh launch.
		this.helper.onCreate(savedInstanceState);
	}
	
	public void viewDidLoad() {
	}
	
	public void viewDidUnload() {
	}
	
	// 
	// Restart loop
	// 
	
	protected void onStart() {
        // The helper is told both before and after the platform starts the activity, so it can act
        // on either side of super.onStart.
        this.helper.onPreStart();
		super.onStart();
        this.helper.onPostStart();
	}
	
	protected void onRestart() {
		super.onRestart();
		this.helper.onRestart();
	}
	
	// 
	// Appear & disappear
	// 
	
	public void viewWillAppear() {
	}
	
	protected void onResume() {
		super.onResume();
		this.helper.onResume();
        // Reported only after the helper has handled the resume.
        KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
	}
	
	public void viewDidAppear() {
	}
	
	public void viewWillDisappear() {
	}
	
	protected void onPause() {
		super.onPause();
		this.helper.onPause();
        // Reported only after both the platform and the helper have handled the pause.
        KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
	}
	
	public void viewDidDisappear() {
	}
	
	// 
	// Stop loop
	// 
	
	protected void onStop() {
        // Mirrors onStart, with helper calls on both sides of super.onStop.
        this.helper.onPreStop();
		super.onStop();
        this.helper.onPostStop();
	}
	
	// 
	// Destroy loop
	// 
	
	protected void onDestroy() {
		super.onDestroy();
		this.helper.onDestroy();
	}

	// 
	// Configuration Changes and Low Memory
	// 

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.helper.onConfigurationChanged(newConfig);
	}
	
	public void onLowMemory() {
		super.onLowMemory();
		this.helper.onLowMemory();
	}
	
	public void didReceiveMemoryWarning() {
	}
	

	// 
	// Orientation changes
	// 

	public void willRotateToInterfaceOrientation(int newOrientation) {
	}
	
	public void didRotateFromInterfaceOrientation(int oldOrientation) {
	}
	
	// 
	// Intent handling
	// 
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.helper.onActivityResult(requestCode, resultCode, data);
	}

	public boolean launchIntent(IntentSender intentSender, IntentCompletionHandler handler) {
		// Results come back through onActivityResult above, which hands them to this same helper.
		return this.helper.launchIntent(intentSender, handler);
	}
	
	// 
	// Back and touch handling
	// 
	
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The helper sees each touch first; if it returns true, the || short-circuits and the
		// activity's normal dispatch is skipped, so the event never reaches the views.
		return this.helper.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}
	
	public ViewGroup view() {
		return this.helper.view();
	}

}
