/*
 * Checks screen and system helpers against configured devices: how UniWebViewUtility scales and
 * centres the game area, the tablet check, WebView back navigation, the foreground check and
 * resource id lookups.
 */
package com.norlanex.senkiImperial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.webkit.WebView;

import com.dralanix.uniwebview.UniWebViewUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {
	@Test
	public void gameAreaIsScaledByTheTighterSideAndCentred() throws Exception {
		// At xxhdpi this is a 1920 by 1080 pixel screen. 1080/320 = 3.375 is below 1920/480 = 4,
		// so height decides. The scaled width 480 × 3.375 = 1620 leaves (1920 − 1620)/2 = 150
		// pixels blank on each side.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp-xxhdpi");
		WebMediatorActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN), false).get();
		assertEquals(3.375f, UniWebViewUtility.getScaleForGame(activity.getWindow(), activity), 0.001f);
		assertEquals(150f, UniWebViewUtility.getSideBlank(activity.getWindow(), activity), 0.001f);
		assertFalse(Utilities.isTabletDevice(activity));

		// At mdpi, 1280 by 1024 pixels: 1280/480 ≈ 2.667 is below 1024/320 = 3.2, so width
		// decides, the game fills it and no side blank remains. This larger screen counts as a
		// tablet.
		RuntimeEnvironment.setQualifiers("w1280dp-h1024dp-mdpi");
		assertEquals(1280f / 480f, UniWebViewUtility.getScaleForGame(activity.getWindow(), activity), 0.001f);
		assertEquals(0f, UniWebViewUtility.getSideBlank(activity.getWindow(), activity), 0.001f);
		assertTrue(Utilities.isTabletDevice(activity));
	}

	@Test
	public void webViewGoesBackOnlyWithHistory() {
		WebView webView = new WebView(RuntimeEnvironment.getApplication());
		// WebviewGoBack reports whether it went back, and it calls goBack once and only when
		// canGoBack is true.
		assertFalse(Utilities.WebviewGoBack(webView));
		shadowOf(webView).setCanGoBack(true);
		assertTrue(Utilities.WebviewGoBack(webView));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void foregroundAndResourceLookups() throws Exception {
		WebMediatorActivity activity = Device.launch(new Intent(Intent.ACTION_MAIN), false).get();
		assertTrue(Utilities.IsAppOnForeground(activity));
		ActivityManager.RunningAppProcessInfo behind = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
		behind.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		// IMPORTANCE_SERVICE already counts as not in the foreground.
		shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(behind));
		assertFalse(Utilities.IsAppOnForeground(activity));

		// getRId finds the same ids with or without a context; an unknown name gives 0.
		assertNotEquals(0, Utilities.getRId("layout", "alert"));
		assertEquals(Utilities.getRId(activity, "id", "btnClose"), Utilities.getRId("id", "btnClose"));
		assertEquals(0, Utilities.getRId(activity, "id", "missing"));
	}
}
