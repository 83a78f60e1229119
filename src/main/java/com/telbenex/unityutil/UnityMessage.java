/*
 * Builds a JSON payload key by key and sends it as one string to a named method of a fixed Unity
 * object through UnityReflection; put returns the message so that calls can chain.
 */
package com.telbenex.unityutil;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to one method of the Unity object "GGFacebook": its key/values are sent as one JSON
 * object.
 */
public class UnityMessage {
    private static final String UNITY_OBJECT = "GGFacebook";

    private final String methodName;
    private final JSONObject params = new JSONObject();

    public UnityMessage(String methodName) {
        this.methodName = methodName;
    }

    /**
     * A value JSONObject rejects, such as a NaN or infinite double, is logged and skipped, and the
     * message is still sent without that key.
     */
    public UnityMessage put(String name, Object value) {
        try {
            params.put(name, value);
        } catch (JSONException e) {
            Log.e(UNITY_OBJECT, "Bad message value for " + name, e);
        }
        return this;
    }

    public UnityMessage putCancelled() {
        return put("cancelled", true);
    }

    public void send() {
        UnityReflection.SendMessage(UNITY_OBJECT, methodName, params.toString());
    }

    public void sendError(String errorMessage) {
        // The error key is added to whatever was already put, so earlier fields such as
        // callback_id go along with it.
        put("error", errorMessage);
        send();
    }
}
