/*
 * Keeps favourite preset ids in a static in-memory set, which initFavouritePresetsList loads from
 * preferences. Lookups read only that set, and each add or remove writes the whole set back. Until
 * init runs the set is empty, so every preset reads as not favourite.
 */
package com.calrozo.managers;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The ids (decimal strings) of the user's favourite presets, kept in the default
 * SharedPreferences and saved on each change.
 */
public class FavouritePresetsManager {
    private static final String KEY_FAVOURITE_PRESETS = "FavouritePresetsManager_favouritePresets";

    private static Set<String> sFavouritePresets = new HashSet<>();

    public static void initFavouritePresetsList(Context context) {
        // A copy is taken because the set returned by getStringSet must not be modified.
        sFavouritePresets = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(KEY_FAVOURITE_PRESETS, new HashSet<String>()));
    }

    public static boolean isPresetFavourite(String presetId) {
        return sFavouritePresets.contains(presetId);
    }

    public static void addPresetToFavourites(Context context, String presetId) {
        // Adding an id already present, or removing an absent one, still writes the set.
        sFavouritePresets.add(presetId);
        save(context);
    }

    public static void removePresetFromFavourites(Context context, String presetId) {
        sFavouritePresets.remove(presetId);
        save(context);
    }

    private static void save(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet(KEY_FAVOURITE_PRESETS, new HashSet<>(sFavouritePresets)).apply();
    }
}
