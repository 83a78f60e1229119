/*
 * Stand-in for Google Play Billing's BillingClient (4.x API), which Maven Central does not serve.
 * Billing is not rebuilt: this client talks to a store of its own in this process, which sells
 * only the products a test puts in and answers unpaid (USER_CANCELED) unless a test lets a product
 * be paid. Purchases it makes are owned until consumed, and signed with a key made at start.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> products = new HashMap<>();
    private static final Set<String> payable = new HashSet<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static KeyPair signingKey;

    /** Puts a product, given as its SkuDetails JSON, in the store. For tests only. */
    public static void putProduct(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        products.put(details.getSku(), details);
    }

    /** Lets the product be paid when it is bought. For tests only. */
    public static void allowPayment(String sku) {
        payable.add(sku);
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * The real client connects to the Play service and answers later; this stub reports OK at once
     * on the caller's thread and never calls onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        Log.i("BillingClient", "endConnection");
    }

    /**
     * Answers synchronously, before the call returns, unlike the real asynchronous query.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            if (products.containsKey(sku)) {
                found.add(products.get(sku));
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /**
     * The real call shows the purchase screen and delivers purchases to the listener later; here
     * the listener runs with the final result before this returns.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails == null ? null : params.skuDetails.getSku();
        List<Purchase> purchases = null;
        BillingResult result;
        if (sku == null || !products.containsKey(sku)) {
            result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "No such product");
        } else if (owned.containsKey(sku)) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Already owned");
            purchases = Collections.singletonList(owned.get(sku));
        } else if (!payable.contains(sku)) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid");
        } else {
            Purchase purchase = newPurchase(sku);
            owned.put(sku, purchase);
            result = new BillingResult(BillingResponseCode.OK, "");
            purchases = Collections.singletonList(purchase);
        }
        purchasesUpdatedListener.onPurchasesUpdated(result, purchases);
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
            if (entry.getValue().getPurchaseToken().equals(params.purchaseToken)) {
                owned.remove(entry.getKey());
                listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
                return;
            }
        }
        listener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned"), params.purchaseToken);
    }

    /**
     * skuType is ignored and every owned purchase is returned, whereas the real call returns only
     * purchases of that type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(owned.values()));
    }

    private static Purchase newPurchase(String sku) {
        try {
            String json = new JSONObject().put("productId", sku).put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED).toString();
            if (signingKey == null) {
                signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            }
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey.getPrivate());
            signer.update(json.getBytes());
            return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
