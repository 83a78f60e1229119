/*
 * Robolectric tests for UnityPlayerActivity. On launch the player view fills the content and takes
 * focus, and UnityPlayer.currentActivity and the helpers point at the activity. Lifecycle, memory,
 * input and engine callbacks are passed on to the player. The player's calls are read back, in the
 * order they happened, as log lines tagged Unity.
 */
package com.telbenex.cartunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.telbenex.unityutil.GGInAppPurchase;
import com.telbenex.unityutil.GGNotificationCenter;
import com.telbenex.unityutil.SupportMenu;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /**
     * Overrides the command-line hook; the string it returns replaces the unity extra of the
     * launch intent.
     */
    public static class RewritingActivity extends UnityPlayerActivity {
        @Override
        protected String updateUnityCommandLineArguments(String arguments) {
            return arguments + " -rewritten";
        }
    }

    @Test
    public void launchShowsThePlayerAndInitsTheHelpers() {
        UnityPlayerActivity activity = Host.launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player view must be the first child of the content view.
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        assertTrue(activity.mUnityPlayer.hasFocus());
        // This is the static field UnityReflection reads, so messages and activity lookups reach
        // this activity.
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, GGInAppPurchase.instance().getActivity());
        assertSame(activity, SupportMenu.instance().getContext());

        // A notification goes to GGNotificationCenter's Broadcast method, with the text as the
        // body.
        GGNotificationCenter.instance().send("Hello");
        assertEquals("Hello", Host.lastSent("GGNotificationCenter", "Broadcast"));

        Intent intent = Host.launchIntent().putExtra("unity", "-batch");
        RewritingActivity rewriting = Robolectric.buildActivity(RewritingActivity.class, intent).setup().get();
        // The extra is read, passed through updateUnityCommandLineArguments and written back:
        // "-batch" becomes "-batch -rewritten".
        assertEquals("-batch -rewritten", rewriting.getIntent().getStringExtra("unity"));
    }

    @Test
    public void lifecycleReachesThePlayer() {
        ActivityController<UnityPlayerActivity> controller = Host.controller().setup();
        UnityPlayerActivity activity = controller.get();
        // Starts billing so there is a connection for destroy to end; the idle lets setup finish,
        // and clearing the log drops its messages.
        GGInAppPurchase.instance().startSetup("key", "app", "", "coins", false);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.clear();
        // Each call below is checked against the player calls in order, by the first word of each
        // log line.
        controller.pause().resume();
        controller.configurationChange(new Configuration());
        Intent next = new Intent("next");
        controller.newIntent(next);
        activity.onWindowFocusChanged(false);
        activity.onLowMemory();
        // Of the three memory calls only two yield a player call, so the expected list holds
        // lowMemory twice.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // stop adds no player call; the expected list ends with pause and then destroy.
        controller.pause().stop().destroy();

        // newIntent replaces the activity's intent with the one delivered.
        assertSame(next, activity.getIntent());
        List<String> calls = new ArrayList<>();
        for (String message : Host.unityLog()) {
            calls.add(message.split(" ")[0]);
        }
        assertEquals(Arrays.asList("pause", "resume", "configurationChanged", "newIntent", "windowFocusChanged",
                "lowMemory", "lowMemory", "pause", "destroy"), calls);
        List<String> all = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            all.add(item.msg);
        }
        // Billing's endConnection must be logged after the player's destroy.
        assertTrue(all.indexOf("destroy") < all.indexOf("endConnection"));
    }

    @Test
    public void inputReachesThePlayer() {
        UnityPlayerActivity activity = Host.launch();
        // Drops the launch messages, so only the five input events below are counted.
        ShadowLog.clear();
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // This constructor makes an ACTION_MULTIPLE key event that carries the characters.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, "abc", 0, 0)));
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));
        List<String> log = Host.unityLog();
        // One log line per event; the touch event sits at index 3 and is not content-checked.
        assertEquals(5, log.size());
        assertTrue(log.get(0).contains("ACTION_DOWN") && log.get(1).contains("ACTION_UP"));
        assertTrue(log.get(2).contains("ACTION_MULTIPLE") && log.get(4).contains("ACTION_HOVER_MOVE"));
    }

    @Test
    public void engineCallbacksMoveTheTaskBackOrKillTheProcess() {
        UnityPlayerActivity activity = Host.launch();
        // Unloading the player moves the task to the back, while quitting kills the process.
        activity.onUnityPlayerUnloaded();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        activity.onUnityPlayerQuitted();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
