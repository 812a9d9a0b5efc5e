/*
 * Every read except dpi uses the context from AppKeys; dpi uses the one it is given.
 */
package com.selverel.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Display facts from the application's resources.
 */
public class DeviceInfo {

	static DisplayMetrics metrics() {
		return AppKeys.getContext().getResources().getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return metrics().widthPixels;
	}

	public static int getScreenHeight() {
		return metrics().heightPixels;
	}

	/** Pixels per centimetre. */
	public static double ppc() {
		// xdpi is horizontal pixels per inch, so 254 dpi gives 100.
		return metrics().xdpi / 2.54;
	}

	public static int dpToPixels(int dp) {
		// Rounded to the nearest pixel: 16 dp at density 1.5 gives 24.
		return Math.round(dp * metrics().density);
	}

	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	public static int dpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}
}
