/*
 * Sends analytics hits through one lazily created Tracker that getTracker builds from
 * GOOGLE_ANALYTICS_ID on first use and then reuses. trackOpenPage sends screen views. Each named
 * track method sends an event with a fixed category and action, plus a label that is usually the
 * preset or screen name.
 */
package com.calrozo.googleanalyticslibrary;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends page views and events to the analytics tracker of GOOGLE_ANALYTICS_ID.
 */
public class GoogleAnalyticsUtil {
    /**
     * Must be set before the first hit: the tracker is created from the value present at that
     * moment and is not rebuilt if the value changes later.
     */
    public static String GOOGLE_ANALYTICS_ID;

    private static final String CATEGORY_PRESET_LIST = "Preset list";
    private static final String CATEGORY_PADS = "Pads";
    private static final String CATEGORY_ONBOARDING = "Onboarding";

    private static Tracker sTracker;

    /**
     * Synchronized so that concurrent first calls create only one tracker. The application context
     * is used so the static field holds no activity.
     */
    private static synchronized Tracker getTracker(Context context) {
        if (sTracker == null) {
            sTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(GOOGLE_ANALYTICS_ID);
        }
        return sTracker;
    }

    public static void trackOpenPage(Context context, String pageName) {
        Tracker tracker = getTracker(context);
        // The screen name is stored on the shared tracker, so it also stays set for later hits
        // from any caller.
        tracker.setScreenName(pageName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The category groups events (preset list, pads, onboarding), the action names what happened,
     * and the label carries the preset or screen it concerns.
     */
    private static void trackEvent(Context context, String category, String action, String label) {
        getTracker(context).send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public static void trackOpenPresetPageMoreButtonClickedForPreset(Context context, String presetName) {
        trackEvent(context, CATEGORY_PRESET_LIST, "More: open preset page", presetName);
    }

    public static void trackAddToFavouriteMoreButtonClickedForPreset(Context context, String presetName) {
        trackEvent(context, CATEGORY_PRESET_LIST, "More: add to favourites", presetName);
    }

    public static void trackRemoveFromFavouriteMoreButtonClickedForPreset(Context context, String presetName) {
        trackEvent(context, CATEGORY_PRESET_LIST, "More: remove from favourites", presetName);
    }

    public static void trackDeletePresetMoreButtonClickedForPreset(Context context, String presetName) {
        trackEvent(context, CATEGORY_PRESET_LIST, "More: delete preset", presetName);
    }

    public static void trackDeletePresetFiles(Context context, String presetName) {
        trackEvent(context, CATEGORY_PRESET_LIST, "Preset files deleted", presetName);
    }

    public static void trackDeletePresetFilesFailed(Context context, String presetName) {
        trackEvent(context, CATEGORY_PRESET_LIST, "Preset files delete failed", presetName);
    }

    public static void trackOpenPreset(Context context, String presetName) {
        trackEvent(context, CATEGORY_PADS, "Open preset", presetName);
    }

    /**
     * The boolean becomes the label "on" or "off"; for example, true sends action "Sound changed"
     * with label "on".
     */
    public static void trackOnboardingSoundChanged(Context context, boolean soundOn) {
        trackEvent(context, CATEGORY_ONBOARDING, "Sound changed", soundOn ? "on" : "off");
    }

    public static void trackOnboardingShowNextScreen(Context context, String screenName) {
        trackEvent(context, CATEGORY_ONBOARDING, "Show next screen", screenName);
    }

    public static void trackOnboardingSkipScreen(Context context, String screenName) {
        trackEvent(context, CATEGORY_ONBOARDING, "Skip screen", screenName);
    }
}
