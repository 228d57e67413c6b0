/*
 * Prepares a Robolectric device for WebMediatorActivity and steps it along for the tests and for
 * Start. launch comes first: it resets store, installs packages and builds the activity. settle
 * runs work waiting on the main thread. answerPurchaseScreen answers the purchase screen for the
 * store. logged reads back the message text logged under a tag.
 */
package com.norlanex.senkiImperial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.StandInStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the device does around the game under Robolectric, for the start and the tests. */
public class Device {
	/**
	 * Static and reset on every launch, so a store from an earlier launch never answers for a
	 * launch made without one.
	 */
	public static StandInStore store;
	/**
	 * The last request answered. getLastIntentSenderRequest keeps returning the same request, and
	 * Start calls answerPurchaseScreen after every call.
	 */
	private static IntentSenderRequest answered;

	/**
	 * Mounts external storage, installs GCM's package and, with withStore, the stand-in billing
	 * service, then launches the game with intent as Android does.
	 */
	public static ActivityController<WebMediatorActivity> launch(Intent intent, boolean withStore) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// WebMediatorActivityTest keeps the login token and ap key on external storage, which must
		// read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// PushTest expects the registration request to be addressed to this package.
		shadowOf(pm).installPackage(gsf);
		store = null;
		if (withStore) {
			// The service and its BIND filter let the queryIntentServices check in
			// IabHelper.startSetup find a service, and setComponentNameAndServiceForBindService
			// makes bindService connect to the store. Without withStore that check finds nothing
			// and setup fails with code 3.
			ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
			shadowOf(pm).addServiceIfNotPresent(billing);
			shadowOf(pm).addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
			store = new StandInStore(app);
			shadowOf(app).setComponentNameAndServiceForBindService(billing, store);
		}
		// setup runs create, start, postCreate, resume and visible; the settle after it lets
		// billing setup and other posted work finish before the caller goes on.
		ActivityController<WebMediatorActivity> controller = Robolectric.buildActivity(WebMediatorActivity.class, intent).setup();
		settle();
		return controller;
	}

	/** Runs what was posted to the main thread, giving the game's own threads time to post theirs. */
	public static void settle() throws InterruptedException {
		// Twenty rounds of idling with 10 ms sleeps, about 200 ms in all, give IabHelper's
		// background threads time to post their results to the main looper, which the next idle
		// then runs.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Lets the stand-in store answer the purchase screen that the game opened last, once. */
	public static void answerPurchaseScreen(WebMediatorActivity activity) throws Exception {
		IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || request == answered || store == null) {
			return;
		}
		answered = request;
		// The store reads the intent saved inside the buy intent's PendingIntent and returns the
		// result the purchase screen would give; that result goes back to the activity under the
		// request code the game used.
		ActivityResult result = store.buy(shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent());
		shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
		settle();
	}

	/** The lines logged under tag: for "Unity", each message the game sent. */
	public static List<String> logged(String tag) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Only the message text is kept, in logging order.
			lines.add(item.msg);
		}
		return lines;
	}
}
