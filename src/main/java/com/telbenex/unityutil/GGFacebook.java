/*
 * Drives Facebook login for a Unity game and reports each outcome as an "OnLoginComplete" message.
 * One lazily created instance owns a single CallbackManager. onCreate creates the manager and
 * initializes the SDK. login registers a callback on that manager and opens the login UI, and
 * onActivityResult feeds the returned result through the same manager so the callback fires. If
 * the SDK is not initialized when login is called, it sends an error message and opens nothing.
 * The token getters return null when there is no unexpired token.
 */
package com.telbenex.unityutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;

public class GGFacebook {
    private static GGFacebook mInstance;
    private static String TAG = "GGFacebook";
    private static String CALLBACK_ID_KEY = "callback_id";
    private static Activity getUnityActivity()
    {
        return UnityReflection.GetUnityActivity();
    }

    /**
     * The shared instance is created on the first call and reused after that.
     */
    public static GGFacebook instance()
    {
        if (mInstance == null)
        {
            mInstance = new GGFacebook();
        }
        return mInstance;
    }


    protected CallbackManager mCallbackManager;
    /**
     * Creating the manager lazily means login, onActivityResult and onCreate always use the same
     * manager, whichever runs first.
     */
    protected CallbackManager GetOrCreateCallbackManager() {
        if(mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }
        return mCallbackManager;
    }
    /**
     * Returns null when there is no current token or it has expired, and the token string
     * otherwise.
     */
    public String getCurrentAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (!isLoggedIn) return  null;
        return accessToken.getToken();
    }
    public String getCurrentUserId() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (!isLoggedIn) return  null;
        return accessToken.getUserId();
    }
    public boolean isInitialized() {
        return FacebookSdk.isInitialized();
    }
    /**
     * prms is a comma-separated list, so "email,public_profile" becomes two permissions; null or
     * empty leaves the list null. A non-empty callbackID is echoed back in the message.
     */
    public void login(final String prms,final String callbackID,final boolean isPublish) {
        final UnityMessage unityMessage =  new UnityMessage("OnLoginComplete");
        ArrayList<String> permissions = null;
        if (!TextUtils.isEmpty(prms)) {
            permissions = new ArrayList<String>(Arrays.asList(prms.split(",")));
        }

        if (!TextUtils.isEmpty(callbackID)) {
            unityMessage.put(CALLBACK_ID_KEY, callbackID);
        }

        // This check runs after callbackID is stored, so the error message still carries it.
        if (!FacebookSdk.isInitialized()) {
            Log.w(TAG, "Facebook SDK not initialized. Call init() before calling login()");
            unityMessage.sendError("Facebook SDK not initialized. Call init() before calling login()");
            return;
        }

		 // Register callback
        LoginManager.getInstance().registerCallback(
                GetOrCreateCallbackManager(),
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                      // On success, the message gets the token details and the callback id before
                      // it is sent.
                      FBLogin.addLoginParametersToMessage(unityMessage, loginResult.getAccessToken(), callbackID);
                      unityMessage.send();
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation sends the message marked as cancelled, while an error sends
                        // only the exception's text.
                        unityMessage.putCancelled();
                        unityMessage.send();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        unityMessage.sendError(e.getMessage());
                    }
                });

        // Take the user to the Fb app or web
        LoginManager manager = LoginManager.getInstance();
        // The login UI opens from the activity returned by UnityReflection, and its result comes
        // back through onActivityResult below.
        Activity activity = getUnityActivity();
        // isPublish chooses between asking for publish or read permissions with the same list.
        if(isPublish) {
            manager.logInWithPublishPermissions(activity, permissions);

        } else {
            manager.logInWithReadPermissions(activity, permissions);
        }

    }
	
	public void onActivityResult(int requestCode,int resultCode,Intent resultIntent)
	{
		// The manager is made sure to exist before it is used, in case onCreate never ran.
		GetOrCreateCallbackManager();
		mCallbackManager.onActivityResult(requestCode,resultCode,resultIntent);
	}
	
    public void onCreate(Context applicationContext) {
        GetOrCreateCallbackManager();
        // Initialization is skipped when the SDK is already set up, so calling this again does
        // nothing more.
        if(!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(applicationContext);
        }
    }
}
