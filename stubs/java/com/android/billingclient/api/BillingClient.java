// Stand-in for the Play Billing client: an app store that answers unpaid; only a test's own call adds an owned purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private static final String CATALOGUE_FILE = "/billing_catalogue.json";
    /**
     * Static, so every client in the process sees the same owned list until resetForTesting(); the
     * Play Billing library asks Google Play for the signed-in account's purchases instead.
     */
    private static final List<Purchase> sOwnedPurchases = new ArrayList<>();
    private static String sLastLaunchedSku;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Ignored here; the Play Billing library's build() throws when pending purchases were not
         * enabled, which this stub never checks.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Always reports OK on the main looper; the Play Billing library reports the service's
        // actual result and can fail or disconnect.
        mHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (sOwnedPurchases) {
            for (Purchase purchase : sOwnedPurchases) {
                JSONObject item = findCatalogueItem(purchase.getSku());
                if (item != null && skuType.equals(item.optString("type"))) {
                    purchases.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    /** This store keeps no past purchases: the history is what is owned now. */
    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : queryPurchases(skuType).getPurchasesList()) {
            records.add(new PurchaseHistoryRecord(purchase.mJson));
        }
        mHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        JSONArray catalogue = readCatalogue();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject item = catalogue.optJSONObject(i);
            if (params.mSkus.contains(item.optString("productId")) && params.mSkuType.equals(item.optString("type"))) {
                details.add(new SkuDetails(item));
            }
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /** Nothing is ever bought here: every flow ends as if the user cancelled it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        sLastLaunchedSku = params.mSkuDetails.getSku();
        mHandler.post(() -> mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    /** For tests only: the store reports the item as owned from now on. */
    public static void addOwnedPurchaseForTesting(String sku) {
        synchronized (sOwnedPurchases) {
            JSONObject json = new JSONObject();
            try {
                json.put("productId", sku);
                json.put("orderId", "TEST." + sOwnedPurchases.size());
                json.put("purchaseToken", "test-token-" + sku);
                json.put("purchaseTime", System.currentTimeMillis());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            sOwnedPurchases.add(new Purchase(json));
        }
    }

    /** For tests only: the sku of the last purchase flow launched, or null. */
    public static String getLastLaunchedSkuForTesting() {
        return sLastLaunchedSku;
    }

    /** For tests only: forgets owned purchases and launched flows. */
    public static void resetForTesting() {
        synchronized (sOwnedPurchases) {
            sOwnedPurchases.clear();
        }
        sLastLaunchedSku = null;
    }

    private static JSONObject findCatalogueItem(String sku) {
        JSONArray catalogue = readCatalogue();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject item = catalogue.optJSONObject(i);
            if (sku.equals(item.optString("productId"))) {
                return item;
            }
        }
        return null;
    }

    private static JSONArray readCatalogue() {
        try (InputStream in = BillingClient.class.getResourceAsStream(CATALOGUE_FILE);
             Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONArray(scanner.useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + CATALOGUE_FILE, e);
        }
    }
}
