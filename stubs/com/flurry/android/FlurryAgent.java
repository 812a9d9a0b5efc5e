// Stand-in for the Flurry analytics SDK (not served by any registry): keeps the session and the
// events it is given, in memory and in the log, and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static String sessionKey = null;
	private static final List<String> events = new ArrayList<String>();

	/**
	 * The context is ignored here, while the real agent uses it to begin its session.
	 */
	public static synchronized void onStartSession(Context context, String apiKey) {
		sessionKey = apiKey;
		Log.i(TAG, "session started: " + apiKey);
	}

	public static synchronized void onEndSession(Context context) {
		Log.i(TAG, "session ended: " + sessionKey);
		sessionKey = null;
	}

	public static synchronized void onEvent(String eventId) {
		events.add(eventId);
		Log.i(TAG, "event: " + eventId);
	}

	/** The key of the open session, or null. */
	public static synchronized String getSessionKey() {
		return sessionKey;
	}

	/** The events reported so far. */
	public static synchronized List<String> getEvents() {
		return new ArrayList<String>(events);
	}
}
