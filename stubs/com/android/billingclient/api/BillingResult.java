/*
 * Stand-in for Google Play Billing's BillingResult (4.x API), which Maven Central does not serve. The
 * store it talks to is BillingClient's own: it answers unpaid unless a test lets a product be paid.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
