package com.raltaFen.zuB721Ay.helper;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's default SharedPreferences.
 */
public final class SharedPreferencesHelper {
    private final Context context;

    public SharedPreferencesHelper(Context context) {
        this.context = context;
    }

    /**
     * The stored string, or null when none is stored.
     */
    public String getSharedPreferences(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
