/*
 * Reads and writes the app's settings and one-shot markers as typed values in the default
 * SharedPreferences, each under its own key. Every getter supplies the value used before anything
 * is stored, and every setter uses apply(), which updates the in-memory values at once and writes
 * to disk in the background, so a read straight after a set already sees the new value.
 */
package com.calrozo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's own settings and markers, all kept in the default SharedPreferences.
 */
public class PreferenceUtil {
    /**
     * Each key begins with the class name; changing a key string leaves any value stored under the
     * old key unread.
     */
    private static final String KEY_CURRENT_PRESET_ID = "PreferenceUtil_currentPresetId";
    private static final String KEY_ACCESS_FOR_ADS_PRESET_ID = "PreferenceUtil_accessForAdsPresetId";
    private static final String KEY_LAST_RATE_US = "PreferenceUtil_lastRateUs";
    private static final String KEY_NOT_SHOW_SPACE_LEFT_WARNING = "PreferenceUtil_notShowSpaceLeftWarning";
    private static final String KEY_NOTIFY_ENABLED = "PreferenceUtil_notifyEnabled";
    private static final String KEY_LIGHT_SHOW_ENABLED = "PreferenceUtil_lightShowEnabled";
    private static final String KEY_ONBOARDING_STORE_DISPLAYED = "PreferenceUtil_onboardingStoreDisplayed";
    /**
     * These prefixes get an id appended, one boolean per preset or video, e.g. preset 7 is stored
     * under "PreferenceUtil_presetUsed_7".
     */
    private static final String KEY_PRESET_USED_PREFIX = "PreferenceUtil_presetUsed_";
    private static final String KEY_VIDEO_USED_PREFIX = "PreferenceUtil_videoUsed_";

    /** The preset bundled with the app. */
    private static final int DEFAULT_PRESET_ID = 1;

    /**
     * Looked up on every call, so this class holds no Context.
     */
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Falls back to DEFAULT_PRESET_ID, preset 1, until a preset has been chosen.
     */
    public static int getCurrentPresetId(Context context) {
        return getPrefs(context).getInt(KEY_CURRENT_PRESET_ID, DEFAULT_PRESET_ID);
    }

    public static void setCurrentPresetId(Context context, int presetId) {
        getPrefs(context).edit().putInt(KEY_CURRENT_PRESET_ID, presetId).apply();
    }

    /**
     * The preset unlocked by watching a sponsored ad; -1 when none.
     */
    public static int getAccessForAdsPresetId(Context context) {
        return getPrefs(context).getInt(KEY_ACCESS_FOR_ADS_PRESET_ID, -1);
    }

    public static void setAccessForAdsPresetId(Context context, int presetId) {
        getPrefs(context).edit().putInt(KEY_ACCESS_FOR_ADS_PRESET_ID, presetId).apply();
    }

    /**
     * Timestamp (ms) the rate-us reminder counts from; 0 until first set.
     */
    public static long getLastRateUs(Context context) {
        return getPrefs(context).getLong(KEY_LAST_RATE_US, 0);
    }

    public static void setLastRateUs(Context context, long timestamp) {
        getPrefs(context).edit().putLong(KEY_LAST_RATE_US, timestamp).apply();
    }

    public static boolean isNotShowSpaceLeftWarning(Context context) {
        return getPrefs(context).getBoolean(KEY_NOT_SHOW_SPACE_LEFT_WARNING, false);
    }

    /**
     * One-way: no method here sets the flag back to false, so once set the warning stays off.
     */
    public static void setNotShowSpaceLeftWarning(Context context) {
        getPrefs(context).edit().putBoolean(KEY_NOT_SHOW_SPACE_LEFT_WARNING, true).apply();
    }

    /**
     * Notifications and the light show both count as on while never set.
     */
    public static boolean isNotifyEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_NOTIFY_ENABLED, true);
    }

    public static void setNotifyEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_NOTIFY_ENABLED, enabled).apply();
    }

    public static boolean isLightShowEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_LIGHT_SHOW_ENABLED, true);
    }

    public static void setLightShowEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_LIGHT_SHOW_ENABLED, enabled).apply();
    }

    /**
     * Only written here; nothing in this class reads the marker back.
     */
    public static void setOnboardingStoreDisplayed(Context context) {
        getPrefs(context).edit().putBoolean(KEY_ONBOARDING_STORE_DISPLAYED, true).apply();
    }

    public static void setPresetUsed(Context context, int presetId) {
        getPrefs(context).edit().putBoolean(KEY_PRESET_USED_PREFIX + presetId, true).apply();
    }

    /**
     * Like setPresetUsed, this only ever stores true, and no getter for either key family is
     * defined here.
     */
    public static void setVideoUsed(Context context, String videoId) {
        getPrefs(context).edit().putBoolean(KEY_VIDEO_USED_PREFIX + videoId, true).apply();
    }
}
