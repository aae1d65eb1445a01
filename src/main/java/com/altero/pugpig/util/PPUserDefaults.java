/*
 * Stores long values in the application's SharedPreferences: setLong stages writes on one lazily
 * created editor that is then reused, and nothing is persisted until synchronize commits it. Reads
 * go straight to the preferences and return 0 for missing keys.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

public class PPUserDefaults
{
	private SharedPreferences settings = null;
	private SharedPreferences.Editor settingsEditor = null;

    public PPUserDefaults()
    {
    	settings = Application.preferences();
    }
    	
	public void setLong(long value, String key)
	{
		if(settingsEditor == null)
			settingsEditor = settings.edit();
		
        settingsEditor.putLong(key, value);
	}
	
	public long longForKey(String key)
	{
		return settings.getLong(key, 0);
	}
	
	public void synchronize()
	{
		if(settingsEditor == null)
			settingsEditor = settings.edit();
		
		settingsEditor.commit();
	}
}
