/*
 * Hosts a Unity player as the activity's content view and forwards lifecycle, configuration,
 * focus, low-memory and input events to it. onCreate builds the player first and then starts the
 * purchase, support menu, notification and optional Facebook helpers, all sharing one container
 * that routes messages to UnityPlayer.UnitySendMessage. Each forward checks mUnityPlayer for null,
 * because the field is only set inside onCreate. When the player quits, the whole process is
 * killed; when it unloads, the task is sent to the background.
 */
package com.telbenex.cartunning;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.telbenex.unityutil.GGFacebook;
import com.telbenex.unityutil.GGInAppPurchase;
import com.telbenex.unityutil.GGNotificationCenter;
import com.telbenex.unityutil.InAppUnityContainer;
import com.telbenex.unityutil.SupportMenu;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents
{
  protected UnityPlayer  mUnityPlayer;
  /**
   * Facebook forwarding in onActivityResult and onCreate runs only when this is true. It defaults
   * to false and is protected, so a subclass can turn it on.
   */
  protected Boolean useFacebook = false;

  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // ACTION_MULTIPLE events go straight to the player. Every other key event takes the normal
    // path, which reaches onKeyDown and onKeyUp below.
    if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
    {
      if (this.mUnityPlayer != null) {
        return this.mUnityPlayer.injectEvent(event);
      }
    }
    return super.dispatchKeyEvent(event);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The Facebook login screen started by GGFacebook.login returns its result to this activity,
    // so it is handed on here to finish the login callback.
    if(useFacebook) GGFacebook.instance().onActivityResult(requestCode,resultCode, data);
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    if (this.mUnityPlayer != null) {
      this.mUnityPlayer.configurationChanged(newConfig);
    }
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    // The title feature has to be removed before setContentView adds the player view.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    // The possibly rewritten "unity" extra is put back into the intent before the player is
    // constructed.
    String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
    getIntent().putExtra("unity", cmdLine);
    try
    {
      this.mUnityPlayer = new UnityPlayer(this, this);
      setContentView(this.mUnityPlayer);
      this.mUnityPlayer.requestFocus();
      // One container serves every helper below: it sends messages to Unity objects by name and
      // reports UnityPlayer.currentActivity rather than this activity.
      InAppUnityContainer container = new InAppUnityContainer(){
        @Override
        public void UnitySendMessage(String objName, String method, String msg) {
          UnityPlayer.UnitySendMessage(objName,method,msg);
        }

        @Override
        public android.app.Activity getActivity() {
          return UnityPlayer.currentActivity;
        }
      };
      GGInAppPurchase.instance().onCreate(this,container);
      SupportMenu.instance().Init(container);
      if(useFacebook) GGFacebook.instance().onCreate(getApplicationContext());
      GGNotificationCenter.instance().Init(container);
      return;
    }
    catch (Error e)
    {
      // Only an Error from startup is caught here, and it ends the activity and the process.
      // Exceptions are not caught.
      Log.e("Unity", "Fatal start error");
      finish();
      System.exit(0);
    }
  }

  protected void onDestroy()
  {
    if (this.mUnityPlayer != null) {
      this.mUnityPlayer.destroy();
    }
    super.onDestroy();
    // The purchase helper is torn down after the player is destroyed and the superclass has run.
    GGInAppPurchase.instance().onDestroy();
  }

  public boolean onGenericMotionEvent(MotionEvent event)
  {
    if (this.mUnityPlayer != null) {
      return this.mUnityPlayer.injectEvent(event);
    }
    return false;
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (this.mUnityPlayer != null) {
      return this.mUnityPlayer.injectEvent(event);
    }
    return false;
  }

  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    if (this.mUnityPlayer != null) {
      return this.mUnityPlayer.injectEvent(event);
    }
    return false;
  }

  @Override
    public void onLowMemory() {
	    super.onLowMemory();
	    if (this.mUnityPlayer != null) {
		    mUnityPlayer.lowMemory();
	    }
    }

  protected void onNewIntent(Intent intent)
  {
    // Storing the new intent makes later getIntent calls return it instead of the launch intent.
    setIntent(intent);
    if (this.mUnityPlayer != null) {
      this.mUnityPlayer.newIntent(intent);
    }
  }

  protected void onPause()
  {
    super.onPause();
    if (this.mUnityPlayer != null) {
      this.mUnityPlayer.pause();
    }
  }

  protected void onResume()
  {
    super.onResume();
    if (this.mUnityPlayer != null) {
      this.mUnityPlayer.resume();
    }
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    if (this.mUnityPlayer != null) {
      return this.mUnityPlayer.injectEvent(event);
    }
    return false;
  }

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only the running-critical trim level frees Unity memory. Every other level goes only to
		// the superclass.
		if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
			if (this.mUnityPlayer != null) {
				mUnityPlayer.lowMemory();
			}
		}
	}

  public void onUnityPlayerQuitted()
  {
   
    // Quitting the player ends the whole process, not just this activity.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  public void onUnityPlayerUnloaded()
  {
    
    // Unloading keeps the activity alive and only moves its task to the background.
    moveTaskToBack(true);
  }

  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    if (this.mUnityPlayer != null) {
      this.mUnityPlayer.windowFocusChanged(hasFocus);
    }
  }

  /**
   * This is a hook that returns its argument unchanged, and it may receive null when the launch
   * intent has no "unity" extra. Subclasses can override it to change the player's command line.
   */
  protected String updateUnityCommandLineArguments(String cmdLine)
  {
    return cmdLine;
  }
}
