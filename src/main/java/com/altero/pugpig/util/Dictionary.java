package com.altero.pugpig.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A mutable map from string keys to values, with typed accessors, that can be written to a file
 * and read back with the same value types (dates, data, numbers, booleans, URLs, lists and nested
 * dictionaries). As a Map it shows its entries, so that a JSONObject is made of it, nested too.
 */
public class Dictionary extends AbstractMap<String, Object> implements Serializable {
    /**
     * Kept fixed: changing it makes files written earlier unreadable, and withContentsOfFile then
     * returns null.
     */
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> map = new HashMap<String, Object>();

    public static Dictionary withObject(Object value, String key) {
        Dictionary d = new Dictionary();
        d.setObject(value, key);
        return d;
    }

    /** Takes its entries as value, key, value, key... */
    public static Dictionary withObjectsAndKeys(Object... valuesAndKeys) {
        Dictionary d = new Dictionary();
        // A trailing value without a key is ignored. A key that is not a String throws
        // ClassCastException.
        for (int i = 0; i + 1 < valuesAndKeys.length; i += 2) {
            d.setObject(valuesAndKeys[i], (String) valuesAndKeys[i + 1]);
        }
        return d;
    }

    /** Reads what writeToFile wrote; null when the file is missing or unreadable. */
    public static Dictionary withContentsOfFile(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            // Any failure gives null, including a file that holds some other serialized type.
            return (Dictionary) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean writeToFile(String path) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            // Every value, nested ones included, must be Serializable. Otherwise writing fails and
            // false is returned.
            out.writeObject(this);
            return true;
        } catch (Exception e) {
            Helper.Log("Dictionary could not be written to %s: %s", path, e);
            return false;
        }
    }

    /**
     * The live backing map, not a copy. Changes made through it change this dictionary.
     */
    public Map<String, Object> map() {
        return map;
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        // AbstractMap builds get, size and equals from this set. Map.put is not overridden and
        // throws UnsupportedOperationException, so setObject is the way to store.
        return map.entrySet();
    }

    public Object objectForKey(String key) {
        return map.get(key);
    }

    public Object objectForCaseInsensitiveStringKey(String key) {
        // A linear scan that skips a null key. When keys differ only in case, whichever the
        // HashMap yields first wins.
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    public void setObject(Object value, String key) {
        map.put(key, value);
    }

    public void removeObjectForKey(String key) {
        map.remove(key);
    }

    public void removeAllObjects() {
        map.clear();
    }

    public ArrayList<String> allKeys() {
        return new ArrayList<String>(map.keySet());
    }

    public int count() {
        return map.size();
    }

    public void addEntriesFromDictionary(Dictionary other) {
        if (other != null) {
            map.putAll(other.map);
        }
    }

    public boolean boolForKey(String key) {
        Object v = map.get(key);
        // Numbers count as true when their intValue is nonzero, so 0.5 is false. Missing keys and
        // other types are false.
        return v instanceof Boolean ? (Boolean) v : v instanceof Number && ((Number) v).intValue() != 0;
    }

    public void setBool(boolean value, String key) {
        map.put(key, value);
    }

    public float floatForKey(String key) {
        Object v = map.get(key);
        return v instanceof Number ? ((Number) v).floatValue() : 0;
    }

    public void setFloat(float value, String key) {
        map.put(key, value);
    }

    public int integerForKey(String key) {
        Object v = map.get(key);
        // intValue truncates, so a stored 2.9 reads as 2. Missing keys and non-numbers give 0.
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public void setInteger(int value, String key) {
        map.put(key, value);
    }

    /** The URL stored under the key, whether it was stored as a URL or as its string. */
    public URL URLStringForKey(String key) {
        Object v = map.get(key);
        // A missing key gives null. A string that does not form a valid URL also gives null.
        if (v instanceof URL || v == null) {
            return (URL) v;
        }
        try {
            return new URL(v.toString());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** Stores the URL itself, so that objectForKey and URLStringForKey both read it back. */
    public void setURLString(URL url, String key) {
        map.put(key, url);
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
