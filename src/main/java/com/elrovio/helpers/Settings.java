/*
 * Holds string settings in one lazily created shared instance, keyed by name.
 */
package com.elrovio.helpers;

import java.util.HashMap;

public class Settings {
    private static Settings ourInstance;
    HashMap<String, String> settings = new HashMap<>();

    public static Settings getInstance() {
        if (ourInstance == null) {
            ourInstance = new Settings();
        }
        return ourInstance;
    }

    private Settings() {
    }

    /**
     * A duplicate key replaces the old value; false comes back only if put throws.
     */
    public boolean putValue(String key, String value) {
        boolean valueStatus = true;
        try {
            settings.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
            valueStatus = false;
        }
        return valueStatus;
    }

    /**
     * Gives null for a key never put.
     */
    public String getValue(String key) {
        return settings.get(key);
    }
}
