/*
 * A single process-wide instance over the default SharedPreferences. Each getter passes its
 * default through, and each put writes with apply, which updates memory at once and saves to disk
 * in the background.
 */
package com.pridabex.player.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's flags and values in the default shared preferences.
 */
public class PreferenceUtil {

    private static PreferenceUtil sInstance;

    private final SharedPreferences mPreferences;

    /**
     * synchronized so that two threads calling first cannot build two instances; it keeps the
     * application context so no activity is held.
     */
    public static synchronized PreferenceUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PreferenceUtil(context.getApplicationContext());
        }
        return sInstance;
    }

    private PreferenceUtil(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }
}
