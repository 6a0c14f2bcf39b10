// Stand-in for the Play Billing client's SkuDetails, read from the stand-in's catalogue (see BillingClient).
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject mJson;

    SkuDetails(JSONObject json) {
        mJson = json;
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getType() {
        return mJson.optString("type");
    }

    public String getPrice() {
        return mJson.optString("price");
    }

    public long getPriceAmountMicros() {
        return mJson.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return mJson.optString("price_currency_code");
    }
}
