package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class PPDictionaryUtils {

    private static final String PREFIX_BOOLEAN = "::boolean:";
    private static final char TERMINATOR = '\uFFFA';
    private static final char SEPARATOR = '\u0001';

    /**
     * Move all of the data from the <code>from</code> dictionary into
     * the <code>into</code> dictonary. Duplicate values will be
     * overwritten. The duplicate values will *always* pick the data
     * from the <code>from</code> dictionary.
     *
     * @param into The new and improved dictionary.
     * @param from The old and busted dictionary.
     *
     * @return This is the same as the dictionary passed in as the <code>into</code> parameter
     */
    public static Dictionary mergeDictionaries(Dictionary into, Dictionary from) {
        for (String key : from.allKeys()) {
            into.setObject(from.objectForKey(key), key);
        }
        return into;
    }

    public static HashMap<String,String> convertToStringMap(Dictionary dictionary) {
        HashMap<String,String> map = new HashMap<String,String>();
        for (String key : dictionary.allKeys()) {
            map.put(key, Objects.toString(dictionary.objectForKey(key), null));
        }
        return map;
    }


    public static String packDictionary(Dictionary dictionary) {
        if (dictionary == null)
            return null;
        StringBuilder result = new StringBuilder();
        for (String k : dictionary.allKeys()) {
            result.append(k);
            result.append(SEPARATOR);

            Object o = dictionary.objectForKey(k);
            if (o instanceof Boolean) {
                result.append(PREFIX_BOOLEAN + (((Boolean)o).booleanValue() ? "true" : "false"));
            }
            else {
                result.append((String) o);
            }

            result.append(TERMINATOR);
        }
        return result.toString();
    }

    public static Dictionary unpackDictionary(String joinedStr) {
        if (joinedStr == null)
            return null;
        Dictionary dictionary = null;
        for (String o : StringUtils.componentsSeparatedByString(joinedStr, Character.toString(TERMINATOR))) {
            if (dictionary == null) {
                dictionary = new Dictionary();
            }

            ArrayList<String> items = StringUtils.componentsSeparatedByString(o, Character.toString(SEPARATOR));
            String dKey = items.get(0);
            String dValue = (items.size() > 1 ? items.get(1) : null);
            if ((dValue != null) && dValue.equals(PREFIX_BOOLEAN + "true")) {
                dictionary.setBool(true, dKey);
            }
            else if ((dValue != null) && dValue.equals(PREFIX_BOOLEAN + "false")) {
                dictionary.setBool(false, dKey);
            }
            else {
                dictionary.setObject(dValue, dKey);
            }
        }

        return dictionary;
    }

    public static ArrayList<String> packDictionaries(ArrayList<Dictionary> dictionaries) {
        if (dictionaries == null)
            return null;

        ArrayList<String> array = new ArrayList<String>(dictionaries.size());
        for (Dictionary dictionary : dictionaries) {
            array.add(packDictionary(dictionary));
        }
        return array;
    }

    public static ArrayList<Dictionary> unpackDictionaries(ArrayList<String> array) {
        if (array == null)
            return null;

        ArrayList<Dictionary> dictionaries = new ArrayList<Dictionary>(array.size());
        for (String string : array) {
            dictionaries.add(unpackDictionary(string));
        }
        return dictionaries;
    }
}
