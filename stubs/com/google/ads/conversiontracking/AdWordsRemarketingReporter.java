// Stand-in for the AdWords remarketing reporter, not the service: each report is logged as one
// line under the tag "AdWords".
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AdWordsRemarketingReporter {
	/**
	 * The context is not used and no request is made, unlike the SDK.
	 */
	public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> customParameters) {
		Log.i("AdWords", "remarketing id=" + conversionId + " " + new TreeMap<String, Object>(customParameters));
	}
}
