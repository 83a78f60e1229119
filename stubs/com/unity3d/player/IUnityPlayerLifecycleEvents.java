/*
 * Stand-in for the Unity engine's IUnityPlayerLifecycleEvents, the callbacks the player makes to
 * its host activity. The engine is not part of this project.
 */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
