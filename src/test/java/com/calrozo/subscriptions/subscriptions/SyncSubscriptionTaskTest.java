/*
 * Restores an owned monthly subscription through the test BillingClient, which sends it to the
 * stub ContentServer, and checks that the refusal leaves no subscription active or stored. The
 * listener collects each task result as a string. The test then polls for up to 10 s, idling the
 * main looper every 20 ms so results posted to it can arrive. Exactly one result must come back: a
 * failure whose message contains 403.
 */
package com.calrozo.subscriptions.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.calrozo.GenreApplication;
import com.calrozo.stubserver.ContentServer;
import com.calrozo.subscriptions.purchases.BillingConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncSubscriptionTaskTest {

    @After
    public void tearDown() {
        BillingClient.resetForTesting();
    }

    /** An owned subscription is sent to the licence server, which refuses it: nothing becomes active. */
    @Test
    public void refusedSubscriptionStaysInactive() throws Exception {
        // The stub server must be running before the repository sends the subscription to it.
        ContentServer.start();
        GenreApplication app = (GenreApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        SubscriptionsRepository subscriptions = app.getSubscriptionsRepository();
        final List<String> failures = new ArrayList<>();
        subscriptions.setOnTaskCompletedListener(new SubscriptionsRepository.OnApiTaskCompletedListener() {
            @Override
            public void onTaskSuccess(int taskCode) {
                // A success is recorded as a string too, so it ends the wait and then fails the
                // 403 check.
                failures.add("success");
            }

            @Override
            public void onTaskFailed(int taskCode, String errorMessage) {
                failures.add(errorMessage);
            }
        });

        BillingClient.addOwnedPurchaseForTesting(BillingConstants.SKU_ID_MONTH);
        app.getPurchasesRepository().restorePurchases();
        shadowOf(Looper.getMainLooper()).idle();

        // The deadline keeps the test from hanging if no result ever arrives.
        long deadline = System.currentTimeMillis() + 10000;
        while (failures.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, failures.size());
        // The message is passed as the assertion message, so a failure shows the error that came
        // back.
        assertTrue(failures.get(0), failures.get(0).contains("403"));
        assertNull(subscriptions.getActiveSubscription());
        assertNull(subscriptions.getStoredSubscription());
    }
}
