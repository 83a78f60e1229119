/*
 * Abstracts the Unity host for the helpers: dispatching a message to a game object, plus access to
 * the current activity.
 */
package com.telbenex.unityutil;

import android.app.Activity;

/**
 * What the helpers need of the Unity host: a way to send a message to a game object, and the
 * running activity.
 */
public interface InAppUnityContainer {
    void UnitySendMessage(String objName, String method, String msg);

    Activity getActivity();
}
