/*
 * Stand-in for the Facebook Android SDK's FacebookSdk. The sign-in service is not part of this project:
 * initializing only marks the SDK as ready.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean initialized;

    public static synchronized void sdkInitialize(Context applicationContext) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
