/*
 * Keeps two flags for the pads screen. Whether the light show is on is refreshed from preferences
 * by updateSettings. Whether the welcome show has played is carried across activity recreation
 * through the instance-state Bundle.
 */
package com.calrozo.ui.lightShow;

import android.content.Context;
import android.os.Bundle;

import com.calrozo.util.PreferenceUtil;

/**
 * Holds the light show setting for the pads screen and whether the welcome show has played.
 */
public class LightShowManager {

    private static final String STATE_WELCOME_SHOWN = "LightShowManager_welcomeShown";

    /**
     * True until updateSettings first reads the preference.
     */
    private boolean mIsLightShowEnabled = true;
    private boolean mIsLightShowWelcomeShown = false;

    public void updateSettings(Context context) {
        mIsLightShowEnabled = PreferenceUtil.isLightShowEnabled(context);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_WELCOME_SHOWN, mIsLightShowWelcomeShown);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // When the key is absent, the current value is kept as the default.
        mIsLightShowWelcomeShown = savedInstanceState.getBoolean(STATE_WELCOME_SHOWN, mIsLightShowWelcomeShown);
    }

    public boolean isLightShowEnabled() {
        return mIsLightShowEnabled;
    }

    public boolean isLightShowWelcomeShown() {
        return mIsLightShowWelcomeShown;
    }

    public void setLightShowWelcomeShown(boolean shown) {
        mIsLightShowWelcomeShown = shown;
    }
}
