/*
 * Exercises GCM registration, message handling and the alert screen. fromGcm plays the device's
 * part: it broadcasts with the app's package as category, then runs the GCMIntentService that the
 * receiver asked to start, because Robolectric records a started service without running it.
 * Whether an alert appears depends on two inputs set here, the dialog alert option and the app's
 * process importance in ActivityManager.
 */
package com.norlanex.senkiImperial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Broadcasts intent as GCM does, then runs the service that the app's receiver starts. */
	private void fromGcm(Intent intent) throws Exception {
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		Device.settle();
		// startCommand runs the service's work; the settle after it lets what onMessage broadcast
		// reach its receiver.
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Device.settle();
	}

	private AlertActivity alert(String title, String msg) {
		Intent intent = new Intent(app, AlertActivity.class).putExtra("TITLE", title).putExtra("MSG", msg);
		return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
	}

	private static View view(AlertActivity alert, String name) {
		return alert.findViewById(Utilities.getRId(alert, "id", name));
	}

	@Test
	public void registrationIdIsAskedForKeptAndReturned() throws Exception {
		WebMediatorActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN), false).get();
		// The first launch, with no id kept, starts a REGISTER request.
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals("YOUR_GCM_SENDER_ID", request.getStringExtra("sender"));

		// onError only logs, so the id stays empty until a registration_id arrives.
		fromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("", activity.GetRegistrationID());
		fromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		assertEquals("reg-1", activity.GetRegistrationID());

		// A second launch reuses the kept id and starts no new registration request.
		WebMediatorActivity next = Device.launch(new Intent(Intent.ACTION_MAIN), false).get();
		assertEquals("reg-1", next.GetRegistrationID());
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void messageIsKeptAndAlertsOnlyWithTheOptionOnAndTheGameBehind() throws Exception {
		WebMediatorActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN), false).get();
		// Drops the REGISTER request from the launch, so getNextStartedService in fromGcm finds
		// the GCM service.
		shadowOf(app).clearStartedServices();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("WORLD_ID", "w3")
				.putExtra("SCENE_NAME", "Event").putExtra("TITLE", "Raid").putExtra("MSG", "Boss appeared");
		fromGcm(message);
		// Every message is kept for the game, alert or not; ClearRemoteNotifications resets the
		// flag and both strings to empty.
		assertTrue(activity.HasRemoteNotifications());
		assertEquals("w3", activity.RemoteNotificationsWorldId());
		assertEquals("Event", activity.RemoteNotificationsSceneName());
		activity.ClearRemoteNotifications();
		assertFalse(activity.HasRemoteNotifications());
		assertEquals("", activity.RemoteNotificationsWorldId());
		assertEquals("", activity.RemoteNotificationsSceneName());

		activity.SetDialogAlertOption(true);
		fromGcm(message);
		// The option is on, but the launched game is in front, so no alert is shown.
		assertNull(shadowOf(app).getNextStartedActivity());

		ActivityManager.RunningAppProcessInfo behind = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		behind.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// The only process listed is the app, at cached importance, so IsAppOnForeground reports
		// it behind.
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(behind));
		activity.SetDialogAlertOption(false);
		fromGcm(message);
		// Behind but with the option off there is still no alert; only both together start
		// AlertActivity with the message's title and text.
		assertNull(shadowOf(app).getNextStartedActivity());
		activity.SetDialogAlertOption(true);
		fromGcm(message);
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("Raid", shown.getStringExtra("TITLE"));
		assertEquals("Boss appeared", shown.getStringExtra("MSG"));
	}

	@Test
	public void alertShowsTheMessageOpensTheGameAndCloseEndsIt() throws Exception {
		WebMediatorActivity game = Device.launch(new Intent(Intent.ACTION_MAIN), false).get();
		AlertActivity alert = alert("Raid", "Boss appeared");
		assertEquals("Raid", ((TextView) view(alert, "tvTitle")).getText().toString());
		assertEquals("Boss appeared", ((TextView) view(alert, "tvMessage")).getText().toString());
		// Open starts WebMediatorActivity and finishes the alert.
		view(alert, "btnOpen").performClick();
		assertEquals(WebMediatorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(alert.isFinishing());

		alert = alert("Raid", "Boss appeared");
		view(alert, "btnClose").performClick();
		// Close finishes the alert and, after settle, the running game too; the game registers a
		// receiver for the package's CLOSE_ALL action, as WebMediatorActivityTest checks.
		Device.settle();
		assertTrue(alert.isFinishing());
		assertTrue(game.isFinishing());
	}

	@Test
	public void withTheScreenOffOnlyCloseShowsCentred() {
		// With a non-interactive PowerManager the alert hides Open and centres Close horizontally
		// with no left margin.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		AlertActivity alert = alert("Raid", "Boss appeared");
		assertEquals(View.GONE, view(alert, "btnOpen").getVisibility());
		RelativeLayout.LayoutParams close = (RelativeLayout.LayoutParams) view(alert, "btnClose").getLayoutParams();
		assertEquals(RelativeLayout.TRUE, close.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
		assertEquals(0, close.leftMargin);
	}
}
