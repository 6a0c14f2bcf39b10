// Stand-in for the Play Billing client's PurchaseHistoryRecord (see BillingClient).
package com.android.billingclient.api;

import org.json.JSONObject;

public class PurchaseHistoryRecord {
    private final JSONObject mJson;

    PurchaseHistoryRecord(JSONObject json) {
        mJson = json;
    }

    public String getSku() {
        return mJson.optString("productId");
    }
}
