/*
 * Stand-in for the Facebook Android SDK's LoginManager. The sign-in service is not part of this project:
 * logging in starts a login screen of the sign-in service for a result, which nothing
 * here resolves; its answer comes back through the CallbackManager.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    public static final int REQUEST_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    /** Extras of the login screen's request. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_PUBLISH = "publish";
    /** Extras of its answer. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES = "expires";
    public static final String EXTRA_ERROR = "error";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                if (error == null && resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (error != null || resultCode != Activity.RESULT_OK || data == null || !data.hasExtra(EXTRA_ACCESS_TOKEN)) {
                    callback.onError(new FacebookException(error != null ? error : "Login failed"));
                } else {
                    AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                            data.getStringExtra(EXTRA_USER_ID), new Date(data.getLongExtra(EXTRA_EXPIRES, 0)));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    /**
     * Passes the permissions on unchecked, where the SDK throws a FacebookException when a publish
     * or manage permission is in the read list.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, false);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, true);
    }

    private void logIn(Activity activity, Collection<String> permissions, boolean publish) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, permissions == null ? null : new ArrayList<>(permissions))
                .putExtra(EXTRA_PUBLISH, publish);
        // Starts an activity for the ACTION_LOGIN action, with the permissions and publish flag as
        // extras, where the SDK opens its own login activity or the Facebook app instead.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
