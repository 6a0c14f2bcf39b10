/*
 * A no-argument callback for signalling that onboarding has been completed.
 */
package com.calrozo.onboardinglibrary;

public interface OnOnboardingCompletedListener {
    void onOnboardingCompleted();
}
