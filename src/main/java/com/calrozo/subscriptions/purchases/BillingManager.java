/*
 * Wraps the Play Billing client and caches three things for callers: the owned purchases, the
 * subscription purchase history and the last queried sku details. initBilling must run first,
 * because it builds the client and stores the listener that every result and state change is
 * reported to. Usually initBilling is followed by queryPurchases and
 * querySubscriptionSkuDetailsAsync, then initiatePurchaseFlow. A finished purchase arrives in
 * onPurchasesUpdated, which re-reads purchases with history. Connecting and querying set the state
 * to loading, then to idle on success or error on failure, and each change goes to the listener's
 * onStateChanged.
 */
package com.calrozo.subscriptions.purchases;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.calrozo.myutillibrary.System.MyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the owned purchases, the subscription history and the sku details of the billing client.
 * State: 0 idle, 1 loading, 3 error.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_ERROR = 3;

    /**
     * Receives setup, query and state results. Lists handed to it are copies, so the receiver can
     * keep or change them without touching the manager's cache.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onConsumeFinished(String token, int result);

        void onStateChanged(int state);

        void onSkuDetailsUpdated(ArrayList<SkuDetails> skuDetails);
    }

    private final Application mApplication;
    /**
     * Built by the first initBilling and never replaced, so retries reconnect the same client.
     * Every other method dereferences it, so they all need initBilling to have run.
     */
    private BillingClient mBillingClient;
    private BillingUpdatesListener mBillingUpdatesListener;

    /**
     * Cleared and refilled by each successful purchase query. initiatePurchaseFlow searches it for
     * the token of the sku being replaced.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Filled only by queryPurchases(true), so it stays empty, and hasSubscriptionInHistory answers
     * false, until such a call succeeds.
     */
    private final List<PurchaseHistoryRecord> mSubscriptionHistory = new ArrayList<>();
    private final ArrayList<SkuDetails> mSkuDetails = new ArrayList<>();
    private int mState = STATE_IDLE;

    public BillingManager(Application application) {
        mApplication = application;
    }

    /**
     * Connects to the billing client; the listener hears of the result. Also used to retry after an error.
     */
    public void initBilling(BillingUpdatesListener billingUpdatesListener) {
        // Stored first because setState below already calls it. A retry may pass a different
        // listener, which replaces the old one.
        mBillingUpdatesListener = billingUpdatesListener;
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(mApplication)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        setState(STATE_LOADING);
        // Connecting is asynchronous: the state stays loading until one of these callbacks runs.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    setState(STATE_IDLE);
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                } else {
                    MyLog.e("Billing setup failed: " + billingResult.getResponseCode());
                    setState(STATE_ERROR);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection counts as an error; calling initBilling again reconnects the
                // same client.
                setState(STATE_ERROR);
            }
        });
    }

    /**
     * Reads the owned in-app items and subscriptions, with the subscription history first when
     * withHistory is set, and reports them to the listener.
     */
    public void queryPurchases(boolean withHistory) {
        setState(STATE_LOADING);
        // Both reads run synchronously on the calling thread. If either fails, both results are
        // discarded and the cached purchases stay unchanged.
        Purchase.PurchasesResult inApp = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Purchase.PurchasesResult subscriptions = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (inApp.getResponseCode() != BillingClient.BillingResponseCode.OK
                || subscriptions.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            MyLog.e("Querying purchases failed");
            setState(STATE_ERROR);
            return;
        }

        // Both types are merged into one list, in-app items first, and a null list counts as
        // empty.
        final List<Purchase> purchases = new ArrayList<>();
        if (inApp.getPurchasesList() != null) {
            purchases.addAll(inApp.getPurchasesList());
        }
        if (subscriptions.getPurchasesList() != null) {
            purchases.addAll(subscriptions.getPurchasesList());
        }

        if (!withHistory) {
            onPurchasesQueried(purchases);
            return;
        }
        // The merged list is stored only once history arrives. A failed history query therefore
        // drops the purchases too and leaves the state in error.
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult, records) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                MyLog.e("Querying purchase history failed: " + billingResult.getResponseCode());
                setState(STATE_ERROR);
                return;
            }
            // History is replaced rather than appended, so records from an earlier query never
            // linger.
            mSubscriptionHistory.clear();
            if (records != null) {
                mSubscriptionHistory.addAll(records);
            }
            onPurchasesQueried(purchases);
        });
    }

    /**
     * Shared end of both query paths. The listener gets a copy, so changes it makes to its list do
     * not reach mPurchases.
     */
    private void onPurchasesQueried(List<Purchase> purchases) {
        mPurchases.clear();
        mPurchases.addAll(purchases);
        setState(STATE_IDLE);
        mBillingUpdatesListener.onPurchasesUpdated(new ArrayList<>(mPurchases));
    }

    /**
     * Replaces the cached sku details with the store's answer for skuList and skuType; a null
     * answer list empties the cache.
     */
    public void querySubscriptionSkuDetailsAsync(String skuType, List<String> skuList) {
        setState(STATE_LOADING);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                MyLog.e("Querying sku details failed: " + billingResult.getResponseCode());
                setState(STATE_ERROR);
                return;
            }
            mSkuDetails.clear();
            if (skuDetailsList != null) {
                mSkuDetails.addAll(skuDetailsList);
            }
            setState(STATE_IDLE);
            mBillingUpdatesListener.onSkuDetailsUpdated(new ArrayList<>(mSkuDetails));
        });
    }

    /**
     * Opens the store's purchase flow for skuId; a subscription bought over an owned one names
     * that one as oldSkuId.
     */
    public void initiatePurchaseFlow(final Activity activity, final String skuId, final String oldSkuId, String skuType) {
        // Details are fetched again for this one sku because the flow needs a SkuDetails object;
        // mSkuDetails is not consulted.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(skuId))
                .setType(skuType)
                .build();
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            // A missing or empty answer counts as failure, since get(0) below needs an entry.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || skuDetailsList == null || skuDetailsList.isEmpty()) {
                MyLog.e("No sku details to purchase " + skuId);
                setState(STATE_ERROR);
                return;
            }
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0));
            // A matching owned purchase lends its token, so the new sku replaces it. With several
            // matches the last one wins. With none, or a null oldSkuId, the flow is a plain
            // purchase.
            for (Purchase purchase : mPurchases) {
                if (purchase.getSku().equals(oldSkuId)) {
                    builder.setOldSku(oldSkuId, purchase.getPurchaseToken());
                }
            }
            mBillingClient.launchBillingFlow(activity, builder.build());
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // The purchases argument is ignored. A full re-query with history refreshes the cache, so
        // the listener gets every owned item, not only the new one.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            queryPurchases(true);
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            MyLog.d("Purchase cancelled by the user");
        } else {
            MyLog.e("Purchase failed: " + responseCode);
            setState(STATE_ERROR);
        }
    }

    /**
     * Checks only the cached history. A null skuId throws, since equals is called on it.
     */
    public boolean hasSubscriptionInHistory(String skuId) {
        for (PurchaseHistoryRecord record : mSubscriptionHistory) {
            if (skuId.equals(record.getSku())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list rather than a copy, so a caller that keeps it sees the next query
     * clear and refill it.
     */
    public List<Purchase> getPurchases() {
        return mPurchases;
    }

    public int getState() {
        return mState;
    }

    public ArrayList<SkuDetails> getSkuDetails() {
        return mSkuDetails;
    }

    /**
     * Every state change passes through here, so the listener must already be set by initBilling.
     */
    private void setState(int state) {
        mState = state;
        mBillingUpdatesListener.onStateChanged(state);
    }
}
