/*
 * Wraps a Google Analytics tracker: Init obtains the tracker for a property ID and stamps the app
 * version, after which SendSceneName records screen views carrying that version.
 */
package com.norlanex.senkiImperial;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class GoogleAnalyticsController {
	private Context context = null;
	private Tracker tracker = null;
	
	public GoogleAnalyticsController(Context context) {
		this.context = context;
	}
	
	public void Init(String propertyID,String appVersion)
	{
		// Must run before SendSceneName, since tracker stays null until here.
		tracker = GoogleAnalytics.getInstance(this.context).getTracker(propertyID);
		tracker.set("&av", appVersion);
	}
	
	public void SendSceneName(String sceneName)
	{
		// GoogleAnalytics向けのスクリーン名を格納
		tracker.set("&cd", sceneName);

		// スクリーンを認識させる為のイベントを送信
		tracker.send(MapBuilder.createAppView().build());
	}
	
	public void SetDryRun(boolean isDryRun)
	{
		// In dry-run mode hits are built but not sent to the service.
		GoogleAnalytics.getInstance(this.context).setDryRun(isDryRun);
	}
}
