/*
 * Exercises library widgets, drawables, threading helpers and utilities on their own, each against
 * a plain Activity built before every test. Views are built directly, measured with exact or
 * unspecified specs, laid out, and fed synthesised MotionEvents through AppDriver's dispatch and
 * drag or the local tap. Results are read as pixels through shot or draw. Callbacks append to the
 * shared log, which worker threads also write to. idleUntil pumps the main looper while a worker
 * waits on callbacks posted there.
 */
package com.selverel.virtualdentistshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.selverel.libs.drawable.ButtonDrawable;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.drawable.SeparatorDrawable;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.libs.thread.OperationQueue;
import com.selverel.libs.thread.RestartableThread;
import com.selverel.libs.utils.CPUInfo;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.widget.BarButton;
import com.selverel.libs.widget.BarMenu;
import com.selverel.libs.widget.SeekBarEx;
import com.selverel.math.MFRect;
import com.selverel.math.Vector2D;
import com.selverel.utils.ActivityRunChain.ChainRunnable;
import com.selverel.utils.AppKeys;
import com.selverel.utils.FaceDetectorUtils;
import com.selverel.utils.FilePaths;
import com.selverel.utils.Flurry;
import com.selverel.utils.GalleryUtils;
import com.selverel.virtualdentist.R;
import com.selverel.virtualdentistshare.utils.AccDrawable;
import com.selverel.virtualdentistshare.utils.GenrealDialog;
import com.selverel.virtualdentistshare.utils.MatrixDrawable;
import com.selverel.virtualdentistshare.utils.horizontalSeekBar;
import com.selverel.widgets.BitmapView;
import com.selverel.widgets.IconSelectorView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Library parts that no app code calls yet, each used as its code sets out. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppDriver {
	/**
	 * An unspecified spec lets a view pick its own size; the 0 is ignored.
	 */
	private static final int ANY = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	/**
	 * Synchronized because OperationQueue and RestartableThread workers append to it off the main
	 * thread.
	 */
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private Activity act;

	@Before
	public void plainActivity() {
		// A fresh activity per test keeps views and listeners from leaking between tests.
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void iconSelectorLaysIconsOutInRowsAndReportsTappedIcon() {
		Drawable[] icons = icons(7);
		IconSelectorView v = new IconSelectorView(act);
		v.setIcons(icons);
		v.setDelegate(new IconSelectorView.Delegate() {
			public void onSelect(IconSelectorView s, int i) { log.add("select " + i); }
			public void onDelete(IconSelectorView s, int i) { log.add("delete " + i); }
		});
		// 20 px icons with 5 px gaps: five fit in 122 px (the class's own example), so two rows
		v.measure(exactly(122), ANY);
		assertEquals(45, v.getMeasuredHeight());
		v.layout(0, 0, 122, 45);
		assertEquals(new Rect(0, 0, 20, 20), icons[0].getBounds());
		assertEquals(new Rect(25, 25, 45, 45), icons[6].getBounds());
		// x=85 falls in column 3 (75 to 95) of row 1: select 3.
		tap(v, 85, 10);
		v.setDeleting(true);
		// In deleting mode (35,35) hits icon 6; (110,35) would be index 9, beyond the seven icons,
		// so nothing is reported.
		tap(v, 35, 35);
		tap(v, 110, 35); // past the last icon
		assertEquals(Arrays.asList("select 3", "delete 6"), log);
	}

	@Test
	public void iconSelectorMeasuresWithoutIconsAndTakesIconsLate() {
		Drawable[] icons = icons(7);
		IconSelectorView v = new IconSelectorView(act);
		v.measure(ANY, ANY);
		// With no icons the view has no height.
		assertEquals(0, v.getMeasuredHeight());
		v.measure(exactly(120), ANY);
		v.layout(0, 0, 120, 0);
		// icons given after the layout: five columns at once (five icons and four gaps take 120 px)
		// and a new layout for the second row
		v.setIcons(icons);
		// Setting icons after layout both requests a new layout and places the icons at once.
		assertTrue(v.isLayoutRequested());
		assertEquals(new Rect(25, 25, 45, 45), icons[6].getBounds());
		v.measure(exactly(120), ANY);
		assertEquals(45, v.getMeasuredHeight());
		// narrower than one icon: one column of seven
		v.measure(exactly(15), ANY);
		// A width narrower than one icon still gives one column: 7*20 + 6*5 = 170.
		assertEquals(7 * 20 + 6 * 5, v.getMeasuredHeight());
	}

	@Test
	public void bitmapViewRotatesItsPictureAndScalesItDown() {
		BitmapView v = new BitmapView(act);
		v.setBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
		// Called by reflection because rotateFace is not public; 40x20 becomes 20x40.
		assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(v, "rotateFace"));
		assertEquals(20, v.getBitmap().getWidth());
		assertEquals(40, v.getBitmap().getHeight());
		// the step rotateFace falls back on when out of memory
		ReflectionHelpers.callInstanceMethod(v, "scaleDown", ClassParameter.from(int.class, 2));
		// scaleDown(2) halves both sides: 20x40 becomes 10x20.
		assertEquals(10, v.getBitmap().getWidth());
		assertEquals(20, v.getBitmap().getHeight());
	}

	@Test
	public void barMenuSizesButtonsToItsWidthAndReportsClicks() throws IOException {
		BarMenu menu = new BarMenu(act);
		FrameLayout parent = new FrameLayout(act);
		parent.addView(menu, new FrameLayout.LayoutParams(-1, -2));
		menu.addItem(R.drawable.bottom_save, "one", "a");
		menu.addItem("model/model1.png", "two", "b");
		menu.addItem(R.drawable.bottom_share, "three", "c");
		// rowReady turns the items added so far into one row; each item's third argument is its
		// id.
		menu.rowReady();
		BarButton two = (BarButton) ((ViewGroup) menu.getChildAt(0)).getChildAt(1);
		float size = two.getTextSize();
		menu.setTextColor(Color.RED);
		assertEquals(Color.RED, two.getCurrentTextColor());
		// Changing the colour must leave the text size as it was.
		assertEquals(size, two.getTextSize(), 0);
		// the 400x300 asset sets the aspect; three buttons share 300 px, each icon a 100x75 box
		// under the 10 px padding, above the label
		parent.measure(exactly(300), ANY);
		parent.layout(0, 0, 300, parent.getMeasuredHeight());
		assertEquals(100, two.getWidth());
		assertEquals(10 + 75, two.getCompoundPaddingTop());
		Bitmap shot = shot(two);
		// Row 9 lies in the padding and is transparent. The icon box's corners (0,10) and (99,84)
		// are opaque; the & of the two alphas is 255 only if both are.
		assertEquals(0, Color.alpha(shot.getPixel(50, 9)));
		assertEquals(255, Color.alpha(shot.getPixel(0, 10)) & Color.alpha(shot.getPixel(99, 84)));
		// The delegate receives the id given to addItem, here "b".
		menu.delegate = (m, b, id) -> log.add("pressed " + id);
		two.performClick();
		assertEquals(Arrays.asList("pressed b"), log);
	}

	@Test
	public void barMenuBuiltInCodeTakesItsRowBeforeItIsAttached() {
		BarMenu menu = new BarMenu(act);
		menu.addItem(R.drawable.bottom_save, "one", "a");
		menu.rowReady();
		// The row is built even before the menu has a parent.
		assertEquals(1, ((ViewGroup) menu.getChildAt(0)).getChildCount());
	}

	@Test
	public void menuRowsKeepOneTitleThatTakesNewText() {
		com.selverel.virtualdentistshare.widgets_modified.BarMenu menu = new com.selverel.virtualdentistshare.widgets_modified.BarMenu(act);
		menu.setHeight(40);
		menu.setTitle("first", 12, Color.WHITE);
		menu.setTitle("second", 12, Color.WHITE);
		menu.addItem(R.drawable.bottom_save, "one");
		menu.rowReady();
		menu.addItem(R.drawable.bottom_share, "two");
		menu.rowReady();
		// The title row and two item rows; a second setTitle reuses the title row.
		assertEquals(3, menu.getChildCount());
		ViewGroup title = (ViewGroup) menu.getChildAt(0);
		assertEquals(1, title.getChildCount());
		assertEquals("second", ((TextView) title.getChildAt(0)).getText().toString());
	}

	@Test
	public void bottomMenuReportsTappedSlotAndHighlightsIt() {
		BottomMenuView menu = new BottomMenuView(act, Robolectric.buildAttributeSet().build());
		menu.menuCallback = slot -> log.add("slot " + slot);
		// Four slots over 400 px make each slot 100 wide, so x=250 is slot 2.
		menu.set(4, 400, 100);
		menu.measure(exactly(400), ANY);
		assertEquals(100, menu.getMeasuredHeight());
		menu.layout(0, 0, 400, 100);
		Bitmap idle = shot(menu);
		tap(menu, 250, 50);
		// Pressed on slot 0 and released on slot 3, so no slot is reported.
		drag(menu, 50, 50, 350, 50); // released on another slot: no click
		long t = SystemClock.uptimeMillis();
		// A lone DOWN on slot 1 highlights without reporting, so only "slot 2" is logged.
		dispatch(menu, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 50, 0));
		Bitmap pressed = shot(menu);
		assertEquals(Arrays.asList("slot 2"), log);
		// the highlight circle (14% of the width) sits on slot 1 only
		int changed = 0;
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 100; y++)
				if (idle.getPixel(x, y) != pressed.getPixel(x, y)) {
					changed++;
					// 14% of 400 is 56, so every changed pixel lies within 28 of slot 1's centre
					// (150,50).
					assertTrue(x + "," + y, Math.abs(x - 150) <= 28 && Math.abs(y - 50) <= 28);
				}
		assertTrue(changed > 100);
	}

	@Test
	public void horizontalSeekBarTakesRangeFromAttributesAndFollowsDrag() {
		horizontalSeekBar bar = new horizontalSeekBar(act, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.min, "10").addAttribute(R.attr.max, "20").addAttribute(R.attr.value, "12").build());
		bar.setDelegate(new SeekBarEx.OnSeekBarExChangeListener() {
			public void onStartTrackingTouch(SeekBarEx s) { log.add("start"); }
			public void onStopTrackingTouch(SeekBarEx s) { log.add("stop"); }
			public void onSeekChanged(SeekBarEx s, double value, boolean uiOnly) { log.add("value " + value); }
		});
		// a 24 px thumb leaves a 200 px track from x=12
		bar.measure(exactly(224), exactly(32));
		bar.layout(0, 0, 224, 32);
		// x=12 maps to 10, x=112 maps to 10+100/200*10 = 15, and x=400 is clamped to 20. DOWN logs
		// start and UP logs stop.
		drag(bar, 12, 16, 112, 16, 400, 16);
		assertEquals(Arrays.asList("start", "value 10.0", "value 15.0", "value 20.0", "stop"), log);
	}

	@Test
	public void mainDrawableShowsAdjustRegionAndDragsNearestPoint() {
		MainDrawable d = new MainDrawable(act);
		Bitmap photo = face(400, 300);
		d.setImg(new BitmapDrawable(act.getResources(), photo));
		d.toAdjust(true);
		Bitmap shot = draw(d, 400, 300);
		Vector2D[] pts = d.getBoundsPoints();
		// Bounds points are fractions of the picture, so point 2 is drawn red at x*400, y*300.
		assertEquals(Color.RED, shot.getPixel((int) (pts[2].x * 400), (int) (pts[2].y * 300)));
		// translucent green over the mouth, the photo elsewhere
		assertTrue(Color.green(shot.getPixel(200, 150)) > Color.green(photo.getPixel(200, 150)));
		assertEquals(photo.getPixel(200, 295), shot.getPixel(200, 295));
		float x = pts[2].x, y = pts[2].y;
		// DOWN 6 px off point 2 picks it as the nearest. The move of (20,15) px is 0.05 of 400 and
		// of 300.
		d.setTouchEvent(new float[] { x * 400 + 6, y * 300 + 6 }, MotionEvent.ACTION_DOWN);
		d.setTouchEvent(new float[] { x * 400 + 26, y * 300 + 21 }, MotionEvent.ACTION_MOVE);
		d.setTouchEvent(new float[] { 400, 300 }, MotionEvent.ACTION_MOVE); // too long a step: dropped
		d.setTouchEvent(new float[] { 400, 300 }, MotionEvent.ACTION_UP);
		assertEquals(x + 0.05f, pts[2].x, 1e-4);
		// Only the first move counts, so the point ends 0.05 further on both axes.
		assertEquals(y + 0.05f, pts[2].y, 1e-4);
	}

	@Test
	public void vector2DReadsBackItsOwnString() {
		Vector2D v = new Vector2D();
		// The round trip must keep a negative value and a small exponent exactly.
		v.fromString(new Vector2D(-1.5f, 2e-5f).toString());
		assertEquals(new Vector2D(-1.5f, 2e-5f), v);
	}

	@Test
	public void buttonDrawableHighlightsWhilePressedAndFadesOut() throws InterruptedException {
		// Black at rest and white while pressed. After release the first frame is still white.
		ButtonDrawable d = new ButtonDrawable();
		d.baseColor = Color.BLACK;
		d.toColor = Color.WHITE;
		d.setBounds(0, 0, 40, 40);
		assertEquals(Color.BLACK, draw(d, 40, 40).getPixel(20, 20));
		d.setState(new int[] { android.R.attr.state_pressed });
		assertEquals(Color.WHITE, draw(d, 40, 40).getPixel(20, 20));
		d.setState(new int[0]);
		// each frame shows what the one before left: after an idle frame 1 - 4/60, mixed as 239/256
		assertEquals(Color.WHITE, draw(d, 40, 40).getPixel(20, 20));
		assertEquals(0xFFEEEEEE, draw(d, 40, 40).getPixel(20, 20));
		// frames at least 20 ms apart fade out by 4 per second: gone within 13
		for (int frame = 0; frame < 16; frame++) {
			Thread.sleep(20);
			draw(d, 40, 40);
		}
		assertEquals(Color.BLACK, draw(d, 40, 40).getPixel(20, 20));
		assertFalse(d.animating);
	}

	@Test
	public void separatorDrawableHighlightsPartChosenByLevel() {
		// Three parts over 90 px are 30 wide, with black separators at 30 and 60. Level 2 paints
		// the middle part with the second drawable, and level 0 leaves it in the first.
		SeparatorDrawable d = new SeparatorDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.GREEN), 3);
		d.setBounds(0, 0, 90, 20);
		d.setLevel(2);
		Bitmap b = draw(d, 90, 20);
		int[] expected = { Color.BLUE, Color.BLACK, Color.GREEN, Color.BLACK, Color.BLUE };
		int[] xs = { 15, 30, 45, 60, 75 };
		for (int i = 0; i < xs.length; i++)
			assertEquals("x=" + xs[i], expected[i], b.getPixel(xs[i], 10));
		d.setLevel(0);
		assertEquals(Color.BLUE, draw(d, 90, 20).getPixel(45, 10));
	}

	@Test
	public void separatorDrawableTakesBoundsBeforeItsParts() {
		// Bounds set before the background and part count must still place the separators, here at
		// x=30.
		SeparatorDrawable d = new SeparatorDrawable();
		d.setBounds(0, 0, 90, 20);
		d.setBgNormal(new ColorDrawable(Color.BLUE));
		d.setParts(3);
		Bitmap b = draw(d, 90, 20);
		assertEquals(Color.BLACK, b.getPixel(30, 10));
		assertEquals(Color.BLUE, b.getPixel(45, 10));
	}

	@Test
	public void reloadableBitmapDrawableFromBitmapHasItsSizeAndCopiesDrawIt() {
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		// The intrinsic size comes from the bitmap; the duplicate draws the same pixels and keeps
		// that size.
		ReloadableBitmapDrawable d = new ReloadableBitmapDrawable(bmp);
		assertEquals(40, d.getIntrinsicWidth());
		assertEquals(30, d.getIntrinsicHeight());
		ReloadableBitmapDrawable copy = d.duplicate();
		copy.setBounds(0, 0, 40, 30);
		assertEquals(Color.RED, draw(copy, 40, 30).getPixel(20, 15));
		assertEquals(30, copy.getIntrinsicHeight());
	}

	@Test
	public void accDrawablePinchScalesAndPansByEachMove() {
		// The last argument is the centre that the pinch test maps through the matrix.
		AccDrawable d = new AccDrawable(act, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), null, new Vector2D(100, 50));
		Matrix screen = new Matrix();
		d.onTouch(fingers(MotionEvent.ACTION_DOWN, 50, 50), screen);
		// Second finger down at 150, so the fingers start 100 apart.
		d.onTouch(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 50, 150, 50), screen);
		d.onTouch(fingers(MotionEvent.ACTION_MOVE, 25, 50, 175, 50), screen); // 100 apart to 150
		assertEquals(1.5f, d.totScale, 1e-4f);
		d.onTouch(fingers(MotionEvent.ACTION_MOVE, 35, 60, 185, 60), screen); // the middle moves by (10, 10)
		float[] centre = { 100, 50 };
		d.matrix.mapPoints(centre);
		// The scale stays 1.5 while the pinch midpoint moves (10,10), so the centre (100,50) maps
		// to (110,60).
		assertArrayEquals(new float[] { 110, 60 }, centre, 1e-3f);
	}

	@Test
	public void matrixDrawableWithoutBaseImageDrawsNothing() {
		MatrixDrawable d = new MatrixDrawable(null, null, 20, 20);
		// With no base image nothing is drawn, so the pixel keeps alpha 0.
		assertEquals(0, Color.alpha(draw(d, 40, 40).getPixel(20, 20)));
	}

	@Test
	public void operationQueueRunsWeightedOperationsAndDrainsOnCancel() {
		OperationQueue q = new OperationQueue();
		q.addStatusListener(new OperationQueue.OperationStatus() {
			public void onStartedRunning(OperationQueue queue) { log.add("started on main " + onMain()); }
			public void onProgressChanged(OperationQueue queue, double p) { log.add("progress " + p); }
			public void onFinishedRunning(OperationQueue queue, boolean canceled) { log.add("finished " + canceled + " on main " + onMain()); }
		});
		// Weights 1 and 3 give progress 1/4 = 0.25 after the first operation and 1.0 at the end.
		// The listener callbacks arrive on the main thread.
		q.addOperation(() -> log.add("one"), 1);
		q.addOperation(() -> log.add("two"), 3);
		q.runNow();
		assertEquals(Arrays.asList("started on main true", "progress 0.0", "one", "progress 0.25", "two",
				"progress 1.0", "finished false on main true"), log);

		log.clear();
		AtomicBoolean release = new AtomicBoolean();
		q.addOperation(() -> {
			log.add("slow");
			while (!release.get())
				Thread.yield();
		}, 1);
		q.addOperation(() -> log.add("skipped"), 1);
		// The third argument makes this operation run even after cancel, while the plain "skipped"
		// one is dropped.
		q.addOperation(() -> log.add("must run"), 0, true);
		q.runInBackground();
		idleUntil(() -> log.contains("slow"));
		// Cancel arrives while "slow" spins; releasing it lets the worker reach the end, which
		// reports canceled true and resets progress to 0.
		q.cancel();
		release.set(true);
		idleUntil(() -> !q.isRunning());
		log.removeIf(s -> s.startsWith("progress")); // posted from the worker, so in no fixed place
		assertEquals(Arrays.asList("started on main true", "slow", "must run", "finished true on main true"), log);
		assertEquals(0.0, q.getProgress(), 0);
	}

	@Test
	public void operationQueueListenerMayRemoveItselfWhenFinished() {
		OperationQueue q = new OperationQueue();
		q.addStatusListener(new OperationQueue.OperationStatus() {
			public void onStartedRunning(OperationQueue queue) {}
			public void onProgressChanged(OperationQueue queue, double p) {}
			public void onFinishedRunning(OperationQueue queue, boolean canceled) {
				log.add("finished");
				// Removing itself inside onFinishedRunning must not disturb the dispatch, and the
				// second run then logs no "finished".
				queue.removeStatusListener(this);
			}
		});
		q.addOperation(() -> log.add("one"), 1);
		q.runNow();
		q.addOperation(() -> log.add("two"), 1);
		q.runNow();
		assertEquals(Arrays.asList("one", "finished", "two"), log);
	}

	@Test
	public void restartableThreadRunsAgainWhenStartedWhileRunning() {
		List<Boolean> passes = Collections.synchronizedList(new ArrayList<Boolean>());
		RestartableThread t = new RestartableThread() {
			@Override
			public void doInThread() {
				passes.add(onMain());
				long end = System.currentTimeMillis() + 10000;
				// The first pass spins until it is cancelled or 10 s pass. The second start ends
				// it promptly and then a second pass runs; both passes run off the main thread.
				while (passes.size() == 1 && !isCanceled() && System.currentTimeMillis() < end)
					Thread.yield();
			}
		};
		t.start();
		t.start();
		t.waitTillFinished();
		assertEquals(Arrays.asList(false, false), passes);
		assertFalse(t.isRunning());
	}

	@Test
	public void restartableThreadEndsAPassThatThrowsAndStartsAgain() {
		RestartableThread t = new RestartableThread() {
			@Override
			public void doInThread() {
				log.add("pass");
				if (log.size() == 1) {
					// The handler catches the exception that ends the first pass, so the test sees
					// its message instead of a crash.
					Thread.currentThread().setUncaughtExceptionHandler((th, e) -> log.add(e.getMessage()));
					throw new IllegalStateException("failed");
				}
			}
		};
		t.start();
		idleUntil(() -> log.contains("failed"));
		// A thrown pass leaves the thread not running, and start runs a new pass.
		assertFalse(t.isRunning());
		t.start();
		t.waitTillFinished();
		assertEquals(Arrays.asList("pass", "failed", "pass"), log);
	}

	@Test
	public void threadUtilsCallsMethodByNameOnMainLaterOrOnNewThread() throws InterruptedException {
		CountDownLatch calls = new CountDownLatch(2);
		ThreadUtils.callOnMain(calls, "countDown", 500);
		// Nothing at 499 ms; the call by name comes at exactly 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertEquals(2, calls.getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, calls.getCount());
		// beginThread returns the new Thread, so join waits for its countDown call.
		ThreadUtils.beginThread(calls, "countDown").join();
		assertEquals(0, calls.getCount());
	}

	@Test
	public void faceDetectorFindsNoFaceInPlainImageAndDrawsBox() {
		Bitmap photo = face(201, 150);
		Bitmap even = FaceDetectorUtils.getSuitableBitmap(photo);
		// A width of 201 becomes an even 200 in RGB_565.
		assertEquals("200 RGB_565", even.getWidth() + " " + even.getConfig());
		// no face in this picture (nor a detector behind FaceDetector here)
		assertNull(FaceDetectorUtils.findFaceBox(photo));
		assertNull(FaceDetectorUtils.findAllFaces(photo));
		// Searching must not recycle the caller's picture.
		assertFalse(photo.isRecycled());
		MFRect box = new MFRect();
		box.x = 60;
		box.y = 45;
		box.width = 80;
		box.height = 100;
		// The box outline passes through each edge's midpoint, and the box's centre is left as it
		// was.
		FaceDetectorUtils.drawBox(photo, box);
		Bitmap plain = face(201, 150);
		for (int[] edge : new int[][] { { 60, 100 }, { 140, 100 }, { 100, 45 }, { 100, 145 } })
			assertNotEquals(plain.getPixel(edge[0], edge[1]), photo.getPixel(edge[0], edge[1]));
		assertEquals(plain.getPixel(100, 100), photo.getPixel(100, 100));
	}

	@Test
	public void jniHelperFindsAssetsByLeafNameAndMeasuresText() throws IOException {
		JNIHelper h = JNIHelper.init(act);
		// assetExists needs the full path, while findAsset resolves a leaf name to it and gives
		// null when there is no match.
		assertTrue(h.assetExists("model/model1.png"));
		assertFalse(h.assetExists("model1.png"));
		h.assetsArray = h.allAssets("");
		assertTrue(Arrays.asList(h.assetsArray).containsAll(Arrays.asList("model/model1.png", "points/default_points.xml")));
		assertEquals("model/model1.png", h.findAsset("model1.png"));
		assertNull(h.findAsset("model9.png"));
		Bitmap model = h.loadBitmap("model1.png");
		assertEquals(400 * 300, model.getWidth() * model.getHeight());
		byte[] xml = IOUtils.toByteArray(act.getAssets().open("points/default_points.xml"));
		// loadString and loadBinary must return the asset's exact bytes.
		assertEquals(new String(xml), h.loadString("default_points.xml"));
		assertArrayEquals(xml, h.loadBinary("points/default_points.xml"));
		assertEquals("img/a~ipad.png", h.padString("img/a.png"));
		int line = h.getTextHeight("Hello", 300);
		// Three lines measure about three times one line, within half a line.
		assertEquals(3 * line, h.getTextHeight("Hello\nthere\nyou", 300), line / 2);
		Bitmap text = h.drawText("Hello", 300, line);
		assertFalse(text.sameAs(Bitmap.createBitmap(300, line, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void cpuInfoReadsProcCpuinfo() throws IOException {
		String cat = CPUInfo.getCPUCat();
		assertEquals(new String(Files.readAllBytes(Paths.get("/proc/cpuinfo"))), cat);
		// only what follows a colon names the core
		String values = cat.toLowerCase(Locale.US).replaceAll("(?m)^[^:\n]*:", "");
		String arch = CPUInfo.getArchitecture();
		// With no architecture found, no known architecture word may appear among the values.
		// Otherwise the result must appear among them, except for armv7.
		if (arch == null)
			assertFalse(values.matches("(?s).*(armv|cortex|x86|mips).*"));
		else
			assertTrue(values.contains(arch) || arch.equals("armv7"));
	}

	@Test
	public void filePathsHandlesExtensionsAndDeletesBaseNames() throws IOException {
		// Only the leaf name's dots count: everything from its first dot is replaced. A name that
		// starts with a dot has no extension.
		assertEquals("dir.v2/photo.png", FilePaths.setExtension("dir.v2/photo.tar.gz", ".png"));
		assertEquals("tar.gz", FilePaths.getExtension("dir.v2/a.tar.gz"));
		assertNull(FilePaths.getExtension("dir/.bashrc"));
		File dir = new File(act.getCacheDir(), "shots");
		dir.mkdirs();
		for (String name : new String[] { "IMG.png", "img", "img.tmp.jpg", "other.jpg" })
			new File(dir, name).createNewFile();
		// img.jpg removes files whose base name is img regardless of case (IMG.png and img), but
		// not img.tmp.jpg.
		assertEquals(2, FilePaths.deleteBaseNames(new File(dir, "img.jpg").getPath()));
		String[] left = dir.list();
		Arrays.sort(left);
		assertArrayEquals(new String[] { "img.tmp.jpg", "other.jpg" }, left);
		// deleteDir removes the directory together with its files.
		assertTrue(FilePaths.deleteDir(dir));
		assertFalse(dir.exists());
		assertEquals(new File(act.getExternalFilesDir(null), "a/b.png"), FilePaths.getFile("a/b.png"));
		AppKeys.appContext = null;
		FilePaths.setContext(act);
		// setContext stores the application context, not the activity.
		assertSame(act.getApplicationContext(), AppKeys.getContext());
	}

	@Test
	public void galleryPickerIsStartedAndStoreLinkFollowsInstaller() {
		ShadowActivity shadow = shadowOf(act);
		GalleryUtils.startGalleryIntent(act);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(GalleryUtils.REQUEST_GALLERY, pick.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		assertEquals("Select Picture", pick.intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent content = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", content.getAction() + " " + content.getType());
		AppKeys.gotoAppStore(act, "com.example.app");
		assertEquals("market://details?id=com.example.app", shadow.getNextStartedActivity().getDataString());
		// Setting the store field switches the link scheme and adds these flags to the intent.
		AppKeys.getShared().appStore = AppKeys.AppStore.Samsung;
		AppKeys.gotoAppStore(act);
		Intent samsung = shadow.getNextStartedActivity();
		assertEquals("samsungapps://ProductDetail/com.selverel.virtualdentist", samsung.getDataString());
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES;
		assertEquals(flags, samsung.getFlags() & flags);
		// With this installer package set, autoDetectInstallStore returns true and selects the
		// matching store.
		act.getPackageManager().setInstallerPackageName("com.selverel.virtualdentist", "com.amazon.venezia");
		assertTrue(AppKeys.getShared().autoDetectInstallStore());
		assertEquals(AppKeys.AppStore.Amazon, AppKeys.getShared().appStore);
		AppKeys.gotoAppStore(act);
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.selverel.virtualdentist", shadow.getNextStartedActivity().getDataString());
		// no app takes the link nor the market fallback
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AppKeys.gotoAppStore(act);
		assertEquals("no app store found?", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void flurryChainRunOpensSessionOnCreateAndClosesItOnStop() {
		ChainRunnable run = Flurry.getActivityRun();
		// onCreate opens a Flurry session with the configured key, and onStop clears it.
		run.onCreate(act);
		assertEquals("YOUR_FLURRY_KEY", FlurryAgent.getSessionKey());
		run.onStop(act);
		assertNull(FlurryAgent.getSessionKey());
	}

	@Test
	public void progressDialogEndsWithoutCallingTheCancelHandler() {
		GenrealDialog d = new GenrealDialog();
		d.processStart(act, true, dialog -> log.add("cancelled"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// processEnd dismisses after the looper runs. Dismissing is not cancelling, so the handler
		// never runs.
		d.processEnd();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Collections.emptyList(), log);
	}

	private static boolean onMain() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/** Runs the main looper (for a worker waiting on it) until done, 10 s at most. */
	private static void idleUntil(BooleanSupplier done) {
		// Checks the condition, fails after 10 s, then idles and yields so the worker can go on.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.yield()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A last idle delivers what was posted just before the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** n icons of 20 x 20 px. */
	private static Drawable[] icons(int n) {
		Drawable[] icons = new Drawable[n];
		for (int i = 0; i < icons.length; i++) {
			ShapeDrawable icon = new ShapeDrawable();
			icon.setIntrinsicWidth(20);
			icon.setIntrinsicHeight(20);
			icons[i] = icon;
		}
		return icons;
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	private void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		dispatch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// DOWN then UP 50 ms later at the same point.
		dispatch(v, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static Bitmap shot(View v) {
		// The view must already be laid out, or the zero width makes createBitmap throw.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static Bitmap draw(Drawable d, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The drawable draws at the bounds it already has; the bitmap only sets the size of the
		// canvas.
		d.draw(new Canvas(b));
		return b;
	}
}
