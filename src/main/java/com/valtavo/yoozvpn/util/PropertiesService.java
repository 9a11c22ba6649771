/*
 * Static getters and setters over the default SharedPreferences, reached through App.getInstance,
 * so none of them may run before App.onCreate. Setters use apply, which updates the in-memory
 * values at once and writes to disk later.
 */
package com.valtavo.yoozvpn.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtavo.yoozvpn.App;

/**
 * Settings and running totals, kept in the app's default shared preferences.
 */
public class PropertiesService {

    private static final String DOWNLOADED = "downloaded";
    private static final String UPLOADED = "uploaded";
    private static final String TO_VIP = "to_vip";
    private static final String SHOW_RATING = "show_rating";
    private static final String AUTOMATIC_SWITCHING_SECONDS = "automatic_switching_seconds";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    /**
     * False until the key is written; nothing here sets it.
     */
    public static boolean getToVip() {
        return prefs().getBoolean(TO_VIP, false);
    }

    /**
     * Total bytes received over every connection so far.
     */
    public static long getDownloaded() {
        // Starts at 0; TotalTraffic adds each report's increase to it.
        return prefs().getLong(DOWNLOADED, 0);
    }

    public static void setDownloaded(long count) {
        prefs().edit().putLong(DOWNLOADED, count).apply();
    }

    /**
     * Total bytes sent over every connection so far.
     */
    public static long getUploaded() {
        return prefs().getLong(UPLOADED, 0);
    }

    public static void setUploaded(long count) {
        prefs().edit().putLong(UPLOADED, count).apply();
    }

    /**
     * How long a connection may take to come up before it is given up.
     */
    public static int getAutomaticSwitchingSeconds() {
        // Defaults to 30 seconds until something writes the key.
        return prefs().getInt(AUTOMATIC_SWITCHING_SECONDS, 30);
    }

    public static boolean getShowRating() {
        // True until setShowRating(false) is called.
        return prefs().getBoolean(SHOW_RATING, true);
    }

    public static void setShowRating(boolean show) {
        prefs().edit().putBoolean(SHOW_RATING, show).apply();
    }
}
