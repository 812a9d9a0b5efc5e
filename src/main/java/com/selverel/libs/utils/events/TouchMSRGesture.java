/*
 * onTouchEvent picks up to two pointers still down and decides whether to restart. start records
 * their ids, midpoint, distance and angle, and update reports totals against those. delta and mid
 * are reused objects handed to the listener, so a listener that keeps them must copy them.
 */
package com.selverel.libs.utils.events;

import android.view.MotionEvent;

import com.selverel.math.Vector2D;

/**
 * Move, scale and rotate from one or two fingers. Updates report totals since the gesture
 * started: delta is the finger midpoint's move, zoom the ratio of finger distances, rotation the
 * change of the fingers' angle in degrees, and mid the starting midpoint. The gesture restarts
 * whenever a pointer goes down or up, and when events were missed, so it may begin in the middle
 * of a touch stream.
 */
public class TouchMSRGesture {
	public interface OnStartedListener {
		void onStarted(TouchMSRGesture g);
	}

	public interface OnUpdatedListener {
		void onUpdated(TouchMSRGesture g, Vector2D delta, double zoom, double rotation, Vector2D mid);
	}

	OnStartedListener mOnStarted = null;
	OnUpdatedListener mOnUpdated = null;
	boolean resetable = false;

	boolean active = false;
	int lastSequence = 0;

	// event indices of the tracked pointers
	int[] cur = new int[2];
	int startCount = 0;
	int[] startIds = new int[2];
	Vector2D startMid = new Vector2D();
	double startDist = 0;
	double startAngle = 0;

	Vector2D curMid = new Vector2D();
	Vector2D delta = new Vector2D();
	Vector2D mid = new Vector2D();

	public void setOnStartedListener(OnStartedListener l) {
		mOnStarted = l;
	}

	public void setOnUpdatedListener(OnUpdatedListener l) {
		mOnUpdated = l;
	}

	public void setResetable(boolean resetable) {
		this.resetable = resetable;
	}

	public boolean onTouchEvent(TouchEvent event) {
		int action = event.lastAction;
		// Only an exactly consecutive sequence counts as unbroken: 5 then 7 is a miss. The first
		// event of a fresh TouchEvent (1 after 0) is not.
		boolean missed = event.sequence != lastSequence + 1;
		lastSequence = event.sequence;

		// With resetable false, active survives the lift, but the next DOWN still restarts the
		// gesture.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			boolean was = active;
			if (resetable) active = false;
			return was;
		}

		// the pointers still down, at most two
		int n = 0;
		for (int i = 0; i < event.pointerCount && n < 2; i++) {
			if (action == MotionEvent.ACTION_POINTER_UP && i == event.actionIndex) continue;
			// cur holds indices and skips the pointer being lifted: three fingers with POINTER_UP
			// at index 0 give cur {1, 2}.
			cur[n++] = i;
		}
		if (n == 0) {
			active = false;
			return false;
		}

		boolean restart = !active || missed || n != startCount
				|| action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_POINTER_DOWN
				|| action == MotionEvent.ACTION_POINTER_UP;
		// The same count but different pointer ids in the tracked slots also means a new gesture.
		for (int k = 0; k < n && !restart; k++) {
			if (event.ids[cur[k]] != startIds[k]) restart = true;
		}

		if (restart) {
			start(event, n);
		}
		else if (action == MotionEvent.ACTION_MOVE) {
			update(event, n);
		}
		return true;
	}

	void start(TouchEvent event, int n) {
		startCount = n;
		for (int k = 0; k < n; k++) startIds[k] = event.ids[cur[k]];
		midpoint(event, n, startMid);
		// With one finger, the old distance and angle stay, but update never reads them for n ==
		// 1.
		if (n == 2) {
			startDist = distance(event);
			startAngle = angle(event);
		}
		active = true;
		if (mOnStarted != null) mOnStarted.onStarted(this);
	}

	void update(TouchEvent event, int n) {
		midpoint(event, n, curMid);
		delta.diff(curMid, startMid);
		double zoom = 1;
		double rotation = 0;
		if (n == 2) {
			double dist = distance(event);
			// A start distance under one pixel leaves zoom at 1 instead of giving a huge ratio.
			if (startDist >= 1 && dist > 0) zoom = dist / startDist;
			rotation = Math.toDegrees(angle(event) - startAngle);
			// Brings the change into (-180, 180]: a start of 170° and a current -170° give -340,
			// then 20.
			if (rotation > 180) rotation -= 360;
			else if (rotation <= -180) rotation += 360;
		}
		// A copy, so a listener that changes mid cannot move startMid.
		mid.set(startMid);
		if (mOnUpdated != null) mOnUpdated.onUpdated(this, delta, zoom, rotation, mid);
	}

	void midpoint(TouchEvent event, int n, Vector2D out) {
		if (n == 2) {
			out.set((event.getX(cur[0]) + event.getX(cur[1])) / 2f, (event.getY(cur[0]) + event.getY(cur[1])) / 2f);
		}
		else {
			out.set(event.getX(cur[0]), event.getY(cur[0]));
		}
	}

	double distance(TouchEvent event) {
		double dx = event.getX(cur[1]) - event.getX(cur[0]);
		double dy = event.getY(cur[1]) - event.getY(cur[0]);
		return Math.sqrt(dx*dx + dy*dy);
	}

	double angle(TouchEvent event) {
		return Math.atan2(event.getY(cur[1]) - event.getY(cur[0]), event.getX(cur[1]) - event.getX(cur[0]));
	}
}
