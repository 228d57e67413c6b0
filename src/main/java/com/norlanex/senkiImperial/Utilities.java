/*
 * Static helpers for the host app: a tablet check, WebView cache and history helpers, a
 * foreground-process test, a persisted dialog-alert switch in per-package shared preferences, and
 * lookup of resource IDs by name. The switch written by SetDialogAlertOption is what
 * GetDialogAlertOption reads, and TSSReceiver checks it before showing an alert. The two-argument
 * getRId resolves against the current Unity activity.
 */
package com.norlanex.senkiImperial;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class Utilities
{
  public static boolean isTabletDevice(Context context)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      Configuration con = context.getResources().getConfiguration();
      try
      {
    	  // isLayoutSizeAtLeast is reached by reflection; a true result means the screen layout is
    	  // at least xlarge, and any reflection failure falls through to false.
    	  Method  mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
    	  return (Boolean) mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
      }
      catch(Exception x)
      {
          x.printStackTrace();
      }
    }
    return false;
  }

  public static void ClearWebCache(Context context)
  {
    // A throwaway WebView is created only to reach the per-application cache; true also removes
    // disk-cached files.
    new WebView(context).clearCache(true);
  }

  public static boolean WebviewGoBack(WebView webView)
  {
	  if (webView.canGoBack()) {
	        // 前のページがあるので戻る
		  webView.goBack();
	        return true;
	    } else {
	        // 前のページがないので戻れない
	        return false;
	    }
  }

  /**
   * Scans running processes for this package name with foreground importance. It returns false
   * for a null or empty list.
   */
  public static boolean IsAppOnForeground(Context context)
  {
    boolean isForeground = false;
    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    if (appProcesses != null)
    {
      String packageName = context.getPackageName();
      Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
      // The loop ends either when the iterator is exhausted or right after the first foreground
      // process whose name equals the package name is found.
      do
      {
        if (!iterator.hasNext())
          return isForeground;
        ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
        if ((appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) || (!appProcess.processName.equals(packageName)))
          continue;
        isForeground = true;
      }
      while (!isForeground);
    }
    return isForeground;
  }

  public static boolean GetDialogAlertOption(Context context)
  {
    // The preferences file is named after the package; the option defaults to false when never
    // set.
    return context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE).getBoolean("dialog_alert_option", false);
  }

  public static void SetDialogAlertOption(Context context, boolean enabled)
  {
    SharedPreferences settings = context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean("dialog_alert_option", enabled);
    // commit writes synchronously; its boolean result is not used.
    editor.commit();
  }
  
	public static int getRId(String defType, String key) {
		// Requires UnityPlayer.currentActivity to be set.
		return getRId(UnityPlayer.currentActivity, defType, key);
	}

	public static int getRId(Context context, String defType, String key) {
		Resources resources = context.getResources();
		String packageName = context.getPackageName();
		// getIdentifier returns 0 when no resource of that name and type exists.
		return resources.getIdentifier(key, defType, packageName);
	}

}
