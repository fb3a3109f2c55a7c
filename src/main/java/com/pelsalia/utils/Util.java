/*
 * Static helpers: a short toast, boolean flags in the default shared preferences, and the web
 * light prefix, which tests reassign to a loopback server.
 */
package com.pelsalia.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Util {

    /**
     * The web light service prefix; Browser appends the channel URL to it as it is.
     */
    public static String weblightUrl = "http://googleweblight.com/?lite_url=";

    public static void messageShow(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A key that was never saved reads as false.
     */
    public static boolean retrieveFromSharedPrefrence(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void saveToSharedPrefrence(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
