// Stand-in for the Play Billing client's Purchase (see BillingClient).
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

public class Purchase {
    final JSONObject mJson;

    Purchase(JSONObject json) {
        mJson = json;
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getOrderId() {
        return mJson.optString("orderId");
    }

    /**
     * This stub reads only "purchaseToken", while the Play Billing library's Purchase tries a
     * "token" field first.
     */
    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    public static class PurchasesResult {
        private final BillingResult mBillingResult;
        private final List<Purchase> mPurchaseList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchaseList) {
            mBillingResult = billingResult;
            mPurchaseList = purchaseList;
        }

        public int getResponseCode() {
            return mBillingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}
