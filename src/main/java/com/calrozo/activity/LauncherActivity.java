/*
 * Adds a first-launch onboarding to the pads screen. onCreate checks a flag in the default
 * preferences; when it is unset, it builds a three-scene OnboardingView, lays it over the whole
 * screen and starts it. When the user ends it, the flag is saved so later launches skip it. On the
 * next main-loop pass the view is taken out, the Home page view is tracked and the welcome
 * animation runs.
 */
package com.calrozo.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.onboardinglibrary.OnboardingView;
import com.calrozo.ui.R;

/**
 * The pads screen as the app opens it: on the first launch the onboarding lies over it until the
 * user has gone through or skipped it.
 */
public class LauncherActivity extends PadsActivity {

    private OnboardingView mOnboardingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing flag reads as false, so a fresh install, or one with cleared data, gets the
        // onboarding.
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_is_onboarding_shown), false)) {
            showOnboarding();
        }
    }

    private void showOnboarding() {
        mOnboardingView = new OnboardingView(this);
        mOnboardingView.createImageScene(this,
                getString(R.string.onboarding_scene_welcome_title),
                getString(R.string.onboarding_scene_welcome_description),
                R.drawable.onboarding_scene_welcome,
                ImageView.ScaleType.FIT_CENTER);
        mOnboardingView.createImageScene(this,
                getString(R.string.onboarding_scene_pads_title),
                getString(R.string.onboarding_scene_pads_description),
                R.drawable.onboarding_scene_pads,
                ImageView.ScaleType.FIT_CENTER);
        mOnboardingView.createImageScene(this,
                getString(R.string.onboarding_scene_presets_title),
                getString(R.string.onboarding_scene_presets_description),
                R.drawable.onboarding_scene_presets,
                ImageView.ScaleType.FIT_CENTER);
        mOnboardingView.setOnOnboardingCompletedListener(this::onOnboardingCompleted);
        // addContentView places the overlay on top of the screen's existing content, filling the
        // window in both directions.
        addContentView(mOnboardingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mOnboardingView.startOnboarding(true);
    }

    private void onOnboardingCompleted() {
        // The field is cleared before the removal is posted, so the posted lambda keeps its own
        // reference to the view.
        final OnboardingView onboardingView = mOnboardingView;
        mOnboardingView = null;
        // apply() writes the flag to disk asynchronously but updates the in-memory value at once,
        // so a check made right after already reads true.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean(getString(R.string.pref_is_onboarding_shown), true)
                .apply();
        // The end is reported while the view draws, so it is removed on the next loop pass.
        onboardingView.post(() -> {
            ((ViewGroup) onboardingView.getParent()).removeView(onboardingView);
            // Home is tracked only once the overlay is gone, so the page view matches what the
            // user now sees.
            GoogleAnalyticsUtil.trackOpenPage(this, "Home");
            showWelcomeAnimationAfterOnboarding();
        });
    }
}
