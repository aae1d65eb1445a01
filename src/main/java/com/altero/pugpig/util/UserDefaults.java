package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's persistent settings, over the SharedPreferences of Application.preferences(). A value
 * set is seen at once by every UserDefaults; synchronize() writes it to disk before returning.
 * Lists of strings are stored as JSON text, so their order is kept.
 */
public class UserDefaults {
    private final SharedPreferences settings;
    /**
     * One editor for all writes, so synchronize commits the same editor the setters used.
     */
    private SharedPreferences.Editor editor = null;

    public UserDefaults() {
        settings = Application.preferences();
    }

    /** False when the key is not set. */
    public boolean boolForKey(String key) {
        return settings.getBoolean(key, false);
    }

    /** 0 when the key is not set. */
    public float floatForKey(String key) {
        return settings.getFloat(key, 0);
    }

    /** Null when the key is not set. */
    public String stringForKey(String key) {
        return settings.getString(key, null);
    }

    /** The list stored with setObject, or null when the key is not set or holds no list. */
    public ArrayList<String> stringsForKey(String key) {
        String json = settings.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<String> strings = new ArrayList<String>(array.length());
            for (int i = 0; i < array.length(); i++) {
                strings.add(array.getString(i));
            }
            return strings;
        } catch (JSONException e) {
            // Text that is no JSON array, such as a value stored as a plain string, gives null.
            return null;
        }
    }

    public void setBool(boolean value, String key) {
        // apply() changes the in-memory values at once and writes to disk later.
        editor().putBoolean(key, value).apply();
    }

    /** Stores a list of strings, any other value as its string; null removes the key. */
    public void setObject(Object value, String key) {
        if (value == null) {
            editor().remove(key).apply();
        } else if (value instanceof List) {
            // A list ["a", "b"] is stored as its JSON array text, keeping the order.
            editor().putString(key, new JSONArray((List<?>) value).toString()).apply();
        } else {
            editor().putString(key, value.toString()).apply();
        }
    }

    public void synchronize() {
        // commit() writes on this thread and waits for the disk, unlike apply().
        editor().commit();
    }

    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = settings.edit();
        }
        return editor;
    }
}
