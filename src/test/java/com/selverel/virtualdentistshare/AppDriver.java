/*
 * Base for Robolectric tests. The before and after hooks reset static state so each test acts like
 * a fresh process. start builds and resumes MainActivity, and settle pumps the main looper while
 * worker threads run, so their posted results land before assertions. click, drag and dispatch
 * send input through the normal view path, and face and writePng produce test photos on disk.
 */
package com.selverel.virtualdentistshare;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selverel.utils.AppKeys;
import com.selverel.virtualdentistshare.drawable.DrawablePoints;
import com.selverel.virtualdentistshare.utils.UndoControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import crashreports.CrashReportReceiver;

/**
 * Drives the app as a user does: starts MainActivity, lets its background work finish, taps and
 * drags on its views.
 */
public abstract class AppDriver {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void resetProcess() throws IOException {
		// a new process starts with no points and no undo history; the crash-report server is up
		DrawablePoints.allPts.clear();
		UndoControl.undoList.clear();
		CrashReportReceiver.start();
	}

	@After
	public void endProcess() throws InterruptedException {
		// each test is a process of its own: its worker threads end, and what they post runs, with it
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Thread-"))
				t.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		// ACRA is set up once per process
		ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
		// Keeps an uncaught-exception handler installed during this test from reaching the next
		// one.
		Thread.setDefaultUncaughtExceptionHandler(null);
		AppKeys.setShared(null);
	}

	protected MainActivity start() {
		// setup() runs create, start and resume and makes the activity visible; settle then waits
		// for the work this starts.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		settle();
		return activity;
	}

	/** Runs the main looper until the app's worker threads are done. */
	protected void settle() {
		// At most ten rounds. Each round advances the main looper clock by 100 ms, running what is
		// due, then looks for workers still RUNNABLE. It stops at the first idle round from the
		// third on; otherwise it sleeps 50 ms of real time so the workers can progress.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				busy |= t.getName().startsWith("Thread-") && t.getState() == Thread.State.RUNNABLE;
			if (!busy && i > 1)
				break;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		// One last pass runs whatever the final workers posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	protected <T extends View> T view(int id) {
		// The result is cast to the caller's T, so a wrong type fails with ClassCastException
		// where it is assigned.
		return activity.findViewById(id);
	}

	/** Clicks the first view under root whose text is label. */
	protected void click(View root, String label) {
		View v = find(root, label);
		if (v == null)
			throw new AssertionError("no view " + label);
		v.performClick();
		settle();
	}

	protected View find(View root, String label) {
		// Depth-first, parent before children. contentEquals compares characters, so styled text
		// matches its plain label.
		if (root instanceof TextView && label.contentEquals(((TextView) root).getText()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), label);
				if (v != null)
					return v;
			}
		return null;
	}

	/** A one-finger stroke on v through the given view points. */
	protected void drag(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			// All events share downTime t. Since i steps by 2, points are 40 ms apart: drag(v, 0,
			// 0, 10, 10) gives DOWN at t, MOVE at t+40 and UP at t+80 at (10, 10).
			dispatch(v, MotionEvent.obtain(t, t + i * 20, action, xy[i], xy[i + 1], 0));
		}
		dispatch(v, MotionEvent.obtain(t, t + xy.length * 20, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		settle();
	}

	/** A touch event of fingers at x0, y0, x1, y1, ... */
	protected static MotionEvent fingers(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal the indices 0 to n-1. The action is used as given, so pointer down
			// and up events need the index shifted in by the caller.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	protected void dispatch(View v, MotionEvent e) {
		v.dispatchTouchEvent(e);
		// The event is recycled here, so callers must not use it afterwards.
		e.recycle();
	}

	/** A face-coloured photo with gums and teeth, as the built-in models have. */
	protected static Bitmap face(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.rgb(0xE2, 0xB0, 0x8E));
		android.graphics.Paint p = new android.graphics.Paint();
		p.setColor(Color.rgb(0xB8, 0x40, 0x4E));
		c.drawOval(w * 0.25f, h * 0.45f, w * 0.75f, h * 0.8f, p);
		p.setColor(Color.rgb(0xF3, 0xEC, 0xD2));
		c.drawOval(w * 0.3f, h * 0.52f, w * 0.7f, h * 0.73f, p);
		return b;
	}

	protected static File writePng(Bitmap b, File file) throws IOException {
		// Creates missing parent folders; the same file is returned for chaining.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
