/*
 * Robolectric tests for SupportMenu: store and publisher URLs per build name, pages opened as
 * ACTION_VIEW intents only while a network is active, rate and like broadcasting to
 * GGNotificationCenter, the exit dialog, and device queries. Connectivity is driven through the
 * ConnectivityManager shadow's active network. Opened pages are read as the next started activity
 * after the main looper is idled.
 */
package com.telbenex.cartunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.WindowManager;

import com.telbenex.unityutil.SupportMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SupportMenuTest {
    /**
     * The app's own package, expected in every store URL built for this app.
     */
    private static final String PACKAGE = "com.telbenex.cartunning";

    private UnityPlayerActivity activity;
    private SupportMenu menu;

    @Before
    public void launch() {
        activity = Host.launch();
        menu = SupportMenu.instance();
    }

    /**
     * Passing null means no active network, which the menu must treat as offline.
     */
    private void setNetwork(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    private String openedUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next started activity, so each call checks only the page opened since the
        // previous one; if nothing opened, intent is null and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void storeUrlsFollowTheBuildName() {
        // Build names match regardless of case ("play" and "PLAY"). The boolean switches play and
        // samsung to the Play web page, while amazon keeps its own scheme either way.
        assertEquals("market://details?id=" + PACKAGE, menu.getStoreUrl("play", false));
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE, menu.getStoreUrl("PLAY", true));
        assertEquals("amzn://apps/android?p=" + PACKAGE, menu.getStoreUrl("amazon", true));
        assertEquals("samsungapps://ProductDetail/" + PACKAGE, menu.getStoreUrl("samsung", false));
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE, menu.getStoreUrl("samsung", true));
        // An unrecognized build name falls back to the Play scheme.
        assertEquals("market://details?id=" + PACKAGE, menu.getStoreUrl("other", false));
        assertEquals("samsungapps://SellerDetail/Pub", menu.getPublisherAppStoreUrl("Pub", menu.buildTypeFromString("samsung")));
        assertEquals("amzn://apps/android?s=Pub", menu.getPublisherAppStoreUrl("Pub", menu.buildTypeFromString("amazon")));
        // A null build name also gives the Play publisher search.
        assertEquals("market://search?q=pub:Pub", menu.getPublisherAppStoreUrl("Pub", menu.buildTypeFromString(null)));
    }

    @Test
    public void pagesOpenOnlyWithANetwork() {
        // The package here is another app's, and the network is left at the Robolectric default,
        // which these opens accept.
        menu.openStoreUrl("com.other.game", "amazon");
        assertEquals("amzn://apps/android?p=com.other.game", openedUrl());
        menu.openPublisherStoreUrl("Pub", "play");
        assertEquals("market://search?q=pub:Pub", openedUrl());
        menu.showFeedbackWebPage("https://example.com/feedback");
        assertEquals("https://example.com/feedback", openedUrl());

        // With no active network, none of the four calls opens a page; each shows a dialog
        // instead, giving 4 dialogs, the last one titled as asserted.
        setNetwork(null);
        menu.openStoreUrl("com.other.game", "play");
        menu.openPublisherStoreUrl("Pub", "play");
        menu.showFeedbackWebPage("https://example.com/feedback");
        menu.showRateApp("play");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(4, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("No internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void rateAndLikeOpenTheirPageThenBroadcast() {
        // The broadcast is already in the log once the page has opened.
        menu.showRateApp("play");
        assertEquals("market://details?id=" + PACKAGE, openedUrl());
        assertEquals("Rate.Success", Host.lastSent("GGNotificationCenter", "Broadcast"));
        menu.showFacebookLike();
        // The expected URL comes from getLikeUrl itself, so this only checks that the like page
        // opened and the broadcast followed, not the URL's value.
        assertEquals(menu.getLikeUrl(), openedUrl());
        assertEquals("Like.Success", Host.lastSent("GGNotificationCenter", "Broadcast"));
    }

    @Test
    public void exitFinishesOnlyOnYes() {
        menu.showExit();
        // The dialog appears through the main looper, so the looper must be idled before
        // getLatestAlertDialog can find it.
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button leaves the activity running; only the positive button below finishes
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        menu.showExit();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceQueries() {
        // The keep-screen-on flag is applied through the main looper, hence the idle before the
        // window flags are read.
        menu.dissableScreenSleep();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The app's own package counts as installed under Robolectric; an unknown name does not.
        assertTrue(menu.isAppInstalled(PACKAGE));
        assertFalse(menu.isAppInstalled("com.not.installed"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), menu.getInternalPath());
        assertEquals("Car Tuning", menu.getApplicationName(activity));

        // A connected mobile network counts as connected but not as Wi-Fi; only TYPE_WIFI makes
        // isWifiConnected true.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(menu.isNetworkConnected());
        assertFalse(menu.isWifiConnected());
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(menu.isWifiConnected());
        // With no active network, both checks are false.
        setNetwork(null);
        assertFalse(menu.isNetworkConnected());
        assertFalse(menu.isWifiConnected());
    }
}
