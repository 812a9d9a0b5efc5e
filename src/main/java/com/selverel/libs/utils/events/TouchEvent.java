/*
 * Holds a reusable snapshot of a touch stream that consumers such as TouchMSRGesture read through
 * package fields. The sequence counter grows only on raw events; the TouchEvent overload copies it
 * unchanged, so every stage of a chain shows the same count.
 */
package com.selverel.libs.utils.events;

import android.graphics.Matrix;
import android.view.MotionEvent;

/**
 * The pointers of the last touch event, mapped through the matrix given to setMatrix (identity
 * until then). onTouchEvent(TouchEvent) copies another event and maps its points through this
 * one's matrix, so a chain of copies accumulates their matrices in getTotalMatrix.
 */
public class TouchEvent {
	int pointerCount = 0;
	/**
	 * Room for four pointers at first; points holds the x and y of pointer i at 2i and 2i+1.
	 */
	int[] ids = new int[4];
	float[] points = new float[8];
	int lastAction = -1;
	int actionIndex = 0;
	// counts raw events, so a reader can tell whether it missed some
	int sequence = 0;
	boolean resetable = false;

	Matrix matrix = new Matrix();
	Matrix totalMatrix = new Matrix();

	public void setResetable(boolean resetable) {
		this.resetable = resetable;
	}

	public void setMatrix(Matrix m) {
		matrix.set(m);
	}

	public void getTotalMatrix(Matrix out) {
		out.set(totalMatrix);
	}

	void reset() {
		pointerCount = 0;
		lastAction = -1;
		actionIndex = 0;
	}

	/**
	 * Grows without keeping the old contents; both callers overwrite the first n entries right
	 * after.
	 */
	void ensureCapacity(int n) {
		if (ids.length < n) {
			ids = new int[n];
			points = new float[n*2];
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// a new stream starts from nothing
		if (resetable && action == MotionEvent.ACTION_DOWN) reset();

		int n = event.getPointerCount();
		ensureCapacity(n);
		for (int i = 0; i < n; i++) {
			ids[i] = event.getPointerId(i);
			points[i*2] = event.getX(i);
			points[i*2+1] = event.getY(i);
		}
		pointerCount = n;
		lastAction = action;
		actionIndex = event.getActionIndex();
		sequence++;

		// A raw event has passed through this matrix alone, so the total starts as it. The points
		// are then replaced in place by mapped ones; for example, a scale of 2 turns (10, 5) into
		// (20, 10).
		totalMatrix.set(matrix);
		matrix.mapPoints(points, 0, points, 0, n);
		return true;
	}

	public boolean onTouchEvent(TouchEvent event) {
		int n = event.pointerCount;
		ensureCapacity(n);
		System.arraycopy(event.ids, 0, ids, 0, n);
		System.arraycopy(event.points, 0, points, 0, n*2);
		pointerCount = n;
		lastAction = event.lastAction;
		actionIndex = event.actionIndex;
		sequence = event.sequence;

		// postConcat applies this matrix after the source's total. With a source that moves x by 5
		// and a local scale of 2, raw x 10 becomes 15 and then 30.
		totalMatrix.set(event.totalMatrix);
		totalMatrix.postConcat(matrix);
		matrix.mapPoints(points, 0, points, 0, n);
		return true;
	}

	/**
	 * i is the pointer's index in the last event, not its id.
	 */
	public float getX(int i) {
		return points[i*2];
	}

	public float getY(int i) {
		return points[i*2+1];
	}

	public int getPointerCount() {
		return pointerCount;
	}

	/**
	 * Pointers still down: the one being lifted by UP or POINTER_UP is not counted.
	 */
	public int getActivePointerCount() {
		switch (lastAction) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			return pointerCount - 1;
		case MotionEvent.ACTION_CANCEL:
			return 0;
		}
		return pointerCount;
	}

	/**
	 * The masked action (no pointer index bits).
	 */
	public int getLastAction() {
		return lastAction;
	}
}
