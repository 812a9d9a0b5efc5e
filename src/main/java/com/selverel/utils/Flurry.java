/*
 * Ties Flurry analytics sessions to activity lifecycles. start opens a session with the ID given
 * to setId or, when none is set, the flurryId from AppKeys' shared instance; end closes a session
 * only when an ID exists. The nested Activity and FragmentActivity bases call start in onStart and
 * end in onStop, while getActivityRun supplies a lazily built ActivityRunChain hook that does the
 * same in onCreate and onStop. Both bases also drop input once the activity is finishing.
 */
package com.selverel.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import com.flurry.android.FlurryAgent;
import com.selverel.utils.ActivityRunChain.ChainRunnable;

public class Flurry {

	public static final String TAG = "FlurryHelper";
	static String flurryID = null;
	static ChainRunnable chainRun = null;

	public static void setId(String id) {
		flurryID = id;
	}

	public static void start(Context context) {

		if (flurryID == null)
			flurryID = AppKeys.getShared().flurryId;
		// With no ID from either source no session opens, and end does nothing as well.
		if (flurryID != null)
			FlurryAgent.onStartSession(context, flurryID);
	}

	public static void end(Context context) {
		if (flurryID != null)
			FlurryAgent.onEndSession(context);
	}



	public static void initChainRun() {
		chainRun = new ChainRunnable() {

			@Override
			public void onCreate(android.app.Activity activity) {
				Flurry.start(activity);
			}

			@Override
			public void onStop(android.app.Activity activity) {
				Flurry.end(activity);
			}

		};
	}
	public static ChainRunnable getActivityRun() {
		// Built on first request and shared; later callers get the same runnable.
		if (chainRun == null)
			initChainRun();
		return chainRun;
	}

	/** Flurry.FragmentActivity
	  * Automatically starts Flurry on entry and stops flurry on exit.
	  * Prevents interaction if the thing is set to finish.
	  */
	public static class FragmentActivity extends android.support.v4.app.FragmentActivity
	{
		@Override protected void onStart()
		{
			super.onStart();
			
			// Runs after super.onStart, so the activity is already started when the session opens.
			start(this);
			Log.d(TAG, "flurry started");
		}
		@Override protected void onStop()
		{
			super.onStop();
			
			end(this);
		}
	
	    @Override public boolean dispatchTouchEvent(MotionEvent pEvent)
	    {
	    	// While finishing, false is returned and the event never reaches the views.
	    	return !isFinishing() && super.dispatchTouchEvent(pEvent);
	    }
	    @Override public boolean dispatchTrackballEvent(MotionEvent ev)
	    { return !isFinishing() && super.dispatchTrackballEvent      (ev); }
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	    @Override public boolean dispatchGenericMotionEvent(MotionEvent ev)
	    { return !isFinishing() && super.dispatchGenericMotionEvent  (ev); } 	   
	};
	
	/** Flurry.Activity
	  * Automatically starts Flurry on entry and stops flurry on exit.
	  * Prevents interaction if the thing is set to finish.
	  */
	public static class Activity extends android.app.Activity
	{
		@Override protected void onStart()
		{
			super.onStart();

			Flurry.start(this);
			Log.d(TAG, "flurry started");
		}
		@Override protected void onStop()
		{
			super.onStop();

			Flurry.end(this);
		}
		
	    @Override public boolean dispatchTouchEvent(MotionEvent pEvent)
	    {
	    	return !isFinishing() && super.dispatchTouchEvent(pEvent);
	    }
	    @Override public boolean dispatchTrackballEvent(MotionEvent ev)
	    { return !isFinishing() && super.dispatchTrackballEvent      (ev); }
	    /**
	     * Generic motion dispatch exists from API 12, hence the target annotation.
	     */
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	    @Override public boolean dispatchGenericMotionEvent(MotionEvent ev)
	    { return !isFinishing() && super.dispatchGenericMotionEvent  (ev); } 	    
	};
}
