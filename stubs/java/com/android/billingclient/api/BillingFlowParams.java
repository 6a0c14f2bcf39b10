// Stand-in for the Play Billing client's BillingFlowParams (see BillingClient).
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails mSkuDetails;
    String mOldSku;
    String mOldPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            mParams.mOldSku = oldSku;
            mParams.mOldPurchaseToken = purchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
