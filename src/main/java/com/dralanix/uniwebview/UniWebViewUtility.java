/*
 * Fits a fixed 480×320 game area into the screen without changing its aspect ratio, and reports
 * the horizontal margin left on each side of it. Both results are in pixels and come from the
 * context's display metrics.
 */
package com.dralanix.uniwebview;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class UniWebViewUtility {
	public static float GAME_WIDTH = 480, GAME_HEIGHT = 320;

	public static float getScaleForGame(Window window, Context context) {
		DisplayMetrics dm = getDisplayMetrics(window, context);
		float scrWidth = dm.widthPixels;
		float scrHeight = dm.heightPixels;
		float scaleG;
		// Uses the height-based scale when the scaled width still fits, otherwise the width-based
		// one. For a 1920×1080 screen, 1080/320 = 3.375 and 3.375×480 = 1620 ≤ 1920, so the scale
		// is 3.375.
		if (scrHeight / UniWebViewUtility.GAME_HEIGHT * UniWebViewUtility.GAME_WIDTH <= scrWidth) {
			scaleG = scrHeight / UniWebViewUtility.GAME_HEIGHT;
		} else {
			scaleG = scrWidth / UniWebViewUtility.GAME_WIDTH;
		}
		Log.d("UniWebViewUtility", "scaleG:" + scaleG);
		return scaleG;
	}

	public static float getSideBlank(Window window, Context context) {
		float scale = getScaleForGame(window, context);
		DisplayMetrics dm = getDisplayMetrics(window, context);
		float scrWidth = dm.widthPixels;
		float scrHeight = dm.heightPixels;
		// Splits the unused width evenly across both sides. For 1920×1080 this is (1920 −
		// 480×3.375)/2 = (1920 − 1620)/2 = 150.
		float blank = (scrWidth - UniWebViewUtility.GAME_WIDTH * scale) / 2;
		Log.d("UniWebViewUtility", "blank:" + blank);
		return blank;
	}

	private static DisplayMetrics getDisplayMetrics(Window window, Context context) {
		WindowManager wm = window.getWindowManager();

		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Log.v("metrics", String.valueOf(dm));
		Log.v("display", display.toString());
		return dm;
	}

}
