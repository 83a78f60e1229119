/*
 * Stand-in for Google Play Billing's ConsumeParams (4.x API), which Maven Central does not serve. The
 * store it talks to is BillingClient's own: it answers unpaid unless a test lets a product be paid.
 */
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
