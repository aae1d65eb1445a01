package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// For internal use only - shared lifecycle handling for view controller activities
class ViewControllerHelper
  {
    /**
     * Each helper belongs to one activity, while the static fields below are shared by every
     * helper and track app-wide launch, active and foreground state.
     */
    private Activity activity;
    private int currentOrientation;
    private boolean wasCreated = false;
    private int layoutResID;
    private ViewGroup view;
    private ViewController.IntentCompletionHandler intentCompletionHandler = null;
    /**
     * Request code for intent-sender results; it is incremented before each launch, so the first
     * request uses 9001 (support-library activities take request codes of 16 bits only).
     */
    private int intentRequestCode = 9000;

    private static boolean finishedLaunching = false;
    private static boolean isActive = false;
    /**
     * Counts started activities: it goes up in onPostStart and down in onPreStop, and zero means
     * nothing is visible, which drives the background and terminate notifications.
     */
    private static int activityCount = 0;
    private static Activity foregroundActivity = null;
    /**
     * Set while a new controller is being presented and cleared after its first layout, or when
     * it closes during creation; dispatchTouchEvent reports it so touches can be swallowed during
     * the transition.
     */
    private static boolean isPresenting = false;

    ViewControllerHelper(Activity activity)
      {
        this.activity = activity;
      }//ViewControllerHelper

    ViewControllerHelper(Activity activity, int layoutResID)
      {
        this.activity = activity;
        this.layoutResID = layoutResID;
      }//ViewControllerHelper

    /**
     * Passes the init method, its arguments and both callbacks as parcelable extras, then
     * registers the target class with pushIntent; onDestroy pops the same canonical name, so the
     * two must stay paired.
     */
    void presentViewController(ViewLauncher launcher)
      {
        isPresenting = true;

        Intent intent = new Intent(activity, launcher.cls);

        intent.putExtra("initMethod", getParcelable(launcher.method));
        intent.putExtra("initArguments", getParcelable(launcher.args));
        intent.putExtra("onInitRunnable", getParcelable(launcher.onInitRunnable));
        intent.putExtra("onLoadRunnable", getParcelable(launcher.onLoadRunnable));

        // Must run before startActivity, so the new activity finds its entry when it is created.
        ParcelableIntentExtra.pushIntent(launcher.cls.getCanonicalName());

        activity.startActivity(intent);
      }//presentViewController

    void dismissViewController()
      {
        activity.finish();
      }//dismissViewController

    Context getContext()
      {
        return activity;
      }//getContext()

    /**
     * Runs init, then the onInit callback, then the first-launch notification, and only then
     * builds the content view, so init code runs before any view exists.
     */
    void onCreate(Bundle savedInstanceState)
      {
        Application.initialiseFromActivity(activity);

        currentOrientation = activity.getResources().getConfiguration().orientation;

        if (Application.topViewController == null)
          {
            Application.topViewController = (ViewController)activity;
          }//if

        // Extract parameters for calling init method, if provided.
        // Otherwise, just call init with no arguments.

        Intent intent = activity.getIntent();

        // Both extras must be present; otherwise the plain no-argument init() is called.
        if (intent.hasExtra("initMethod") && intent.hasExtra("initArguments"))
          {
            Method initMethod = (Method)((ParcelableIntentExtra)intent.getParcelableExtra("initMethod")).object();
            Object [] initArgs = (Object [])((ParcelableIntentExtra)intent.getParcelableExtra("initArguments")).object();

            // A null method means no init could be carried across, so the activity closes itself
            // instead of running uninitialised; it never lays out, so the presentation ends here.
            if (initMethod == null)
              {
                isPresenting = false;
                activity.finish();
              }//if
            else if (initArgs == null)
              {
                Dispatch.invokeMethod(initMethod, activity);
              }//if
            else
              {
                Dispatch.invokeMethod(initMethod, activity, initArgs);
              }//else
          }//if
        else
          {
            ((ViewController)activity).init();
          }//else

        if (intent.hasExtra("onInitRunnable"))
          {
            RunnableWith onInitRunnable = (RunnableWith)((ParcelableIntentExtra)intent.getParcelableExtra("onInitRunnable")).object();

            if (onInitRunnable != null)
              {
                onInitRunnable.run(activity);
              }//if
          }//if

        // Static flag, so didFinishLaunching fires once per process no matter how many activities
        // are created.
        if (!finishedLaunching)
          {
            finishedLaunching = true;

            NotificationCenter.postNotification(Application.DidFinishLaunchingNotification, null);
            Application.delegate.didFinishLaunching();
          }//if

        if (layoutResID != 0)
          {
            activity.setContentView(layoutResID);

            view = (ViewGroup)activity.findViewById(android.R.id.content);
          }//if
        else
          {
            // If available, use the root ViewGroup of the content.

            view = (ViewGroup)activity.findViewById(android.R.id.content);

            // Otherwise, use an empty FrameLayout.

            if (view == null || view.getChildCount() == 0)
              {
                view = new FrameLayout(getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                activity.setContentView(view);
              }//if
          }//else

        // Tells the first layout pass that this is a fresh creation, so viewDidLoad and onLoad run
        // only once and not on every later start.
        wasCreated = true;
      }//onCreate

    /**
     * Defers the appear callbacks until the view has laid out, so controllers see real sizes; the
     * listener removes itself, so it fires once per start.
     */
    void onPreStart()
      {
        final Activity vc = activity;   // the view controller; needs to be final so that it can be accessed from the local class below
        ViewTreeObserver vto = view.getViewTreeObserver();
        class OnGlobalLayoutObserver implements ViewTreeObserver.OnGlobalLayoutListener
          {
            @Override
            public void onGlobalLayout()
              {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // if this view controller is being created for the first time, send it the viewDidLoad message
                if (wasCreated)
                  {
                    ((ViewController)activity).viewDidLoad();
                    if (view.getChildCount() == 1)
                      {
                        // make the single child redraw
                        view.getChildAt(0).invalidate();
                      }//if

                    Intent intent = activity.getIntent();

                    if (intent.hasExtra("onLoadRunnable"))
                      {
                        RunnableWith onLoadRunnable = (RunnableWith)((ParcelableIntentExtra)intent.getParcelableExtra("onLoadRunnable")).object();

                        if (onLoadRunnable != null)
                          {
                            onLoadRunnable.run(vc);
                          }//if
                      }//if
                  }//if

                ((ViewController)activity).viewWillAppear();
                ((ViewController)activity).viewDidAppear();

                // Presentation is done once the new controller has appeared, so touch blocking
                // stops here.
                isPresenting = false;
                wasCreated = false;
              }//onGlobalLayout
          }//OnGlobalLayoutObserver

        vto.addOnGlobalLayoutListener(new OnGlobalLayoutObserver());

        // if there isn't a layout request pending then ask for one so that the global layout observer gets called

        if (!view.isLayoutRequested())
          {
            view.requestLayout();
          }//if
      }//onPreStart

    void onPostStart()
      {
        activityCount++;
      }//onPostStart

    /**
     * A count of zero on restart means the app was entirely in the background, so this is a return
     * to the foreground.
     */
    void onRestart()
      {
        if (activityCount == 0)
          {
            NotificationCenter.postNotification(Application.WillEnterForegroundNotification, null);
            Application.delegate.willEnterForeground();
          }//if
      }//onRestart

    void onResume()
      {
        // Only the first resumed activity claims the foreground slot; onPause clears it again only
        // if it still belongs to this activity.
        if (foregroundActivity == null)
          {
            foregroundActivity = activity;
            Application.topViewController = (ViewController)activity;
          }//if

        if (!isActive)
          {
            NotificationCenter.postNotification(Application.DidBecomeActiveNotification, null);
            Application.delegate.didBecomeActive();
            isActive = true;
          }//if
      }//onResume

    void onPause()
      {
        if (foregroundActivity == activity)
          {
            foregroundActivity = null;
          }//if

        // Check after a short delay, so that an activity being resumed can become the foreground activity first.

        Dispatch.mainQueue().postDelayed
          (
            new Runnable() { public void run() { checkForegroundActivityState(); } }, 100
          );
      }//onPause

    void onPreStop()
      {
        activityCount--;

        // When the last activity stops, the resign-active check runs at once instead of waiting
        // for the delayed pause check.
        if (activityCount == 0)
          {
            checkForegroundActivityState();
          }//if

        ((ViewController)activity).viewWillDisappear();
      }//onPreStop

    void onPostStop()
      {
        ((ViewController)activity).viewDidDisappear();

        // Runs after onPreStop's decrement, so zero here means the last visible activity has just
        // stopped.
        if (activityCount == 0)
          {
            NotificationCenter.postNotification(Application.DidEnterBackgroundNotification, null);
            Application.delegate.didEnterBackground();
          }//if
      }//onPostStop

    void onDestroy()
      {
        ((ViewController)activity).viewDidUnload();

        if (Application.topViewController == activity)
          {
            Application.topViewController = null;
          }//if

        // Zero means no activity is started, so destroying this one is treated as termination.
        if (activityCount == 0)
          {
            NotificationCenter.postNotification(Application.WillTerminateNotification, null);
          }//if

        ParcelableIntentExtra.popIntent(activity.getClass().getCanonicalName());
      }//onDestroy

    /**
     * Resigns active only when no activity has claimed the foreground; isActive stops the
     * notification being posted twice.
     */
    private void checkForegroundActivityState()
      {
        if (isActive && foregroundActivity == null)
          {
            NotificationCenter.postNotification(Application.WillResignActiveNotification, null);
            Application.delegate.willResignActive();
            isActive = false;
          }//if
      }//checkForegroundActivityState

    private Runnable sizeRunnable;

    /**
     * Any size poll still pending from an earlier rotation is cancelled first, so a stale poll
     * cannot send didRotate with the wrong orientation.
     */
    void onConfigurationChanged(Configuration newConfig)
      {
        int newOrientation = newConfig.orientation;

        if (sizeRunnable != null)
          {
            if (view().getHandler() != null)
              {
                view().getHandler().removeCallbacks(sizeRunnable);
              }//if

            sizeRunnable = null;
          }//if

        ((ViewController)activity).willRotateToInterfaceOrientation(newOrientation);

        // The view doesn't get this update until an indeterminate time later, so we need to
        // implement in effect a polling mechanism in order to detect when the updated size
        // finally arrives.

        class SizeChecker implements Runnable
          {
            Size currentSize;

            public SizeChecker(Size currentSize)
              {
                this.currentSize = currentSize;
              }//SizeChecker

            /**
             * Re-posts itself every 25 ms while the view keeps its old size; once the size changes
             * it reports the previous orientation and then records the new one.
             */
            public void run()
              {
                Size activeSize = new Size(view.getWidth(), view.getHeight());

                if (activeSize.equals(currentSize))
                  {
                    sizeRunnable = new SizeChecker(currentSize);
                    view().postDelayed(sizeRunnable, 25);
                  }//if
                else
                  {
                    ((ViewController)activity).didRotateFromInterfaceOrientation(currentOrientation);
                    currentOrientation = newOrientation;
                  }//else
              }//run
          }//SizeChecker

        sizeRunnable = new SizeChecker(new Size(view.getWidth(), view.getHeight()));
        view.post(sizeRunnable);
      }//onConfigurationChanged

    void onLowMemory()
      {
        // Send a memory warning to the view controller.
        ((ViewController)activity).didReceiveMemoryWarning();
      }//onLowMemory

    boolean dispatchTouchEvent(MotionEvent e)
      {
        return isPresenting;
      }//dispatchTouchEvent

    ViewGroup view()
      {
        return view;
      }//view

    /**
     * Only the matching request code fires the handler, and the handler is cleared so it runs at
     * most once.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data)
      {
        if (intentCompletionHandler != null && requestCode == intentRequestCode)
          {
            intentCompletionHandler.run(resultCode, data);
            intentCompletionHandler = null;
          }//if
      }//onActivityResult

    /**
     * Only one intent may be outstanding; while a handler is pending this returns false and
     * launches nothing.
     */
    boolean launchIntent(IntentSender intentSender, ViewController.IntentCompletionHandler handler)
      {
        boolean success = false;

        if (intentCompletionHandler == null)
          {
            try
              {
                intentCompletionHandler = handler;
                ++intentRequestCode;

                activity.startIntentSenderForResult(intentSender, intentRequestCode, new Intent(), 0, 0, 0);

                success = true;
              }//try
            catch (IntentSender.SendIntentException e)
              {
                intentCompletionHandler = null;
              }//catch
          }//if

        return success;
      }//launchIntent

    /**
     * Any reflection failure is swallowed and null is returned, so the extra is stored as null.
     */
    private Parcelable getParcelable(Object value)
      {
        Parcelable parcelable = null;

        try
          {
            Class cls = Class.forName("com.altero.pugpig.app.ParcelableIntentExtra");
            Constructor constructor = cls.getConstructor(Object.class);
            parcelable = (Parcelable)constructor.newInstance(value);
          }//try
        catch (ClassNotFoundException e)
          {
          }//catch
        catch (NoSuchMethodException e)
          {
          }//catch
        catch (IllegalAccessException e)
          {
          }//catch
        catch (InvocationTargetException e)
          {
          }//catch
        catch (InstantiationException e)
          {
          }//catch

        return parcelable;
      }//getParcelable
  }//ViewControllerHelper
