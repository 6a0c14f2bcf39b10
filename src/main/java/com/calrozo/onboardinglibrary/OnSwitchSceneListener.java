package com.calrozo.onboardinglibrary;

/**
 * Told the index of the scene switched to, or OnboardingViewFlipper.ONBOARDING_COMPLETED (-1)
 * when moving past the last scene.
 */
public interface OnSwitchSceneListener {
    /**
     * Check for -1 before using the index to pick a scene.
     */
    void onSwitchScene(int sceneIndex);
}
