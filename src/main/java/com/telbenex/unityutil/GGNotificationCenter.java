/*
 * Forwards broadcast strings to Unity's "GGNotificationCenter" receiver through one lazily created
 * instance. Init must supply the container before send is first called.
 */
package com.telbenex.unityutil;

public class GGNotificationCenter {
    private static GGNotificationCenter instance;
    InAppUnityContainer unityContainer;

    public static GGNotificationCenter instance() {
        if (instance == null) {
            instance = new GGNotificationCenter();
        }
        return instance;
    }

    public void Init(InAppUnityContainer unityC) {
        this.unityContainer = unityC;
    }

    public void send(String message) {
        this.unityContainer.UnitySendMessage("GGNotificationCenter", "Broadcast", message);
    }
}
