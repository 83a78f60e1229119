/*
 * Connects the Google Play Billing client to a Unity container and reports every billing outcome
 * as a string message to the "GGInAppPurchase" receiver through
 * InAppUnityContainer.UnitySendMessage. onCreate supplies the activity and container first.
 * startSetup or startSetup2 then records the product ids, builds and connects the client, and on
 * success calls queryInventory. The successful SKU details response caches prices and then calls
 * queryPurchases, so owned purchases are replayed through the same OnPurchase path as new ones
 * from mPurchasesUpdatedListener. OnPurchase caches each purchase by token and by first SKU and
 * reports success as JSON. Consumption is requested separately by token, and its result is kept in
 * private shared preferences.
 */
package com.telbenex.unityutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GGInAppPurchase {
    /**
     * Set true only by a successful SKU details response in mGotInventoryListener, and false when
     * that response fails.
     */
    protected boolean isInventoryAvailable;

    /**
     * Gives the first SKU of a purchase, or an empty string for a null purchase or an empty SKU
     * list. Every message and cache key that names a product uses this, so a purchase with several
     * SKUs is identified by its first one only.
     */
    public static String FirstSku(Purchase p) {
        if (p == null) return "";
        ArrayList<String> skus = p.getSkus();
        if (skus == null || skus.size() == 0) return "";
        return skus.get(0);
    }

    public boolean isInventoryAvailable() {
        return this.isInventoryAvailable;
    }

    /**
     * Read only by OnPurchase.
     */
    static boolean isVerifyActive = false;

    protected Activity mActivity;
    /**
     * Target of every Send* message, and the activity source when onCreate passed a null activity.
     */
    protected InAppUnityContainer unityPlayer;

    private static GGInAppPurchase instance;
    /**
     * True after a setup response of OK and false after a disconnect. executeServiceRequest uses
     * it to choose between running a request at once and reconnecting first.
     */
    private boolean mIsServiceConnected;

    protected boolean isSetupStarted;
    protected boolean isSetupFinished;
    protected String appName;
    protected String base64EncodedPublicKey;
    protected String verifyUrl;

    static final String TAG = "GGInAppPurchase";
    static final int RC_REQUEST = 10001;
    static final String TEST_PURCHASE = "android.test.purchased";

    static final String PREFS_NAME = "GGInAppPurchasePrefs";

    /**
     * Holds every known product id. The value is TRUE for ids from the in-app list and FALSE for
     * ids from the subscription list, and the key set is the SKU list sent to the details query.
     */
    protected Map<String, Boolean> consumablesMap = new HashMap<String, Boolean>();
    /**
     * Filled by mGotInventoryListener and never cleared, so an entry from an earlier query stays
     * when a later response omits that id.
     */
    protected Map<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * Keyed by purchase token, so the same purchase replayed by queryPurchases overwrites its
     * earlier entry.
     */
    protected Map<String, PurchaseDetails> purchases = new HashMap<>();
    /**
     * Keyed by first SKU, so a newer purchase of the same product replaces the older one. This map
     * feeds getPurchaseOriginalJSON and getPurchaseSignature.
     */
    protected Map<String, Purchase> lastPurchases = new HashMap<>();

    private BillingClient mBillingClient;

    /**
     * OnPurchase always creates this with a null verifySignature.
     */
    public class PurchaseDetails {
        public PurchaseDetails(Purchase p, Object v) {
            this.purchase = p;
            this.verifySignature = v;
        }

        public Purchase purchase;
        public Object verifySignature;
    }

    /**
     * The price getters return an empty string until the inventory query has cached details for
     * the SKU, and also for ids the store did not return.
     */
    public String getFormatedPrice(String sku) {
        if (skuDetails.containsKey(sku)) {
            SkuDetails currentProductSkuDetails = skuDetails.get(sku);
            if (currentProductSkuDetails != null) {
                return currentProductSkuDetails.getPrice();
            }
        }
        return "";
    }

    public String getPriceCurrencyCode(String sku) {
        if (skuDetails.containsKey(sku)) {
            SkuDetails currentProductSkuDetails = skuDetails.get(sku);
            if (currentProductSkuDetails != null) {
                return currentProductSkuDetails.getPriceCurrencyCode();
            }
        }
        return "";
    }

    /**
     * Gives the micros value as a decimal string, so a price of 0.99 arrives as "990000".
     */
    public String getPriceAmountMicros(String sku) {
        if (skuDetails.containsKey(sku)) {
            SkuDetails currentProductSkuDetails = skuDetails.get(sku);
            if (currentProductSkuDetails != null) {
                return Long.toString(currentProductSkuDetails.getPriceAmountMicros());
            }
        }
        return "";
    }


    /**
     * Gives the raw JSON of the latest purchase cached for this SKU, or an empty string if none
     * has been seen.
     */
    public String getPurchaseOriginalJSON(String sku) {
        if (lastPurchases.containsKey(sku)) {
            Purchase currentProductSkuDetails = lastPurchases.get(sku);
            if (currentProductSkuDetails != null) {
                return currentProductSkuDetails.getOriginalJson();
            }
        }
        return "";
    }

    public String getPurchaseSignature(String sku) {
        if (lastPurchases.containsKey(sku)) {
            Purchase currentProductSkuDetails = lastPurchases.get(sku);
            if (currentProductSkuDetails != null) {
                return currentProductSkuDetails.getSignature();
            }
        }
        return "";
    }

    public GGInAppPurchase() {
    }

    /**
     * Gives TRUE for in-app ids and FALSE for subscription ids. Unknown ids also give false, so a
     * caller cannot tell a subscription from an id that was never registered.
     */
    protected boolean isConsumable(String pid) {
        if (consumablesMap.containsKey(pid)) {
            return consumablesMap.get(pid);
        }
        return false;
    }

    /**
     * Creates the shared object on the first call and returns the same one afterwards.
     */
    public static GGInAppPurchase instance() {
        if (instance == null) {
            instance = new GGInAppPurchase();
        }
        return instance;
    }


    public Activity getContext() {
        return this.getActivity();
    }

    /**
     * Prefers the activity given to onCreate and otherwise asks the container. If onCreate was
     * never called, unityPlayer is null and this throws.
     */
    public Activity getActivity() {
        if (mActivity == null) {
            return unityPlayer.getActivity();
        }
        return mActivity;
    }

    public boolean isSetupStarted() {
        return this.isSetupStarted;
    }

    public boolean isSetupFinished() {
        return this.isSetupFinished;
    }

    /**
     * OnConsumeComplete writes consumed tokens into this private preferences file.
     */
    protected SharedPreferences getSharedPreferences() {
        return getActivity().getSharedPreferences(GGInAppPurchase.PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Called when consumption is complete
    void OnConsumeComplete(final Purchase purchase, BillingResult result, String token) {
        // An OK code reports success to Unity and then stores the token as true, using commit so
        // the write finishes before returning. Any other code only reports failure with the token.
        int response = result.getResponseCode();

        Log.d(TAG, "Consumption finished. Purchase: " + ", result: " + response);

        if (response == BillingClient.BillingResponseCode.OK) {
            this.SendPurchaseConsumeSuccess(token);
            SharedPreferences settings = getSharedPreferences();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(token, true);
            editor.commit();
        } else {
            SendPurchaseConsumeFailed(token);
        }
    }


    /**
     * Passes an empty subscription list, so every listed id is registered as in-app.
     */
    public void startSetup(String key, String app, String verifyUrl, String productList, boolean verify) {
        startSetup2(key, app, verifyUrl, productList, "", verify);
    }

    /**
     * inProductList must be non-null because it is split directly, while subProductList may be
     * null or empty. The billing client is built only on the first call, and later calls reuse it
     * with their new product lists.
     */
    public void startSetup2(String key, String app, String verifyUrl, String inProductList, String subProductList, boolean verify) {
        this.isSetupStarted = true;
        this.appName = app;
        this.base64EncodedPublicKey = key;
        this.verifyUrl = verifyUrl;

        Log.d(TAG, "Enable: " + verify);

        if (mBillingClient == null) {
            // mPurchasesUpdatedListener is a field initializer, so it already exists when the
            // builder receives it here.
            Log.d(TAG, "activity: " + (getActivity() != null) + " - " + (mPurchasesUpdatedListener != null));
            // If building throws, the error is only logged and mBillingClient keeps its previous
            // value.
            try {
                mBillingClient = BillingClient.newBuilder(getActivity())
                        .setListener(mPurchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build();
            } catch (Throwable t) {
                Log.d(TAG, "exception " + t.toString());
            }
        }

        Log.d(TAG, "mBillingClient -> " + (mBillingClient != null));

        // Splitting "a,,b" gives "a", "" and "b", and the empty entry is skipped. The map is
        // cleared first, so this in-app list replaces earlier ones.
        String[] pids = inProductList.split(",");
        consumablesMap.clear();
        for (String pid : pids) {
            if (pid != null && !pid.isEmpty()) {
                consumablesMap.put(pid, Boolean.TRUE);
            }
        }
        // Subscription ids are written after in-app ids, so an id present in both lists ends up
        // FALSE.
        if (subProductList != null && !subProductList.isEmpty()) {
            String[] pidsSubs = subProductList.split(",");
            for (String pid : pidsSubs) {
                if (pid != null && !pid.isEmpty()) {
                    consumablesMap.put(pid, Boolean.FALSE);
                }
            }
        }

        // Both callbacks do the same work: they read mIsServiceConnected, which the listener has
        // already set true on OK, report the setup result, and query inventory only when
        // connected.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                isSetupFinished = mIsServiceConnected;
                Log.d(TAG, "Setup Complete " + (isSetupFinished ? "Success" : "Error"));
                SendSetupFinished(isSetupFinished);
                Log.d(TAG, "Setup successful. Querying inventory.");
                if (isSetupFinished) {
                    queryInventory();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                isSetupFinished = mIsServiceConnected;
                Log.d(TAG, "Setup Complete " + (isSetupFinished ? "Success" : "Error"));
                SendSetupFinished(isSetupFinished);
                if (isSetupFinished) {
                    queryInventory();
                }
            }
        });
    }

    /**
     * When disconnected, it makes a single reconnect attempt and runs the request only if that
     * attempt returns OK. A failed reconnect drops the request without any message to Unity.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable, null);
        }
    }

    /**
     * The success or failure callback runs before mBillingClientResponseCode is updated, so code
     * inside the callbacks still sees the previous response code.
     */
    public void startServiceConnection(final Runnable executeOnSuccess, final Runnable executeOnFail) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    if (executeOnFail != null) {
                        executeOnFail.run();
                    }
                }
                mBillingClientResponseCode = responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag. The next executeServiceRequest call does the reconnect.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Always returns false. Purchase results arrive through mPurchasesUpdatedListener instead.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    int mBillingClientResponseCode;

    /**
     * Must be called before setup, because the activity and the message receiver come from here.
     */
    public void onCreate(Activity activity, InAppUnityContainer p) {
        mActivity = activity;
        unityPlayer = p;
    }

    /**
     * Delivers store results for purchase flows. The response code is checked first for an empty
     * list and then for each purchase in a non-empty list.
     */
    PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

            boolean hasError = !(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

            // With a null or empty list, only the cancel and unavailable codes report
            // purchaseCanceled. Every other code, including OK and ITEM_ALREADY_OWNED, reports
            // purchaseUnknownError, and both messages carry an empty payload.
            if (list == null || list.size() == 0) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE || billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    Log.d(TAG, "Purchase Canceled");
                    SendPurchaseCanceled(null);
                } else {
                    SendPurchaseUnknownError(null);
                }
                return;
            }

            // With an OK code each purchase goes to OnPurchase. Otherwise each purchase is
            // classified as canceled, already owned or unknown error.
            for (Purchase p : list) {
                if (hasError) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE || billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        Log.d(TAG, "Purchase Canceled");
                        SendPurchaseCanceled(p);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        SendPurchaseAlreadyOwned(p);
                    } else {
                        SendPurchaseUnknownError(p);
                    }

                    Log.d(TAG, "Result " + billingResult.getDebugMessage());

                } else {
                    OnPurchase(p);
                }
            }

        }
    };

    /**
     * Payload conventions differ by message: consume, canceled and failed messages carry the
     * purchase token, while error, owned and signature messages carry the first SKU.
     */
    protected void SendPurchaseConsumeSuccess(String purchaseToken) {
        this.unityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseConsumeSuccess", purchaseToken);
    }

    protected void SendPurchaseConsumeFailed(String purchaseToken) {
        this.unityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseConsumeFailed", purchaseToken);
    }

    protected void SendSetupFinished(boolean setupResult) {
        this.unityPlayer.UnitySendMessage("GGInAppPurchase", "setupFinished", (setupResult) ? "Success" : "Failed");
    }

    protected void SendQueryInventoryFinished(boolean queryInvResult) {
        this.unityPlayer.UnitySendMessage("GGInAppPurchase", "queryInventoryFinished", (queryInvResult ? "Success" : "Failed"));
    }

    protected void SendPurchaseUnknownError(Purchase p) {
        String id = (p == null) ? "" : FirstSku(p);
        this.unityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseUnknownError", id);
    }

    protected void SendPurchaseCantVerifySignature(Purchase p) {
        String id = (p == null) ? "" : FirstSku(p);
        this.unityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseCantVerifySignature", id);
    }

    protected void SendPurchaseSignatureNotAccepted(Purchase p) {
        String id = (p == null) ? "" : FirstSku(p);
        this.unityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseSignatureNotAccepted", id);
    }

    protected void SendPurchaseCanceled(Purchase p) {
        if (p != null) {
            this.unityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseCanceled", p.getPurchaseToken());
        } else {
            this.unityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseCanceled", "");
        }
    }

    protected void SendPurchaseFailed(Purchase p) {
        if (p != null) {
            this.unityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseFailed", p.getPurchaseToken());
        } else {
            this.unityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseFailed", "");
        }
    }

    protected void SendPurchaseAlreadyOwned(Purchase p) {
        String id = (p == null) ? "" : FirstSku(p);
        this.unityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseAlreadyOwned", id);
    }

    protected void SendPurchaseSuccess(Purchase p) {
        if (p != null) {
            // For SKU gems_100 and token abc the payload is { "sku": "gems_100",
            // "purchaseToken":"abc"}. A null purchase sends nothing.
            String jsonStr = String.format("{ \"sku\": \"%s\", \"purchaseToken\":\"%s\"}", FirstSku(p), p.getPurchaseToken());
            this.unityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseCompleteJSON", jsonStr);
        }
    }

    /**
     * Unlike startSetup2, this does not clear the map, so ids are only added or reclassified. Null
     * or empty lists are ignored, and new ids get details only on the next inventory query.
     */
    public void updateProductList(String inList, String subList) {
        if (inList != null && !inList.isEmpty()) {
            String[] pidsInApp = inList.split(",");
            for (String pid : pidsInApp) {
                if (pid != null && !pid.isEmpty()) {
                    consumablesMap.put(pid, Boolean.TRUE);
                }
            }
        }

        if (subList != null && !subList.isEmpty()) {
            String[] pidsSubs = subList.split(",");
            for (String pid : pidsSubs) {
                if (pid != null && !pid.isEmpty()) {
                    consumablesMap.put(pid, Boolean.FALSE);
                }
            }
        }
    }

    /**
     * Set true here and set false in mGotInventoryListener when the response arrives.
     */
    private boolean queryInventoryInProgress = false;

    /**
     * Queries every known id, including subscription ids, with the INAPP type.
     */
    public void doQueryInventory() {
        queryInventoryInProgress = true;
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, new ArrayList<String>(this.consumablesMap.keySet()), this.mGotInventoryListener);
    }

    /**
     * Runs the query on the main looper. Any throwable is swallowed, so Unity then receives no
     * queryInventoryFinished message.
     */
    public void queryInventory() {
        Handler mainHandler = new Handler(this.getContext().getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    doQueryInventory();
                } catch (Throwable t) {
                }
            }
        };

        mainHandler.post(myRunnable);
    }

    /**
     * Uses the same main-looper pattern as queryInventory. Exceptions from the posted work are
     * swallowed, apart from those handled in doStartPurchaseFlow.
     */
    public void startPurchaseFlow(final String sku) {
        Handler mainHandler = new Handler(this.getContext().getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    doStartPurchaseFlow(sku);
                } catch (Throwable t) {
                }
            }
        };

        mainHandler.post(myRunnable);
    }

    public void doStartPurchaseFlow(final String sku) {
        Log.d(TAG, "Start Purchase " + sku);

        // Any throwable while starting the flow is reported to Unity as a cancellation with an
        // empty payload.
        try {
            initiatePurchaseFlow(sku);
        } catch (Throwable t) {
            SendPurchaseCanceled(null);
        }
    }

    /**
     * The token is read before the request runs. executeServiceRequest may reconnect first, and
     * the result reaches OnConsumeComplete.
     */
    public void consumeAsync(Purchase purchase) {
        final String purchaseToken = purchase.getPurchaseToken();
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String token) {
                OnConsumeComplete(purchase, result, token);
            }
        };

        Runnable r = new Runnable() {
            public void run() {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        };
        this.executeServiceRequest(r);
    }

    /**
     * Passes a null purchase to OnConsumeComplete. The listener's token parameter shadows the
     * outer one, and the reported token is the one returned by the billing client.
     */
    void consumeAsyncWithToken(final String token) {
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String token) {
                OnConsumeComplete(null, result, token);
            }
        };

        Runnable r = new Runnable() {
            public void run() {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(token)
                                .build();
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        };
        this.executeServiceRequest(r);
    }


    public void consumePurchaseWithToken(String token) {
        this.consumeAsyncWithToken(token);
    }

    /**
     * Relies on SkuDetails cached by a finished inventory query for skuId. An id with no cached
     * details is logged.
     */
    void initiatePurchaseFlow(final String skuId) {
        Runnable r = new Runnable() {
            public void run() {
                SkuDetails details = skuDetails.get(skuId);
                if (details == null) {
                    Log.d(TAG, "NO PRODUCT WITH SKU " + skuId);
                }

                Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? ");
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(details)
                        .build();
                mBillingClient.launchBillingFlow(getActivity(), purchaseParams);
            }
        };

        executeServiceRequest(r);
    }


    /**
     * Routes the details query through executeServiceRequest and forwards the billing client's
     * response to the given listener unchanged.
     */
    public void querySkuDetailsAsync(final @BillingClient.SkuType String itemType,
                                     final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        Runnable r = new Runnable() {
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                            }
                        });
            }
        };
        this.executeServiceRequest(r);
    }

    /**
     * Queries owned INAPP purchases synchronously and logs how long the call took. The result is
     * handed on whatever its code.
     */
    public void queryPurchases() {
        Runnable r = new Runnable() {
            public void run() {
                long time = System.currentTimeMillis();
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                if (purchasesResult.getResponseCode()
                        == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: " +
                            purchasesResult.getResponseCode());
                }
                onQueryPurchasesFinished(purchasesResult);
            }
        };
        this.executeServiceRequest(r);
    }

    /**
     * Each owned purchase goes through OnPurchase, so every owned purchase returned here sends
     * purchaseCompleteJSON again whenever inventory is queried.
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query Purchases was successful.");

        // Register and report each owned purchase
        for (Purchase p : result.getPurchasesList()) {
            OnPurchase(p);
            Log.d(TAG, "Ownes Purchase " + FirstSku(p));
        }
    }

    /**
     * Registered by doQueryInventory and called with the details response.
     */
    SkuDetailsResponseListener mGotInventoryListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult,
                                         List<SkuDetails> skuDetailsList) {
            queryInventoryInProgress = false;
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "MESSAGE: " + billingResult.getDebugMessage());
                isInventoryAvailable = false;
                SendQueryInventoryFinished(false);
                return;
            }

            // Store the details of every known product
            for (String pid : consumablesMap.keySet()) {
                Log.d(TAG, "Adding detais for product Id " + pid);
                SkuDetails productDetails = getSkuDetails(skuDetailsList, pid);
                if (productDetails != null) {
                    Log.d(TAG, "ADDED product Id " + pid);
                    skuDetails.put(pid, productDetails);
                }
            }
            isInventoryAvailable = true;
            SendQueryInventoryFinished(true);
            // Called after queryInventoryFinished is sent, so Unity sees inventory success before
            // any replayed purchases.
            queryPurchases();
        }
    };

    /**
     * Searches linearly and returns the first entry whose SKU equals skuId, or null. The list must
     * be non-null.
     */
    SkuDetails getSkuDetails(List<SkuDetails> list, final String skuId) {
        SkuDetails skuDetails = null;
        for (SkuDetails details : list) {
            if (details.getSku().equals(skuId)) {
                skuDetails = details;
                break;
            }
        }
        return skuDetails;
    }

    /**
     * The client is ended and dropped only when it reports ready. Otherwise the reference is kept.
     */
    public void onDestroy() {
        Log.d(TAG, "Destroying the manager.");
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Only the PURCHASED state produces a message to Unity. A pending purchase produces none.
     */
    void GivePurchase(Purchase p) {
        Log.d(TAG, "GivePurchase");
        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            SendPurchaseSuccess(p);
        } else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {

        }
    }

    /**
     * Caches the purchase in both maps before reporting it, so the signature and JSON getters
     * already answer when Unity receives the success message.
     */
    void OnPurchase(Purchase p) {
        Log.d(TAG, "ONPURCHASE " + FirstSku(p));
        purchases.put(p.getPurchaseToken(), new PurchaseDetails(p, null));
        lastPurchases.put(FirstSku(p), p);
        if (isVerifyActive) {
            GivePurchase(p);
        } else {
            GivePurchase(p);
        }
    }
}
