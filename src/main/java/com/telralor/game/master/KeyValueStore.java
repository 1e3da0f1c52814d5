/*
 * String map that also remembers key insertion order in a parallel list, so values can be read by
 * position or after sorting the keys. Values come from put or from the scalar fields of a JSON
 * object.
 */
package com.telralor.game.master;

import com.telralor.game.util.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class KeyValueStore {
    protected HashMap<String, String> map = new HashMap<>();
    protected ArrayList<String> keys = new ArrayList<>();

    /**
     * A repeated key is appended to keys again while the map keeps one entry with the newest
     * value, so keys can be longer than size().
     */
    public void put(String key, String value) {
        keys.add(key);
        map.put(key, value);
    }

    public String getOrDefault(String key, String defaultVal) {
        String val = map.get(key);
        if(val != null) {
            return val;
        }
        return defaultVal;
    }

    public String getValueAt(int index, String defaultVal) {
        // An index outside keys throws IndexOutOfBoundsException; the null check only covers a
        // null key stored by put.
        String key = keys.get(index);
        if(key != null) {
            return getOrDefault(key, defaultVal);
        }
        return defaultVal;
    }

    public String keyAt(int index) {
        return keys.get(index);
    }

    /**
     * Unlike put, this never adds a new key, so the order list is left alone.
     */
    public void replaceIfPresent(String key, String newValue) {
        String val = map.get(key);
        if(val != null) {
            map.put(key, newValue);
        }
    }

    public int size() {
        return map.size();
    }

    public void putAllFromJson(JSONObject json) {
        Iterator<String> keysIt = json.keys();
        while (keysIt.hasNext()) {
            String fieldName = keysIt.next();
            Object fieldVal = json.opt(fieldName);
            // Strings, Integers, Floats and Doubles are copied as text; booleans, nested objects,
            // arrays and other number types such as Long are skipped.
            if(fieldVal instanceof String ||
                    fieldVal instanceof Integer ||
                    fieldVal instanceof Float ||
                    fieldVal instanceof Double)
            {
                String value = JsonUtil.valueToString(fieldVal);
                this.put(fieldName, value);
            }
        }
    }

    /**
     * Sorts in natural String order, e.g. ["b", "A", "a"] becomes ["A", "a", "b"], and leaves the
     * map untouched.
     */
    public void sortKeys() {
        int count = keys.size();
        if(count == 0) {
            return;
        }

        String[] array = new String[count];
        keys.toArray(array);
        keys.clear();
        Arrays.sort(array);
        for(int i=0; i<count; ++i) {
            keys.add(array[i]);
        }
    }
}
