/*
 * Robolectric tests for GGInAppPurchase against the billing store: setup registers six products,
 * and each test drives setup, purchase, consume or price queries. Each test then idles the main
 * looper before reading the last message sent to a GGInAppPurchase method from the Unity log.
 */
package com.telbenex.cartunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.telbenex.unityutil.GGInAppPurchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each test buys products of its own: the store stand-in keeps what is owned for the whole run. */
@RunWith(RobolectricTestRunner.class)
public class GGInAppPurchaseTest {
    private UnityPlayerActivity activity;
    private GGInAppPurchase billing;

    @Before
    public void launch() throws Exception {
        activity = Host.launch();
        billing = GGInAppPurchase.instance();
        // putProduct is static and keyed by SKU, so putting the same six products before every
        // test just overwrites them.
        for (String sku : new String[] {"coins", "gems", "vip", "gold", "extra", "season"}) {
            BillingClient.putProduct("{\"productId\":\"" + sku + "\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\",\"price_amount_micros\":990000}");
        }
    }

    private static String sent(String method) {
        // Runs every queued main-looper task first, so results delivered through it are already in
        // the log when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return Host.lastSent("GGInAppPurchase", method);
    }

    private String buy(String sku) throws Exception {
        billing.startPurchaseFlow(sku);
        // Returns the token of the purchase just reported, for later checks against stored
        // purchases and consumes.
        return new JSONObject(sent("purchaseCompleteJSON")).getString("purchaseToken");
    }

    @Test
    public void setupQueriesInventoryThenReportsOwnedPurchases() throws Exception {
        billing.startSetup("key", "app", "", "coins,gems", false);
        assertTrue(billing.isSetupStarted());
        // Each check reads only the last message of its own method, so the relative order of
        // setupFinished and queryInventoryFinished is not checked.
        assertEquals("Success", sent("setupFinished"));
        assertEquals("Success", sent("queryInventoryFinished"));
        assertTrue(billing.isInventoryAvailable());

        BillingClient.allowPayment("vip");
        // The first startSetup2 runs before vip is owned; the purchase reports it once and the
        // repeated setup must report the owned vip again, so its token appears in exactly 2
        // purchaseCompleteJSON messages.
        billing.startSetup2("key", "app", "", "coins", "vip", false);
        String token = buy("vip");
        billing.startSetup2("key", "app", "", "coins", "vip", false);
        shadowOf(Looper.getMainLooper()).idle();
        long reports = Host.unityLog().stream().filter(m -> m.contains("purchaseCompleteJSON") && m.contains(token)).count();
        assertEquals(2, reports);
    }

    @Test
    public void pricesComeFromTheStore() {
        billing.startSetup("key", "app", "", "coins", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$0.99", billing.getFormatedPrice("coins"));
        assertEquals("USD", billing.getPriceCurrencyCode("coins"));
        assertEquals("990000", billing.getPriceAmountMicros("coins"));
        // Unknown SKUs give empty strings, not null, from all three price getters.
        assertEquals("", billing.getFormatedPrice("unknown"));
        assertEquals("", billing.getPriceCurrencyCode("unknown"));
        assertEquals("", billing.getPriceAmountMicros("unknown"));
    }

    @Test
    public void purchaseIsCanceledUnlessPaid() throws Exception {
        billing.startSetup("key", "app", "", "coins,gold", false);
        billing.startPurchaseFlow("coins");
        // coins was never allowed payment, so the store answers as if the user cancelled; the
        // message body is empty.
        assertEquals("", sent("purchaseCanceled"));

        BillingClient.allowPayment("gold");
        String token = buy("gold");
        // After the purchase, the stored original JSON holds its token and a non-empty signature
        // is kept.
        assertTrue(billing.getPurchaseOriginalJSON("gold").contains(token));
        assertFalse(billing.getPurchaseSignature("gold").isEmpty());
        billing.startPurchaseFlow("gold");
        // A second purchase of an owned SKU is reported with the SKU itself as the body.
        assertEquals("gold", sent("purchaseAlreadyOwned"));

        // Clears the log so the next purchaseCanceled read cannot be the earlier one from coins.
        ShadowLog.clear();
        // An SKU that was never put in the store also ends as purchaseCanceled.
        billing.startPurchaseFlow("unknown");
        assertEquals("", sent("purchaseCanceled"));
    }

    @Test
    public void consumeMarksTheToken() throws Exception {
        billing.startSetup("key", "app", "", "gems", false);
        BillingClient.allowPayment("gems");
        String token = buy("gems");
        // A successful consume reports the token back and stores true under that token in
        // GGInAppPurchasePrefs.
        billing.consumePurchaseWithToken(token);
        assertEquals(token, sent("purchaseConsumeSuccess"));
        assertTrue(activity.getSharedPreferences("GGInAppPurchasePrefs", 0).getBoolean(token, false));
        // The store no longer owns the purchase, so the second consume fails, again with the token
        // as body.
        billing.consumePurchaseWithToken(token);
        assertEquals(token, sent("purchaseConsumeFailed"));
    }

    @Test
    public void updateProductListAddsInAppAndSubscriptionIds() {
        billing.startSetup("key", "app", "", "coins", false);
        // extra and season are added after setup; their prices only appear once queryInventory has
        // run and the looper has idled.
        billing.updateProductList("extra", "season");
        billing.queryInventory();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$0.99", billing.getFormatedPrice("extra"));
        assertEquals("$0.99", billing.getFormatedPrice("season"));
    }
}
