package com.telbenex.cartunning;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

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
  protected Boolean useFacebook = false;

  public boolean dispatchKeyEvent(KeyEvent paramKeyEvent)
  {
    // Action 2 is KeyEvent.ACTION_MULTIPLE. Those events go straight to the player. Every other
    // key event takes the normal path, which reaches onKeyDown and onKeyUp below.
    if (paramKeyEvent.getAction() == 2)
    {
      UnityPlayer localUnityPlayer = this.mUnityPlayer;
      if (localUnityPlayer != null) {
        return localUnityPlayer.injectEvent(paramKeyEvent);
      }
    }
    return super.dispatchKeyEvent(paramKeyEvent);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if(useFacebook) GGFacebook.instance().onActivityResult(requestCode,resultCode, data);
  }

  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
    UnityPlayer localUnityPlayer = this.mUnityPlayer;
    if (localUnityPlayer != null) {
      localUnityPlayer.configurationChanged(paramConfiguration);
    }
  }

  protected void onCreate(Bundle paramBundle)
  {
    // Feature 1 is Window.FEATURE_NO_TITLE. It has to be requested before setContentView adds the
    // player view.
    requestWindowFeature(1);
    super.onCreate(paramBundle);
    // The "unity" extra is rewritten before the UnityPlayer is constructed. The base hook returns
    // it unchanged, so subclasses override updateUnityCommandLineArguments to alter it.
    String str = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
    getIntent().putExtra("unity", str);
    try
    {
      this.mUnityPlayer = new UnityPlayer(this, this);
      setContentView(this.mUnityPlayer);
      this.mUnityPlayer.requestFocus();
      // Plugins reach the running activity through UnityPlayer.currentActivity rather than through
      // this instance.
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
      // useFacebook defaults to false and nothing here sets it, so Facebook setup runs only when a
      // subclass enables it. It is a boxed Boolean unboxed in the test, so it must never be null.
      if(useFacebook) GGFacebook.instance().onCreate(getApplicationContext());
      GGNotificationCenter.instance().Init(container);
      return;
    }
    catch (Error e)
    {
      Log.e("Unity", "Fatal start error");
      finish();
      System.exit(0);
    }
  }

  protected void onDestroy()
  {
    // The player is destroyed before super.onDestroy(), and in-app purchase teardown runs last.
    UnityPlayer localUnityPlayer = this.mUnityPlayer;
    if (localUnityPlayer != null) {
      localUnityPlayer.destroy();
    }
    super.onDestroy();
    GGInAppPurchase.instance().onDestroy();
  }

  public boolean onGenericMotionEvent(MotionEvent paramMotionEvent)
  {
    UnityPlayer localUnityPlayer = this.mUnityPlayer;
    if (localUnityPlayer != null) {
      return localUnityPlayer.injectEvent(paramMotionEvent);
    }
    return false;
  }

  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    UnityPlayer localUnityPlayer = this.mUnityPlayer;
    if (localUnityPlayer != null) {
      return localUnityPlayer.injectEvent(paramKeyEvent);
    }
    // With no player the key is reported as unhandled.
    return false;
  }

  public boolean onKeyUp(int paramInt, KeyEvent paramKeyEvent)
  {
    UnityPlayer localUnityPlayer = this.mUnityPlayer;
    if (localUnityPlayer != null) {
      return localUnityPlayer.injectEvent(paramKeyEvent);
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

  protected void onNewIntent(Intent paramIntent)
  {
    // setIntent makes later getIntent() calls return the new intent, not the launch intent.
    setIntent(paramIntent);
    UnityPlayer localUnityPlayer = this.mUnityPlayer;
    if (localUnityPlayer != null) {
      localUnityPlayer.newIntent(paramIntent);
    }
  }

  protected void onPause()
  {
    super.onPause();
    UnityPlayer localUnityPlayer = this.mUnityPlayer;
    if (localUnityPlayer != null) {
      localUnityPlayer.pause();
    }
  }

  protected void onResume()
  {
    super.onResume();
    UnityPlayer localUnityPlayer = this.mUnityPlayer;
    if (localUnityPlayer != null) {
      localUnityPlayer.resume();
    }
  }

  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    UnityPlayer localUnityPlayer = this.mUnityPlayer;
    if (localUnityPlayer != null) {
      return localUnityPlayer.injectEvent(paramMotionEvent);
    }
    return false;
  }

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only TRIM_MEMORY_RUNNING_CRITICAL is forwarded; lower trim levels are ignored.
		if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
			if (this.mUnityPlayer != null) {
				mUnityPlayer.lowMemory();
			}
		}
	}

  public void onUnityPlayerQuitted()
  {
   
    // Quitting the player kills the whole process instead of just finishing the activity.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  public void onUnityPlayerUnloaded()
  {
    
    // When the player unloads, the activity stays alive and its task moves to the background.
    moveTaskToBack(true);
  }

  public void onWindowFocusChanged(boolean paramBoolean)
  {
    super.onWindowFocusChanged(paramBoolean);
    UnityPlayer localUnityPlayer = this.mUnityPlayer;
    if (localUnityPlayer != null) {
      localUnityPlayer.windowFocusChanged(paramBoolean);
    }
  }

  protected String updateUnityCommandLineArguments(String paramString)
  {
    return paramString;
  }
}
