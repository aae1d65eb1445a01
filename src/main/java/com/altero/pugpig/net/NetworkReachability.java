/*
 * Tells whether an active, connected network exists, and calls observers' named methods on every
 * connectivity broadcast. The broadcast receiver is registered when the first observer is added
 * and unregistered when the last one is removed. Setting ignoreNetworkState makes
 * isNetworkReachable report true without checking.
 */
package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class NetworkReachability {
	public static boolean ignoreNetworkState = false;
	
    public static boolean isNetworkReachable() {
    	boolean reachable = true;
    	if (!ignoreNetworkState) {
	    	ConnectivityManager cm = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    	// Reachable needs active network info that is both available and connected; a missing
	    	// info object counts as unreachable.
	    	if (netInfo == null || !netInfo.isAvailable() || !netInfo.isConnected()) {
	    		reachable = false;
	    	}
    	}
    	return reachable;
    }
    
    private static BroadcastReceiver networkStateReceiver;
    private static ArrayList<Target> targets = new ArrayList<Target>();

    private static class Target {
    	private Object target;
    	private Method method;
    	private Target(Object target, String action) {
    		this.target = target;
    		// The method is looked up by name on the observer's class once, at registration, and
    		// reused for every broadcast.
    		this.method = Dispatch.method(target.getClass(), action, null, false);
    	}
    }

    /**
     * Duplicates are not checked; each add creates its own entry, and each entry is called on
     * every broadcast.
     */
    public static void addObserver(Object observer, String selector) {
    	targets.add(new Target(observer, selector));
    	if (targets.size() == 1) 
    		startWatchingReachability();
    }
    
    public static void removeObserver(Object observer) {
    	int i = targets.size();
    	// Scans from the end and compares by identity, so only the most recently added entry for
    	// this observer is removed.
    	while (i-- > 0) {
    		if (targets.get(i).target == observer) {
    			targets.remove(i);
    			break;
    		}
    	}
    	if (targets.size() == 0 && networkStateReceiver != null) 
    		stopWatchingReachability();    	
    }

    private static void startWatchingReachability() {
    	networkStateReceiver = new BroadcastReceiver()
    	{
    	    @Override
    	    public void onReceive(Context context, Intent intent)
    	    {
    	        @SuppressWarnings("unchecked")
				ArrayList<Target> localTargets = (ArrayList<Target>)targets.clone();
    	        for (Target t : localTargets) {
    	        	Dispatch.invokeMethod(t.method, t.target);
    	        }
    	    }
    	};
    	IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    	Application.context().registerReceiver(networkStateReceiver, filter);
    }

    private static void stopWatchingReachability() {
    	Application.context().unregisterReceiver(networkStateReceiver);
    	networkStateReceiver = null;
    }

}
