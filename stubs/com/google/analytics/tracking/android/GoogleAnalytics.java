// Stand-in for the Google Analytics v3 SDK, not the service: one instance per app, handing out
// trackers that log their hits, and the dry-run switch that keeps them from being sent.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	boolean dryRun;

	/**
	 * The context is never used or stored here.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker getTracker(String propertyId) {
		return new Tracker(this, propertyId);
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}
}
