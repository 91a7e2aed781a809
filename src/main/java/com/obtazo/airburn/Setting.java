/*
 * Static getters and setters for a handful of app settings. Each reopens the same private
 * preferences file through ABApplication's instance, so every call needs that instance. Getters
 * return a default when the key was never written: -1 for server_id, null for passcode, 1 for
 * discformat_id and sort_index, and true for sort_asc. Each setter writes a single key.
 */
package com.obtazo.airburn;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in one private preferences file. apply() writes asynchronously, but a
 * read right after sees the new value.
 */
public class Setting {
    /**
     * Name of the preferences file. Changing it leaves stored values behind in the old file, and
     * every getter returns its default.
     */
    private static final String PREFS_NAME = "setting.perf";

    public static int getServerId() {

        SharedPreferences prefs = ABApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt("server_id", -1);
    }

    public static void setServerId(int server_id) {
        SharedPreferences prefs = ABApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("server_id", server_id);
        editor.apply();
    }

    public static String getPasscode() {

        SharedPreferences prefs = ABApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // null means no passcode has been entered yet.
        return prefs.getString("passcode", null);
    }

    public static void setPasscode(String passcode) {
        SharedPreferences prefs = ABApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null passcode is accepted: for SharedPreferences, putString with null removes the key,
        // so the getter returns null again.
        editor.putString("passcode", passcode);
        editor.apply();
    }

    public static int getDiscFormatId() {

        SharedPreferences prefs = ABApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returned as a raw int, while the setter takes a DiscFormatType: calling
        // setDiscFormatId(t) and then getDiscFormatId() gives t.value().
        return prefs.getInt("discformat_id", 1);
    }

    public static void setDiscFormatId(DiscFormatType type) {
        SharedPreferences prefs = ABApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("discformat_id", type.value());
        editor.apply();
    }

    public static int getSortType() {
        SharedPreferences prefs = ABApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt("sort_index", 1);
    }

    public static void setSortType(int sort)
    {
        SharedPreferences prefs = ABApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The index is stored exactly as given, with no range check.
        editor.putInt("sort_index", sort);
        editor.apply();
    }

    public static boolean getSortAsc() {
        SharedPreferences prefs = ABApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("sort_asc", true);
    }

    public static void setSortAsc(boolean sortAsc)
    {
        SharedPreferences prefs = ABApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("sort_asc", sortAsc);
        editor.apply();
    }
}
