/*
 * Opens the pads activity on the more tab and drives its entries and switches with TestUi helpers.
 * Entries that open a fragment are checked by the fragment class in
 * main_activity_fragment_container, and back must return to SettingsFragment. Remove ads is
 * checked by the SKU last launched on the test BillingClient. The contact-us test clicks preview
 * and reads the email intent inside the chooser that gets started, once with the default state and
 * once after toggling the check button and typing a message.
 */
package com.calrozo.ui.menuFragments;

import static com.calrozo.ui.menuFragments.TestUi.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.calrozo.activity.PadsActivity;
import com.calrozo.freshApps.FreshAppsFragment;
import com.calrozo.ui.R;
import com.calrozo.ui.menuFragments.storeFragments.StoreFragment;
import com.calrozo.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The more tab's entries and switches, and contact us. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    private PadsActivity mActivity;

    @Before
    public void setUp() {
        // Reset before the activity is built, so no purchases or launched SKU from earlier tests
        // are seen.
        BillingClient.resetForTesting();
        mActivity = Robolectric.buildActivity(PadsActivity.class).setup().get();
        selectTab(mActivity, R.id.bottom_navigation_action_more);
    }

    @Test
    public void opensEachEntry() {
        assertOpens(R.id.settings_premium, StoreFragment.class);
        assertOpens(R.id.settings_contact_us, ContactUsFragment.class);
        assertOpens(R.id.settings_more_apps, FreshAppsFragment.class);
        click(mActivity, R.id.settings_remove_ads);
        // Remove ads starts a purchase flow with the remove-ads item id rather than opening a
        // fragment.
        assertEquals(mActivity.getString(R.string.pref_item_remove_ads), BillingClient.getLastLaunchedSkuForTesting());
    }

    @Test
    public void switchesChangeWhatThePadsScreenAndTheNextStartRead() {
        ((CompoundButton) mActivity.findViewById(R.id.settings_light_show_switch)).setChecked(false);
        ((CompoundButton) mActivity.findViewById(R.id.settings_notifications_switch)).setChecked(false);
        // The switch effects are read after going back to the play tab, through the light show
        // manager and the stored notification preference.
        selectTab(mActivity, R.id.bottom_navigation_action_play);
        assertFalse(mActivity.getLightShowManager().isLightShowEnabled());
        assertFalse(PreferenceUtil.isNotifyEnabled(mActivity));
    }

    @Test
    public void contactUsBuildsTheEmailChooserIntent() {
        click(mActivity, R.id.settings_contact_us);
        // With the default state, the mail goes to the subscribe address. Its body starts with two
        // line breaks, because no text was typed, followed by the device model and the
        // keep-informed "yes" text.
        click(mActivity, R.id.contact_us_preview_button);
        Intent email = emailIntent();
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{mActivity.getString(R.string.pref_contact_email_subscribe)},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("\n\n") && body.contains(Build.MODEL)
                && body.contains(mActivity.getString(R.string.contactUs_button_keepInformedStateYes)));

        // Toggling the check button switches to the plain contact address and the "no" text, and
        // the typed text leads the body.
        click(mActivity, R.id.contact_us_check_button);
        ((EditText) mActivity.findViewById(R.id.contact_us_edit_text)).setText("Hello");
        click(mActivity, R.id.contact_us_preview_button);
        email = emailIntent();
        assertArrayEquals(new String[]{mActivity.getString(R.string.pref_contact_email)},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("Hello\n\n") && body.contains(mActivity.getString(R.string.contactUs_button_keepInformedStateNo)));
    }

    private Intent emailIntent() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next
        // activity started.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email intent itself is carried inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void assertOpens(int entryId, Class<?> fragmentClass) {
        click(mActivity, entryId);
        assertEquals(fragmentClass, currentFragment());
        // Idling after back lets the fragment pop finish before the container is read again.
        mActivity.onBackPressed();
        idle();
        assertEquals(SettingsFragment.class, currentFragment());
    }

    private Class<?> currentFragment() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container).getClass();
    }
}
