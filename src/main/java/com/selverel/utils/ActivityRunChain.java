/*
 * Only holds the ChainRunnable interface; the outer class declares nothing else.
 */
package com.selverel.utils;

import android.app.Activity;

public class ActivityRunChain {

	/** Hooks run at an activity's lifecycle steps. */
	public interface ChainRunnable {
		void onCreate(Activity activity);

		void onStop(Activity activity);
	}
}
