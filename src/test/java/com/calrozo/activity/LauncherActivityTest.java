/*
 * Robolectric test of the launcher's first-launch onboarding. It steps through the onboarding's
 * three scenes and drives the cover slides to their end. It then checks that the end stores the
 * shown flag, removes the onboarding view, logs the Home screen to analytics and starts the
 * welcome light show, and that a second launch skips the onboarding.
 */
package com.calrozo.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

import com.calrozo.onboardinglibrary.OnboardingView;
import com.calrozo.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void onboardingShowsOnFirstLaunchOnlyAndItsEndStartsTheWelcomeLightShow() {
        // A fresh launch must show the onboarding and must not yet have logged the Home screen.
        LauncherActivity activity = launch();
        OnboardingView onboarding = findOnboarding(activity);
        assertNotNull(onboarding);
        assertFalse(homeTracked());
        // Whatever the welcome light show did under the onboarding, the onboarding's end starts it.
        activity.getLightShowManager().setLightShowWelcomeShown(false);

        // Next on each of the three scenes, the last one ending the onboarding.
        for (int i = 0; i < 3; i++) {
            onboarding.findViewById(com.calrozo.onboardinglibrary.R.id.button_next).performClick();
        }
        // Robolectric draws no frames, so the cover's slides in and out are run through their first
        // and last frames here; the end tells the onboarding's listener once.
        ViewFlipper cover = onboarding.findViewById(com.calrozo.onboardinglibrary.R.id.onboarding_cover_view_flipper);
        for (Animation slide : new Animation[]{cover.getInAnimation(), cover.getOutAnimation()}) {
            slide.getTransformation(SystemClock.uptimeMillis(), new Transformation());
            slide.getTransformation(SystemClock.uptimeMillis() + slide.getDuration(), new Transformation());
        }
        // Runs what the slides' end posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.pref_is_onboarding_shown), false));
        assertNull(findOnboarding(activity));
        assertTrue(homeTracked());
        assertTrue(activity.getLightShowManager().isLightShowWelcomeShown());

        // A second launch sees the stored flag and shows no onboarding.
        assertNull(findOnboarding(launch()));
    }

    private static LauncherActivity launch() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Advances the looper clock two seconds so delayed startup tasks run before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /**
     * Looks only at direct children of the content view, where the onboarding view is expected.
     */
    private static OnboardingView findOnboarding(LauncherActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof OnboardingView) {
                return (OnboardingView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Analytics calls are seen through the Robolectric log: any entry under the GoogleAnalytics
     * tag mentioning the Home screen counts.
     */
    private static boolean homeTracked() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            if (item.msg.contains("(screen Home)")) return true;
        }
        return false;
    }
}
