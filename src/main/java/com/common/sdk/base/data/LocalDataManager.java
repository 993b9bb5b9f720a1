/*
 * Gives static access to the same store as ContentManager without passing a context: each call
 * looks up the singleton with the saved context and forwards to it.
 */
package com.common.sdk.base.data;

import android.content.Context;

/**
 * 静态访问 ContentManager 的同一存储
 */
public class LocalDataManager {
    /**
     * This must be set before the first accessor only if no ContentManager exists yet. Once the
     * singleton exists, getManager returns it without using this context.
     */
    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    public static String getString(String key, String defValue) {
        return ContentManager.getManager(mContext).getString(key, defValue);
    }

    public static void setString(String key, String value) {
        ContentManager.getManager(mContext).put(key, value);
    }

    public static long getLong(String key, long defValue) {
        return ContentManager.getManager(mContext).getLong(key, defValue);
    }

    public static void setLong(String key, long value) {
        ContentManager.getManager(mContext).put(key, value);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return ContentManager.getManager(mContext).getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        ContentManager.getManager(mContext).put(key, value);
    }
}
