/*
 * Puts a fresh StoreFragment into the main container of a launched PadsActivity and checks that
 * the weekly, monthly and yearly cards show the catalogue prices and that the trial section offers
 * the weekly price. The fragment is committed with commitNow and the main looper is idled, so that
 * its view exists and the posted billing answers have filled it before the assertions.
 */
package com.calrozo.ui.menuFragments.storeFragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calrozo.activity.PadsActivity;
import com.calrozo.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Store screen with the catalogue's three subscriptions and the unused trial. */
@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {

    @Test
    public void showsThreePricesAndTheTrial() {
        PadsActivity activity = Robolectric.buildActivity(PadsActivity.class).setup().get();
        StoreFragment store = new StoreFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_fragment_container, store)
                .commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View root = store.requireView();

        assertEquals(View.VISIBLE, root.findViewById(R.id.storeLoadedView).getVisibility());
        assertEquals("$1.99", price(root, R.id.storePurchaseWeek));
        assertEquals("$4.99", price(root, R.id.storePurchaseMonth));
        assertEquals("$29.99", price(root, R.id.storePurchaseYear));
        assertEquals(View.VISIBLE, root.findViewById(R.id.trialLayout).getVisibility());
        assertEquals(activity.getString(R.string.subscriptions_onboarding_store_free, "$1.99"),
                ((TextView) root.findViewById(R.id.storeTrialPrice)).getText().toString());
    }

    /**
     * Every card has a price view with the same id, so the lookup is scoped to the card with the
     * given id first.
     */
    private static String price(View root, int cardId) {
        return ((TextView) root.findViewById(cardId).findViewById(R.id.storeCardPrice)).getText().toString();
    }
}
