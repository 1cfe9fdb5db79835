/*
 * Static helpers: a connectivity check and rounding to one or two decimals.
 */
package com.galvozo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Rounds to one decimal place: 9.81234 gives 9.8.
     */
    public static double round1(double value) {
        // Math.round rounds halves up: 2.25 gives 22.5, which rounds to 23, then 2.3.
        return Math.round(value * 10) / 10d;
    }

    /**
     * Rounds to two decimal places: 59.9976 gives 60.0.
     */
    public static double round2(double value) {
        return Math.round(value * 100) / 100d;
    }
}
