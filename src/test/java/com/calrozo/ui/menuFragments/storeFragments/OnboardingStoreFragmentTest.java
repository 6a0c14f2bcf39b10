/*
 * Tests the onboarding store against a billing client that takes its prices from a catalogue
 * resource and reports every purchase flow as cancelled. setUp launches PadsActivity and idles the
 * main looper so that the posted billing callbacks (connection, product details) have run before
 * any assertion. tearDown clears the billing client's static owned purchases and last launched
 * product, so that one test cannot leak into the next. store() looks the fragment up in its
 * container each time and gives null once it has been popped.
 */
package com.calrozo.ui.menuFragments.storeFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.calrozo.GenreApplication;
import com.calrozo.activity.PadsActivity;
import com.calrozo.subscriptions.purchases.BillingConstants;
import com.calrozo.subscriptions.purchases.PurchasesRepository;
import com.calrozo.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The onboarding store that PadsActivity shows at launch while nothing is subscribed. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingStoreFragmentTest {
    private PadsActivity mActivity;
    private GenreApplication mApp;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(PadsActivity.class).setup().get();
        mApp = (GenreApplication) mActivity.getApplication();
        // Billing connection and product detail answers are posted to the main looper, so they
        // only arrive after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The billing client's state is static and outlives the activity, so it is cleared after
        // every test.
        BillingClient.resetForTesting();
    }

    private OnboardingStoreFragment store() {
        return (OnboardingStoreFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.onboarding_subscriptions_container);
    }

    private View find(int id) {
        return store().requireView().findViewById(id);
    }

    @Test
    public void showsWeeklyOfferWithCataloguePrice() {
        assertEquals(View.VISIBLE, find(R.id.storeOnboardingLoadedView).getVisibility());
        assertEquals(View.GONE, find(R.id.storeOnboardingLoadingContainer).getVisibility());
        // The weekly price of $1.99 comes from the billing catalogue and is formatted into the
        // free-trial text.
        assertEquals(mActivity.getString(R.string.subscriptions_onboarding_store_free, "$1.99"),
                ((TextView) find(R.id.onboardingStorePurchaseCondition)).getText().toString());
        assertEquals(mActivity.getString(R.string.subscriptions_termsOfService_trial),
                ((TextView) find(R.id.storeOnboardingSubscriptionTerms)).getText().toString());
    }

    @Test
    public void purchaseIsRefusedAndAppStaysUnpaid() {
        find(R.id.storeOnboardingPurchaseButton).performClick();
        // The cancelled purchase result is posted to the main looper and is only delivered by this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();

        // The button launches the flow for the weekly product.
        assertEquals(BillingConstants.SKU_ID_WEEK, BillingClient.getLastLaunchedSkuForTesting());
        PurchasesRepository purchases = mApp.getPurchasesRepository();
        // After the cancellation the repository stays in state 0, owns no subscription or no-ads
        // purchase and activates nothing.
        assertEquals(0, purchases.getState());
        assertNull(purchases.getOwnedSubscriptionPurchase());
        assertFalse(purchases.isNoAdsOwned());
        assertNull(mApp.getSubscriptionsRepository().getActiveSubscription());
        // A cancelled purchase leaves the offer on screen without showing the error view.
        assertEquals(View.GONE, find(R.id.storeOnboardingErrorView).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.storeOnboardingLoadedView).getVisibility());
    }

    @Test
    public void restoreQueriesPurchasesAgain() {
        final List<Integer> states = new ArrayList<>();
        // Records every state change in order, so both the first and the last state of the restore
        // can be checked.
        mApp.getPurchasesRepository().addOnStateChangedListener(states::add);

        find(R.id.storeOnboardingToolbarRestorePurchases).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The restore first moves the repository to state 1 and ends back in state 0, the value
        // seen when nothing is owned.
        assertEquals(Integer.valueOf(1), states.get(0));
        assertEquals(Integer.valueOf(0), states.get(states.size() - 1));
        assertEquals(View.VISIBLE, find(R.id.storeOnboardingLoadedView).getVisibility());
    }

    @Test
    public void closePopsTheStore() {
        find(R.id.storeOnboardingToolbarClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Closing pops the fragment, so the container no longer holds a store.
        assertNull(store());
    }
}
