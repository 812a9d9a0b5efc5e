/*
 * Checks two rules of the touch library using AppDriver's fingers() helper. A TouchEvent fed
 * another TouchEvent must copy its pointers and map them through its own matrix. A TouchMSRGesture
 * that first sees two fingers already moving must start once and report totals measured from that
 * start.
 */
package com.selverel.virtualdentistshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.libs.utils.events.TouchMSRGesture;
import com.selverel.math.Vector2D;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The touch rules the drawables and the pan and zoom rest on. */
@RunWith(RobolectricTestRunner.class)
public class TouchRulesTest extends AppDriver {

	@Test
	public void aCopiedEventIsMappedIntoThePicture() {
		TouchEvent raw = new TouchEvent();
		TouchEvent picture = new TouchEvent();
		Matrix toPicture = new Matrix();
		// Resetting the matrix after setMatrix must not undo the scale: the event keeps doubling
		// coordinates, 10 to 20 and 40 to 80.
		toPicture.setScale(2, 2);
		picture.setMatrix(toPicture);
		toPicture.reset();

		// Pointer index 1 lifts: the action comes back without the index bits, two pointers are
		// still listed but one is active, and the raw event keeps its unmapped coordinates.
		raw.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		picture.onTouchEvent(raw);
		assertEquals(MotionEvent.ACTION_POINTER_UP, picture.getLastAction());
		assertEquals(20f, picture.getX(0), 0);
		assertEquals(80f, picture.getY(1), 0);
		assertEquals(2, picture.getPointerCount());
		assertEquals(1, picture.getActivePointerCount());
		assertEquals(10f, raw.getX(0), 0);
	}

	@Test
	public void aGestureStartingMidStreamReportsTotals() {
		final List<double[]> updates = new ArrayList<double[]>();
		final int[] starts = { 0 };
		TouchMSRGesture gesture = new TouchMSRGesture();
		gesture.setOnStartedListener(new TouchMSRGesture.OnStartedListener() {
			public void onStarted(TouchMSRGesture g) {
				starts[0]++;
			}
		});
		gesture.setOnUpdatedListener(new TouchMSRGesture.OnUpdatedListener() {
			public void onUpdated(TouchMSRGesture g, Vector2D delta, double zoom, double rotation, Vector2D mid) {
				updates.add(new double[] { delta.x, delta.y, zoom, mid.x, mid.y });
			}
		});
		TouchEvent raw = new TouchEvent();
		// Fingers 100 apart, then 200 apart, then both shifted by (10,10).
		float[][] moves = { { 0, 0, 100, 0 }, { 0, 0, 200, 0 }, { 10, 10, 210, 10 } };
		for (float[] xy : moves) {
			raw.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, xy));
			assertTrue(gesture.onTouchEvent(raw));
		}
		assertEquals(1, starts[0]);
		// The first move only starts the gesture, so index 1 is the third move. Zoom is 200/100 =
		// 2, mid is the starting midpoint (50,0), and delta is the current midpoint (110,10) minus
		// it, giving (60,10).
		double[] last = updates.get(1);
		assertEquals(2.0, last[2], 1e-6);
		assertEquals(60.0, last[0], 1e-6);
		assertEquals(10.0, last[1], 1e-6);
		assertEquals(50.0, last[3], 1e-6);

		// Lifting one of the two fingers must start the gesture afresh, counting a second start.
		raw.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 210, 10));
		gesture.onTouchEvent(raw);
		assertEquals(2, starts[0]);
	}
}
