// Stand-in for the AdWords conversion tracking SDK, not the service: each report is logged as
// one line under the tag "AdWords".
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
	/**
	 * The context is not used and no request is made, unlike the SDK.
	 */
	public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean repeatable) {
		Log.i("AdWords", "conversion id=" + conversionId + " label=" + label + " value=" + value + " repeatable=" + repeatable);
	}
}
