/*
 * Checks each PreferenceUtil value's default on a fresh application, then sets every value and
 * reads it back. The preset ids start at 1 and -1, the last rate-us time at 0, the space-left
 * warning off, and notifications and the light show on.
 */
package com.calrozo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilTest {

    @Test
    public void defaultsThenRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(1, PreferenceUtil.getCurrentPresetId(context));
        assertEquals(-1, PreferenceUtil.getAccessForAdsPresetId(context));
        assertEquals(0, PreferenceUtil.getLastRateUs(context));
        assertFalse(PreferenceUtil.isNotShowSpaceLeftWarning(context));
        assertTrue(PreferenceUtil.isNotifyEnabled(context));
        assertTrue(PreferenceUtil.isLightShowEnabled(context));

        PreferenceUtil.setCurrentPresetId(context, 7);
        PreferenceUtil.setAccessForAdsPresetId(context, 9);
        // Long.MAX_VALUE checks that the rate-us time is kept as a full long, not cut to an int.
        PreferenceUtil.setLastRateUs(context, Long.MAX_VALUE);
        // Takes no value: it can only switch the warning off, so it is then checked as true.
        PreferenceUtil.setNotShowSpaceLeftWarning(context);
        PreferenceUtil.setNotifyEnabled(context, false);
        PreferenceUtil.setLightShowEnabled(context, false);

        assertEquals(7, PreferenceUtil.getCurrentPresetId(context));
        assertEquals(9, PreferenceUtil.getAccessForAdsPresetId(context));
        assertEquals(Long.MAX_VALUE, PreferenceUtil.getLastRateUs(context));
        assertTrue(PreferenceUtil.isNotShowSpaceLeftWarning(context));
        assertFalse(PreferenceUtil.isNotifyEnabled(context));
        assertFalse(PreferenceUtil.isLightShowEnabled(context));
    }
}
