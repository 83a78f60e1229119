/*
 * Shared helpers for the Robolectric tests: they build and launch the app's launcher activity and
 * read the messages sent to Unity back out of ShadowLog entries tagged Unity.
 */
package com.telbenex.cartunning;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Launches the activity as Android does, and reads what reached the Unity player stand-in. */
final class Host {
    static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the intent from the package manager, so launching goes through the manifest's
        // launcher entry rather than a hard-coded class.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static ActivityController<UnityPlayerActivity> controller() {
        return Robolectric.buildActivity(UnityPlayerActivity.class, launchIntent());
    }

    static UnityPlayerActivity launch() {
        // setup() runs create, start, postCreate, resume and visible in turn.
        return controller().setup().get();
    }

    static List<String> unityLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The message last sent to that method of that Unity object, or null. */
    static String lastSent(String object, String method) {
        // Log lines have the form UnitySendMessage(object, method, body); the body is the text
        // between the prefix and the last character, so "UnitySendMessage(A, B, x)" gives "x".
        String prefix = "UnitySendMessage(" + object + ", " + method + ", ";
        String found = null;
        for (String message : unityLog()) {
            if (message.startsWith(prefix)) {
                // Later matches overwrite earlier ones, so the most recent message wins.
                found = message.substring(prefix.length(), message.length() - 1);
            }
        }
        return found;
    }
}
