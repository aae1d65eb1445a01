package com.altero.pugpig.parse;

import android.app.Application;

import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.SaveCallback;

/**
 * Application that initialises Parse with the configured push provider keys and server
 * and subscribes to the broadcast channel.
 */
public class KGParseApplication extends Application {

	/**
	 * Parse takes one initialisation per process. A host that creates the application more than
	 * once in a process (Robolectric does for each test) keeps the first.
	 */
	private static boolean parseInitialised = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// App utilities are set up first because the shared config read on the next line depends
		// on them.
		PPAppUtils.initialise(getApplicationContext());
		Dictionary pushConfig = PPConfig.sharedConfig().pushProviderDictionary();
		// Parse must be initialised with the configured application id, client key and server
		// before any ParsePush call, so this runs ahead of the subscription.
		if (!parseInitialised) {
			Parse.initialize(new Parse.Configuration.Builder(this)
					.applicationId((String)pushConfig.objectForKey("Parse Application Id"))
					.clientKey((String)pushConfig.objectForKey("Parse Client Key"))
					.server((String)pushConfig.objectForKey("Parse Server URL"))
					.build());
			parseInitialised = true;
		}

		// In this place we subscribe an app to push notifications
		// on the default (broadcast) channel.
		ParsePush.subscribeInBackground("", new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					PPLog.Log("Successfully subscribed to the broadcast channel");
				} else {
					PPLog.Log("Failed to subscribe for push %s", e.getMessage());
				}
			}
		});

	}

}
