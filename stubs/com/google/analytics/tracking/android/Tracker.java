// Stand-in for the Google Analytics v3 tracker: a hit is the tracker's fields with the given
// params, logged as one line under the tag "GoogleAnalytics" unless dry run is on.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private final GoogleAnalytics analytics;
	private final Map<String, String> fields = new TreeMap<String, String>();

	Tracker(GoogleAnalytics analytics, String propertyId) {
		this.analytics = analytics;
		fields.put("&tid", propertyId);
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(fields);
		hit.putAll(params);
		// With dry run off, this only logs the hit, whereas the SDK would queue it for dispatch.
		if (!analytics.dryRun) {
			Log.i("GoogleAnalytics", hit.toString());
		}
	}
}
