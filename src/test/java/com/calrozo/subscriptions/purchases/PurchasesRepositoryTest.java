/*
 * Launches the pads activity so the application's purchases repository exists, then adds a
 * remove-ads purchase to the test BillingClient and restores purchases. Idling the main looper
 * after each step runs the work posted to it. The repository must then report no-ads owned, and
 * the default shared preferences must hold true under the item's name.
 */
package com.calrozo.subscriptions.purchases;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.calrozo.GenreApplication;
import com.calrozo.activity.PadsActivity;
import com.calrozo.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchasesRepositoryTest {

    @After
    public void tearDown() {
        // BillingClient keeps test purchases statically, so they are cleared to stop them reaching
        // later tests.
        BillingClient.resetForTesting();
    }

    /** An owned remove-ads item, once restored, is owned and the pads screen records ads as removed. */
    @Test
    public void ownedRemoveAdsItemRemovesAds() {
        PadsActivity activity = Robolectric.buildActivity(PadsActivity.class).setup().get();
        // Runs pending main-thread work so the repository has settled before the not-owned check.
        shadowOf(Looper.getMainLooper()).idle();
        PurchasesRepository purchases = ((GenreApplication) activity.getApplication()).getPurchasesRepository();
        String removeAds = activity.getString(R.string.pref_item_remove_ads);
        assertFalse(purchases.isNoAdsOwned());

        // Ownership is only picked up when restorePurchases queries billing again.
        BillingClient.addOwnedPurchaseForTesting(removeAds);
        purchases.restorePurchases();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(purchases.isNoAdsOwned());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(removeAds, false));
    }
}
