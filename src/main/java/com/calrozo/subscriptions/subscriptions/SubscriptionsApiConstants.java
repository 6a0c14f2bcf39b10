package com.calrozo.subscriptions.subscriptions;

public class SubscriptionsApiConstants {
    // No server token is set.
    public static final String SECRET_SERVER_TOKEN_ENCRYPTED = "";
    /**
     * SyncSubscriptionTask sends this as the bearer token on each request.
     */
    public static String SECRET_SERVER_TOKEN = "";
}
