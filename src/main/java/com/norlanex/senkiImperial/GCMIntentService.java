/*
 * Takes GCM callbacks and passes their data to WebMediatorActivity through its static fields,
 * which the game reads later. onRegistered replaces RegistrationID. onError only logs, so a failed
 * registration leaves the earlier id in place. onMessage stores the world id and scene name and
 * raises _HasRemoteNotifications for every message. It then broadcasts an alert only when
 * Utilities.IsAppOnForeground reports the app behind.
 */
package com.norlanex.senkiImperial;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Called by the GCM client library: a new registration id becomes the one GetRegistrationID
 * returns; a message is kept for the game and, while the game is not in front, its TITLE and
 * MSG go to TSSReceiver.
 */
public class GCMIntentService extends GCMBaseIntentService {
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d("GCM", "onRegistered: " + registrationId);
		WebMediatorActivity.RegistrationID = registrationId;
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d("GCM", "onError: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		WebMediatorActivity._RemoteNotificationsWorldId = intent.getStringExtra("WORLD_ID");
		WebMediatorActivity._RemoteNotificationsSceneName = intent.getStringExtra("SCENE_NAME");
		WebMediatorActivity._HasRemoteNotifications = true;
		if (!Utilities.IsAppOnForeground(context)) {
			// TSSReceiver gets only TITLE and MSG; the world id and scene stay in the static
			// fields for the game to poll.
			Intent alert = new Intent(context, TSSReceiver.class);
			alert.putExtra("TITLE", intent.getStringExtra("TITLE"));
			alert.putExtra("MSG", intent.getStringExtra("MSG"));
			context.sendBroadcast(alert);
		}
	}
}
