/*
 * Keeps the SDK's persisted state in one private SharedPreferences file, shared by the whole
 * process. getManager creates the single instance lazily with double-checked locking. Every typed
 * getter and put then works on that same file, so LocalDataManager, DeviceUtils and other callers
 * see whatever any of them wrote under a key.
 */
package com.common.sdk.base.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 持久化键值存储 (SharedPreferences)
 */
public class ContentManager {
    private static final String PREF_NAME = "common_sdk_base";
    /**
     * This field is volatile so that a thread seeing it non-null also sees the opened preferences.
     * The first caller's context decides the store; contexts passed later are ignored.
     */
    private static volatile ContentManager manager;
    private SharedPreferences preferences;

    public static ContentManager getManager(Context context) {
        if (manager == null) {
            synchronized (ContentManager.class) {
                if (manager == null) {
                    // Only the application context is kept, so an activity passed in is not held
                    // for the life of the process.
                    manager = new ContentManager(context.getApplicationContext());
                }
            }
        }
        return manager;
    }

    private ContentManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void put(String key, String value) {
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // get right after any put here already returns the new value.
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
