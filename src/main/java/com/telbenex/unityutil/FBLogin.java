/*
 * Copies a Facebook access token into a UnityMessage, so the login result reaches Unity as flat
 * JSON fields.
 */
package com.telbenex.unityutil;

import android.text.TextUtils;

import com.facebook.AccessToken;

public class FBLogin {
    /** Puts the login's token, user id, expiry (seconds since the epoch) and, when given, the callback id. */
    public static void addLoginParametersToMessage(UnityMessage message, AccessToken token, String callbackId) {
        message.put("access_token", token.getToken());
        message.put("user_id", token.getUserId());
        // getExpires() is in milliseconds and integer division truncates, so 3,600,999 ms gives
        // "3600".
        message.put("expiration_timestamp", Long.toString(token.getExpires().getTime() / 1000));
        // A null or empty callback id leaves the key out rather than sending an empty value.
        if (!TextUtils.isEmpty(callbackId)) {
            message.put("callback_id", callbackId);
        }
    }
}
