package com.calrozo.subscriptions.purchases;

/**
 * Subscription sku ids as listed in the app store.
 */
public class BillingConstants {
    /**
     * These must match the product ids configured in the store exactly.
     */
    public static final String SKU_ID_WEEK = "subscription_week";
    public static final String SKU_ID_MONTH = "subscription_month";
    public static final String SKU_ID_YEAR = "subscription_year";
}
