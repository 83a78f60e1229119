/*
 * Stand-in for Google Play Billing's BillingFlowParams (4.x API), which Maven Central does not serve. The
 * store it talks to is BillingClient's own: it answers unpaid unless a test lets a product be paid.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
