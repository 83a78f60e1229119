/*
 * Looks up UnityPlayer by name on every call, nothing cached, then reads its static field or
 * invokes its static method. Reflective failures, including an exception thrown inside the invoked
 * method, are logged and turned into null or a no-op instead of reaching the caller.
 */
package com.telbenex.unityutil;

import android.app.Activity;
import android.util.Log;

/**
 * Reaches the Unity player by reflection, so that the plug-ins name no Unity class at compile time.
 */
public class UnityReflection {
    private static final String TAG = "UnityReflection";
    private static final String UNITY_PLAYER = "com.unity3d.player.UnityPlayer";

    /** The running activity, from UnityPlayer.currentActivity; null without a Unity player. */
    public static Activity GetUnityActivity() {
        try {
            // get(null) works because currentActivity is static; a class or field that is missing
            // lands in the catch and yields null.
            return (Activity) Class.forName(UNITY_PLAYER).getField("currentActivity").get(null);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "No Unity activity", e);
            return null;
        }
    }

    public static void SendMessage(String unityObject, String method, String message) {
        try {
            // invoke gets a null receiver because UnitySendMessage is static; the three strings
            // are passed through unchanged.
            Class.forName(UNITY_PLAYER).getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, unityObject, method, message);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Message not sent to Unity", e);
        }
    }
}
