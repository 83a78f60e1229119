/*
 * Stand-in for Google Play Billing's SkuDetails (4.x API), which Maven Central does not serve. The
 * store it talks to is BillingClient's own: it answers unpaid unless a test lets a product be paid.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the store lists it, read from its JSON ("productId", "price", ...). */
public class SkuDetails {
    private final JSONObject json;

    /**
     * Takes JSON with an empty or missing "productId", which the library rejects.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }
}
