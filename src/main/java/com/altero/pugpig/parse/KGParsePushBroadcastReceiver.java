package com.altero.pugpig.parse;

import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Parse's push receiver, which shows a received push as a notification that opens the app; the
 * push's data also goes, as a Dictionary, to the push providers of KGPushProviderManager.
 */
public class KGParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		super.onPushReceive(context, intent);
		try {
			JSONObject data = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
			Dictionary userInfo = new Dictionary();
			for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
				String key = keys.next();
				userInfo.setObject(data.get(key), key);
			}
			KGPushProviderManager.sharedInstance().didReceiveNotification(userInfo);
		} catch (JSONException e) {
			PPLog.Log("Push data that is no JSON: %s", e.getMessage());
		}
	}
}
