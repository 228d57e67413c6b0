/*
 * Tests the activity's public behaviour, from its lifecycle and link handling to storage, dialogs,
 * overlays, analytics and conversion reports. Each test starts from a launch with the billing
 * service present. Results are read from view state, Robolectric shadows and the lines logged
 * under the Unity, GoogleAnalytics and AdWords tags.
 */
package com.norlanex.senkiImperial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebMediatorActivityTest.CacheShadowWebView.class)
public class WebMediatorActivityTest {
	private ActivityController<WebMediatorActivity> controller;
	private WebMediatorActivity activity;

	/** Sees the WebView that Utilities.ClearWebCache makes for itself. */
	@Implements(WebView.class)
	public static class CacheShadowWebView extends ShadowWebView {
		/**
		 * Static because Utilities.ClearWebCache creates the WebView itself, so the test never
		 * holds its shadow; it records the argument of the last clearCache call.
		 */
		static boolean diskCacheCleared;

		@Implementation
		@Override
		protected void clearCache(boolean includeDiskFiles) {
			super.clearCache(includeDiskFiles);
			diskCacheCleared = includeDiskFiles;
		}
	}

	@Before
	public void launch() throws Exception {
		controller = Device.launch(new Intent(Intent.ACTION_MAIN), true);
		activity = controller.get();
	}

	@Test
	public void startSetsUpTheGameAndDestroyTearsItDown() {
		assertNotNull(activity.mainLayout.getParent());
		// Billing setup finished during the launch because Device bound the store's service and
		// settled.
		assertTrue(activity.billing.isBillingHelperSetupDone());
		Intent closeAll = new Intent(activity.getPackageName() + ".CLOSE_ALL");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(closeAll));

