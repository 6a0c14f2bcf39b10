package com.calrozo.subscriptions.subscriptions;

public class SubscriptionsApiConstants {
    // The server token is hidden from the sources; this copy holds none.
    public static final String SECRET_SERVER_TOKEN_ENCRYPTED = "";
    public static String SECRET_SERVER_TOKEN = "";
}
