package com.calrozo.subscriptions.subscriptions;

/**
 * A subscription as the subscriptions server answers it for a synced purchase (read with Gson).
 * Dates are epoch milliseconds; verificationStatus is 0 pending, 1 verified, 2 not verified.
 */
public class Subscription {
    private String productId;
    private long expirationDate;
    private int verificationStatus;
    /**
     * Boxed so a missing cancellation reads as null rather than 0.
     */
    private Long cancellationDate;

    public String getProductId() {
        return productId;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public int getVerificationStatus() {
        return verificationStatus;
    }

    public Long getCancellationDate() {
        return cancellationDate;
    }
}
