package com.galvozo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Reads the settings that PrefsFirebase keeps in the "prefs_firebase" store.
 */
public class PreferenceUtils {
    public static final String NIGHT_MODE = "general_theme";

    private final SharedPreferences prefs;

    private PreferenceUtils(Context context) {
        prefs = context.getSharedPreferences(Constants.PREFS_FIREBASE, Context.MODE_PRIVATE);
    }

    public static PreferenceUtils getInstance(Context context) {
        return new PreferenceUtils(context);
    }

    /**
     * The stored AppCompatDelegate mode: "1" light, "2" dark, "0" by daytime. Anything else
     * follows the system.
     */
    public int getNightMode() {
        try {
            return Integer.parseInt(prefs.getString(NIGHT_MODE, ""));
        } catch (NumberFormatException e) {
            return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
    }
}
