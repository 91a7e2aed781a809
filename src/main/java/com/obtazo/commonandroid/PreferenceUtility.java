package com.obtazo.commonandroid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept between launches. init must run first (the Application does it in onCreate).
 */
public class PreferenceUtility {
    private static final String PREFERENCES_NAME = "common_preferences";
    private static final String KEY_CACHED_DATA = "CachedData";

    private static SharedPreferences mPreferences;

    public static void init(Context context) {
        mPreferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The feedback form's "name|email|subject" (see Freshdesk.CachedData), or null when none was
     * saved.
     */
    public static String getCachedData() {
        return mPreferences.getString(KEY_CACHED_DATA, null);
    }

    public static void setCachedData(String cachedData) {
        mPreferences.edit().putString(KEY_CACHED_DATA, cachedData).apply();
    }
}
