/*
 * Robolectric tests for GGFacebook's login path. The activity is launched with useFacebook set, so
 * the SDK is initialized during setup. Login then starts an activity for result whose intent
 * carries the requested permissions and publish flag. The answer fed back becomes an
 * OnLoginComplete message, which the tests read from the Unity log. The @Before step resets static
 * SDK state, so the order of the tests does not matter.
 */
package com.telbenex.cartunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.telbenex.unityutil.GGFacebook;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GGFacebookTest {
    /**
     * The same object the code under test reaches through GGFacebook.instance(), so its state
     * spans tests unless the SDK is reset.
     */
    private final GGFacebook facebook = GGFacebook.instance();

    @Before
    public void logOut() throws Exception {
        // The SDK stand-in is static for the whole run; each test starts uninitialized and logged out.
        Field initialized = FacebookSdk.class.getDeclaredField("initialized");
        // The field is private, so it must be made accessible before writing; without the reset, a
        // test that never launches with Facebook would find the SDK already initialized.
        initialized.setAccessible(true);
        initialized.set(null, false);
        AccessToken.setCurrentAccessToken(null);
    }

    private static UnityPlayerActivity launchWithFacebook() {
        ActivityController<UnityPlayerActivity> controller = Host.controller();
        // Set on the activity before setup() runs its creation, so the flag is already seen there.
        controller.get().useFacebook = true;
        return controller.setup().get();
    }

    /** Logs in and answers the login screen; returns what reached Unity. */
    private static JSONObject login(UnityPlayerActivity activity, boolean publish, int resultCode, Intent answer) throws Exception {
        // Permissions are given as one comma-separated string; the request intent must carry them
        // split into a list, in order.
        GGFacebook.instance().login("public_profile,email", "7", publish);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Arrays.asList("public_profile", "email"), request.intent.getStringArrayListExtra("permissions"));
        // The default is the opposite of the expected value, so a missing extra fails the check
        // instead of passing by chance.
        assertEquals(publish, request.intent.getBooleanExtra("publish", !publish));
        // Delivers the result straight back to the activity, as if the login screen had answered
        // with that code and intent.
        shadowOf(activity).receiveResult(request.intent, resultCode, answer);
        // Only the last OnLoginComplete is read, so each of several logins in one test sees its
        // own answer.
        return new JSONObject(Host.lastSent("GGFacebook", "OnLoginComplete"));
    }

    private static Intent token(long expires) {
        // expires is in milliseconds, the unit the message later divides by 1000.
        return new Intent().putExtra("access_token", "token-1").putExtra("user_id", "user-1").putExtra("expires", expires);
    }

    @Test
    public void onCreateInitializesTheSdk() {
        assertFalse(facebook.isInitialized());
        launchWithFacebook();
        assertTrue(facebook.isInitialized());
    }

    @Test
    public void loginReachesUnityWithTheToken() throws Exception {
        UnityPlayerActivity activity = launchWithFacebook();
        assertNull(facebook.getCurrentAccessToken());
        // One hour ahead, so the token is still valid; the message must then hold expires / 1000
        // as a string.
        long expires = System.currentTimeMillis() + 3_600_000;
        JSONObject message = login(activity, false, Activity.RESULT_OK, token(expires));
        assertEquals("token-1", message.getString("access_token"));
        assertEquals("user-1", message.getString("user_id"));
        assertEquals(Long.toString(expires / 1000), message.getString("expiration_timestamp"));
        assertEquals("7", message.getString("callback_id"));
        assertEquals("token-1", facebook.getCurrentAccessToken());
        assertEquals("user-1", facebook.getCurrentUserId());

        // A token that expired a second ago: afterwards the current token and user id must both
        // read null.
        login(activity, true, Activity.RESULT_OK, token(System.currentTimeMillis() - 1000));
        assertNull(facebook.getCurrentAccessToken());
        assertNull(facebook.getCurrentUserId());
    }

    @Test
    public void cancelAndErrorReachUnity() throws Exception {
        UnityPlayerActivity activity = launchWithFacebook();
        // RESULT_CANCELED with no intent must still reach Unity, flagged as cancelled.
        assertTrue(login(activity, false, Activity.RESULT_CANCELED, null).getBoolean("cancelled"));
        // RESULT_OK alone is not success: an error extra turns the result into an error message
        // and leaves no current token.
        JSONObject error = login(activity, false, Activity.RESULT_OK, new Intent().putExtra("error", "Network down"));
        assertEquals("Network down", error.getString("error"));
        assertNull(facebook.getCurrentAccessToken());
    }

    @Test
    public void loginNeedsTheSdk() throws Exception {
        // Host.launch leaves useFacebook unset, so the SDK stays uninitialized and login must fail
        // without starting any activity.
        UnityPlayerActivity activity = Host.launch();
        facebook.login("public_profile", "7", false);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        JSONObject message = new JSONObject(Host.lastSent("GGFacebook", "OnLoginComplete"));
        assertTrue(message.getString("error").startsWith("Facebook SDK not initialized"));
    }
}