		// Destroy drops the billing object and unregisters the CLOSE_ALL receiver.
		controller.pause().stop().destroy();
		assertNull(activity.billing);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(closeAll));
	}

	@Test
	public void linkParametersReachTheGameOnCreateAndOnRestart() throws Exception {
		Uri link = Uri.parse("senkiimperial://open?schema_change_scene=Town&rpcodererror=42&apkey=k1");
		// A second activity is launched with a link and no billing service, then paused, stopped
		// and restarted.
		ActivityController<WebMediatorActivity> linked = Device.launch(new Intent(Intent.ACTION_VIEW, link), false);
		linked.pause().stop().restart();
		// Both activities log into one Unity list, and the link's three parameters appear once
		// across the launch and the restart.
		assertEquals(Arrays.asList("CommonObject.ChangeSceneBySchema(Town)", "CommonObject.HandleRpcoderError(42)",
				"AimingPlay.storeApKey(k1)"), Device.logged("Unity"));

		controller.pause().stop();
		// The plain activity gets a new link while stopped, and its restart sends the new scene as
		// the fourth message.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("senkiimperial://open?schema_change_scene=Castle")));
		controller.restart();
		assertEquals("CommonObject.ChangeSceneBySchema(Castle)", Device.logged("Unity").get(3));
	}

	@Test
	public void loginTokenAndApKeyAreKeptOnExternalStorage() throws Exception {
		// Before anything is written, the read gives an empty string.
		assertEquals("", activity.ReadLoginToken());
		assertTrue(activity.WriteLoginToken("token-1"));
		assertTrue(activity.WriteApKey("key-1"));
		assertEquals("token-1", activity.ReadLoginToken());
		assertEquals("key-1", activity.ReadApKey());
		// The token file lies under the package's folder on external storage.
		Path token = Environment.getExternalStorageDirectory().toPath().resolve(activity.getPackageName() + "/lordofknights.dat");
		assertTrue(token.toFile().exists());
		Files.delete(token);
		Files.createSymbolicLink(token, Paths.get("/dev/full")); // the disk is full
		// A failed write returns false instead of throwing.
		assertFalse(activity.WriteLoginToken("token-2"));

		// With storage removed, writes fail and reads give an empty string even though key-1 was
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(activity.WriteApKey("key-2"));
		assertEquals("", activity.ReadApKey());
	}

	@Test
	public void dialogsAnswerTheGame() throws Exception {
		activity.ShowReturnTitleDialog("Title", "Back to title?", "Yes", "No");
		Device.settle();
		// Negative sends no and positive sends yes; neither closes the game.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		activity.ShowReturnTitleDialog("Title", "Back to title?", "Yes", "No");
		Device.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(activity.isFinishing());

		activity.ShowGameExitDialog("Exit", "Closed for maintenance", "OK");
		Device.settle();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// The exit dialog shows only its positive button; pressing it answers yes and finishes the
		// activity.
		assertEquals(View.GONE, exit.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.settle();
		assertEquals(Arrays.asList("CommonObject.AndroidDialogCallBack(no)", "CommonObject.AndroidDialogCallBack(yes)",
				"CommonObject.AndroidDialogCallBack(yes)"), Device.logged("Unity"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void indicatorIsShownAndClosed() throws Exception {
		activity.ShowIndicator();
		Device.settle();
		View overlay = activity.progressBackgroundLayout;
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// The overlay consumes a touch-down at (1, 1), so taps do not pass to the views beneath it
		// while it is shown.
		assertTrue(overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0)));
		activity.CloseIndicator();
		Device.settle();
		assertEquals(View.GONE, overlay.getVisibility());

		activity.ShowProgressBar(true);
		// Read again after ShowProgressBar, so the check looks at the overlay current at that
		// point; CloseWeb hides it too.
		overlay = activity.progressBackgroundLayout;
		activity.CloseWeb(1);
		Device.settle();
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void webCacheIsCleared() throws Exception {
		activity.ClearWebCache();
		Device.settle();
		// True only if the last clearCache call included disk files.
		assertTrue(CacheShadowWebView.diskCacheCleared);
	}

	@Test
	public void textIsCopiedToTheClipboard() throws Exception {
		activity.CopyClipboard("invite-code");
		Device.settle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite-code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void dialogAlertOptionIsKept() {
		// The option starts off and is stored where Utilities reads it through the application
		// context.
		assertFalse(activity.GetDialogAlertOption());
		activity.SetDialogAlertOption(true);
		assertTrue(Utilities.GetDialogAlertOption(RuntimeEnvironment.getApplication()));
		activity.SetDialogAlertOption(false);
		assertFalse(activity.GetDialogAlertOption());
	}

	@Test
	public void analyticsSendsAnAppViewWithPropertyVersionAndScene() {
		activity.InitGoogleAnalytics("UA-1234-1", "2.0.1");
		activity.SendSceneNameToGoogleAnalytics("Town");
		// The hit sent during dry run is not logged, so only the Town app view appears, carrying
		// the tracking id, app version and scene.
		activity.SetDryRunToGoogleAnalytics(true);
		activity.SendSceneNameToGoogleAnalytics("Castle");
		activity.SetDryRunToGoogleAnalytics(false);
		assertEquals(Arrays.asList("{&av=2.0.1, &cd=Town, &t=appview, &tid=UA-1234-1}"), Device.logged("GoogleAnalytics"));
	}

	@Test
	public void conversionReportsCarryTheirIdsLabelsAndParameters() {
		activity.InitGoogleConversionTracking("1000");
		activity.inAppPurchaseReportToGoogleConversionTracking("gem100", "1.99", false);
		activity.conversionReportToGoogleConversionTracking("2000", "signup", "0", true);
		activity.remarketingReportToGoogleConversionTracking("3000", "lbl", "Town");
		activity.remarketingReportToGoogleConversionTracking("3000", "lbl", "5", "1.2");
		// Each report is logged with its conversion id, label and values, and the two remarketing
		// forms log their parameter maps.
		assertEquals(Arrays.asList("conversion id=1000 label=gem100 value=1.99 repeatable=false",
				"conversion id=2000 label=signup value=0 repeatable=true",
				"remarketing id=3000 {label=lbl, screenName=Town}",
				"remarketing id=3000 {label=lbl, value=5, version=1.2}"), Device.logged("AdWords"));
	}
}
