/*
 * Drives the app under Robolectric through the four-step adjust wizard that opens after a photo is
 * picked from the album. On step 1 the outline points are moved and the photo is panned, zoomed
 * and rotated. Steps 2 and 3 collect the upper and lower tap points, and step 4 tunes the teeth
 * mask and finalizes. Every test begins with newPhoto. The helpers read private fields of the view
 * control by reflection. Points are kept as fractions of the W×H photo and reach screen pixels
 * through bitmapview0's inner matrix.
 */
package com.selverel.virtualdentistshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selverel.math.Vector2D;
import com.selverel.utils.BitmapUtils;
import com.selverel.virtualdentist.R;
import com.selverel.virtualdentistshare.drawable.BitmapViewControl;
import com.selverel.virtualdentistshare.drawable.DrawableAdjustBounds;
import com.selverel.virtualdentistshare.drawable.DrawableMain;
import com.selverel.virtualdentistshare.drawable.DrawablePoints;
import com.selverel.virtualdentistshare.drawable.DrawableTeethMask;
import com.selverel.widgets.BitmapView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6-8: the four-step adjust wizard for a new album photo. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest extends AppDriver {
	/**
	 * Pixel size of the test photo; a stored point (fx, fy) lies at pixel (fx*W, fy*H).
	 */
	static final int W = 400, H = 300;
	/**
	 * All eight photo views, which must end a pan or zoom with the same transform.
	 */
	static final int[] STACK = { R.id.bitmapview0, R.id.bitmapview1, R.id.bitmapview2, R.id.bitmapview3,
			R.id.bitmapview4, R.id.bitmapview5, R.id.bitmapview6, R.id.bitmapview7 };

	/** Starts the app and picks a new photo from the album: the wizard opens on step 1. */
	void newPhoto() throws Exception {
		start();
		// Writes the image that face gives to a cache file, so its URI can stand in for the album
		// pick below.
		File file = writePng(face(W, H), new File(activity.getCacheDir(), "album.png"));
		view(R.id.album).performClick();
		// Answers the activity started by the album button as if the user had picked the file, so
		// the app gets its result without a real picker.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		settle();
		// Read only after settle, since the state change follows the result asynchronously.
		assertEquals(ViewControl.S_ADJUST, activity.viewcontrol.curState);
		assertEquals(1, step());
	}

	/**
	 * The wizard's private step counter, 1 to 4 while in S_ADJUST.
	 */
	int step() {
		return ReflectionHelpers.getField(activity.viewcontrol, "adjustStep");
	}

	<T> T control(String name) {
		BitmapViewControl bvc = ReflectionHelpers.getField(activity.viewcontrol, "bitmapViewControl");
		return ReflectionHelpers.getField(bvc, name);
	}

	Matrix matrix(int id) {
		Matrix m = new Matrix();
		((BitmapView) view(id)).getInnerTransformMatrix(m);
		return m;
	}

	/** Where the photo point (x, y), in parts of its size, is on the photo views. */
	float[] onScreen(float x, float y) {
		// Turns fractions into photo pixels before mapping, e.g. (0.5, 0.5) becomes (200, 150).
		float[] p = { x * W, y * H };
		matrix(R.id.bitmapview0).mapPoints(p);
		return p;
	}

	void tap(float x, float y) {
		float[] p = onScreen(x, y);
		drag(view(R.id.MainView), p[0], p[1]);
	}

	void next() {
		view(R.id.next).performClick();
		settle();
	}

	void back() {
		view(R.id.back).performClick();
		settle();
	}

	/** One touch event of the fingers at xy. */
	void touch(int action, float... xy) {
		// Sends one multi-touch event, with xy holding x, y pairs per finger, straight to
		// MainView.
		dispatch(view(R.id.MainView), fingers(action, xy));
	}

	static List<Vector2D> copy(List<Vector2D> pts) {
		// Snapshots each vector with new objects, so later edits to the live list leave the
		// snapshot as it was.
		List<Vector2D> ret = new ArrayList<Vector2D>();
		for (Vector2D v : pts)
			ret.add(new Vector2D(v));
		return ret;
	}

	/**
	 * Adds up the alpha byte of every pixel; >>> keeps each value in 0..255, so a fully opaque
	 * 10×10 bitmap gives 25500.
	 */
	static long alphaSum(Bitmap b) {
		long s = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				s += b.getPixel(x, y) >>> 24;
		return s;
	}

	@Test
	public void step1DragsPointsPansZoomsAndRotates() throws Exception {
		newPhoto();
		DrawableAdjustBounds bounds = control("drawableAdjustBounds");
		List<Vector2D> before = copy(bounds.points);
		Bitmap mouth = bounds.getMask();

		// two fingers spread apart and move down: every view zooms and pans alike, no point moves
		Matrix inverse = new Matrix();
		// The inverse takes the screen point (160, 200) back to photo pixels, so we can later
		// check where that photo spot lands.
		matrix(R.id.bitmapview0).invert(inverse);
		float[] under = { 160, 200 };
		inverse.mapPoints(under);
		// The view's current zoom, as the length that one photo pixel maps to.
		float scale = matrix(R.id.bitmapview0).mapRadius(1);
		touch(MotionEvent.ACTION_DOWN, 140, 200);
		// Second finger down, its pointer index 1 shifted into the action. The fingers start 40 px
		// apart around the midpoint (160, 200).
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 200, 180, 200);
		for (int i = 1; i <= 4; i++)
			touch(MotionEvent.ACTION_MOVE, 140 - 5 * i, 200 + 5 * i, 180 + 5 * i, 200 + 5 * i);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 220, 200, 220);
		// They end 80 px apart around (160, 220), so the zoom doubles and the photo spot that was
		// under the midpoint moves 20 px down.
		touch(MotionEvent.ACTION_UP, 120, 220);
		settle();
		Matrix zoomed = matrix(R.id.bitmapview0);
		assertEquals(scale * 2, zoomed.mapRadius(1), 1e-3);
		zoomed.mapPoints(under);
		assertEquals(160, under[0], 0.01);
		assertEquals(220, under[1], 0.01);
		for (int id : STACK)
			assertEquals(zoomed, matrix(id));
		// A two-finger gesture moves no outline point.
		assertEquals(before, bounds.points);

		// one finger, a little off the top point, drags it 20 px left and 30 px up on the zoomed photo
		scale *= 2;
		Vector2D top = before.get(2);
		float[] p = onScreen(top.x, top.y);
		// Grabs 3 px right of the top point, which still picks it, then moves 20 px left and 30 px
		// up from there. At zoom 2 that is 20/2/400 = 0.025 of the width.
		drag(view(R.id.MainView), p[0] + 3, p[1], p[0] - 7, p[1] - 15, p[0] - 17, p[1] - 30);
		assertEquals(top.x - 20 / scale / W, bounds.points.get(2).x, 1e-4);
		assertEquals(top.y - 30 / scale / H, bounds.points.get(2).y, 1e-4);
		assertEquals(before.subList(0, 2), bounds.points.subList(0, 2));
		assertEquals(before.subList(3, 8), bounds.points.subList(3, 8));
		// the mouth mask now covers the photo where the point went
		int mx = (int) (bounds.points.get(2).x * W), my = (int) (bounds.points.get(2).y * H) + 3;
		// The mask taken before the drag is clear there and a fresh getMask is not, so the mask
		// must be fetched again after points move.
		assertEquals(0, mouth.getPixel(mx, my) >>> 24);
		assertTrue(bounds.getMask().getPixel(mx, my) >>> 24 > 0);

		// Rotate turns the photo a quarter clockwise
		assertEquals(View.VISIBLE, view(R.id.rotate).getVisibility());
		view(R.id.rotate).performClick();
		settle();
		Bitmap photo = face(W, H);
		Bitmap turned = ((DrawableMain) control("drawableMain")).getOriginImg();
		assertEquals(H, turned.getWidth());
		assertEquals(W, turned.getHeight());
		// A quarter turn clockwise sends photo pixel (x, y) to (H-1-y, x), e.g. (200, 140) to
		// (159, 200).
		for (int[] xy : new int[][] { { 200, 200 }, { 200, 140 }, { 50, 50 } })
			assertEquals(photo.getPixel(xy[0], xy[1]), turned.getPixel(H - 1 - xy[1], xy[0]));
	}

	@Test
	public void steps2And3TapTeethDeleteAndGoBack() throws Exception {
		newPhoto();
		DrawablePoints upper = control("drawableBracesUp"), lower = control("drawableBracesDown");
		next();
		assertEquals(2, step());
		// On steps 2 and 3, textview2 is the button that removes the last tapped point.
		assertEquals("Delete Last Point", ((TextView) view(R.id.textview2)).getText().toString());
		tap(0.4f, 0.57f);
		tap(0.5f, 0.58f);
		tap(0.6f, 0.57f);
		// Points come back through the inverse matrix with float error, so they are compared after
		// rounding to three decimals.
		assertEquals(Arrays.asList(new Vector2D(0.4f, 0.57f), new Vector2D(0.5f, 0.58f), new Vector2D(0.6f, 0.57f)),
				round(upper.points));
		view(R.id.textview2).performClick();
		assertEquals(Arrays.asList(new Vector2D(0.4f, 0.57f), new Vector2D(0.5f, 0.58f)), round(upper.points));

		next();
		assertEquals(3, step());
		tap(0.45f, 0.7f);
		tap(0.55f, 0.7f);
		// On step 3 the delete acts on the lower list only; the upper one keeps its two points.
		view(R.id.textview2).performClick();
		assertEquals(Arrays.asList(new Vector2D(0.45f, 0.7f)), round(lower.points));
		assertEquals(2, upper.points.size());

		back();
		assertEquals(2, step());
		back();
		assertEquals(1, step());
		// Back from step 1 leaves the wizard for the start screen when the photo came from the
		// album.
		back();
		assertEquals(ViewControl.S_START, activity.viewcontrol.curState);
		assertEquals(View.VISIBLE, view(R.id.album).getVisibility());
		assertEquals(View.GONE, view(R.id.next).getVisibility());
	}

	static List<Vector2D> round(List<Vector2D> pts) {
		List<Vector2D> ret = new ArrayList<Vector2D>();
		for (Vector2D v : pts)
			ret.add(new Vector2D(Math.round(v.x * 1000) / 1000f, Math.round(v.y * 1000) / 1000f));
		return ret;
	}

	@Test
	public void step4SliderFinalizeAndAdjustAgain() throws Exception {
		newPhoto();
		DrawablePoints bounds = control("drawableAdjustBounds");
		float[] p = onScreen(bounds.points.get(2).x, bounds.points.get(2).y);
		// Moves the top outline point 20 px up, so the outline checked below differs from the
		// default one.
		drag(view(R.id.MainView), p[0], p[1], p[0], p[1] - 10, p[0], p[1] - 20);
		List<Vector2D> outline = copy(bounds.points);
		next();
		tap(0.4f, 0.57f);
		tap(0.6f, 0.57f);
		next();
		tap(0.5f, 0.7f);
		tap(0.6f, 0.7f);
		List<Vector2D> upper = copy(((DrawablePoints) control("drawableBracesUp")).points);
		List<Vector2D> lower = copy(((DrawablePoints) control("drawableBracesDown")).points);
		next();
		assertEquals(4, step());
		assertEquals("Finalize", ((TextView) view(R.id.next)).getText().toString());

		// the preview follows the outline set on step 1; the slider sets how much of it counts as teeth
		DrawableTeethMask teeth = control("drawableTeethMask");
		Vector2D top = outline.get(2);
		// A pixel 5 rows below the moved top point must be in the preview, which shows that step 4
		// uses the step 1 outline.
		assertTrue(teeth.getPreview().getPixel((int) (top.x * W), (int) (top.y * H) + 5) >>> 24 > 0);
		View slider = view(R.id.SeekBarEx);
		assertEquals(View.VISIBLE, slider.getVisibility());
		// From the middle to three quarters; the preview must carry the same alpha total as the
		// mask after each move.
		drag(slider, slider.getWidth() / 2f, 10, slider.getWidth() * 0.75f, 10);
		long fewer = alphaSum(teeth.getMask());
		assertEquals(fewer, alphaSum(teeth.getPreview()));
		drag(slider, slider.getWidth() * 0.75f, 10, slider.getWidth() * 0.25f, 10);
		long more = alphaSum(teeth.getMask());
		// Moving the slider left, to one quarter, makes the teeth mask cover more.
		assertTrue(fewer + " < " + more, fewer < more);
		assertEquals(more, alphaSum(teeth.getPreview()));

		// Finalize: a new PNG of the photo in the files folder, a thumbnail, its points, the model screen
		ViewGroup gallery = view(R.id.gallery);
		int thumbs = gallery.getChildCount();
		next();
		assertEquals(ViewControl.S_MODEL, activity.viewcontrol.curState);
		// The files folder is expected to hold exactly one PNG after Finalize.
		File[] pngs = activity.getFilesDir().listFiles((d, n) -> n.endsWith(".png"));
		assertEquals(1, pngs.length);
		Bitmap saved = BitmapUtils.decodeFile(pngs[0].getPath(), null, 1200);
		assertEquals(face(W, H).getPixel(200, 200), saved.getPixel(200, 200));
		assertEquals(thumbs + 1, gallery.getChildCount());
		// allPts holds three lists per gallery photo (upper, lower, outline), so the new photo's
		// lists start at thumbs*3; with 2 earlier thumbnails they are slots 6, 7 and 8.
		int slot = thumbs * 3;
		assertEquals(upper, DrawablePoints.allPts.get(slot));
		assertEquals(lower, DrawablePoints.allPts.get(slot + 1));
		assertEquals(outline, DrawablePoints.allPts.get(slot + 2));

		// after another photo, the saved one reopens and ADJUST shows its points on step 1
		click(view(R.id.BottomMenu0), "NEW PHOTO");
		// Opening another photo first means ADJUST must reload the saved points instead of keeping
		// the live lists.
		gallery.getChildAt(0).performClick();
		click(view(R.id.BottomMenu0), "NEW PHOTO");
		gallery.getChildAt(thumbs).performClick();
		settle();
		click(view(R.id.BottomMenu0), "ADJUST");
		assertEquals(ViewControl.S_ADJUST, activity.viewcontrol.curState);
		assertEquals(1, step());
		assertEquals(outline, bounds.points);
		assertEquals(upper, ((DrawablePoints) control("drawableBracesUp")).points);
		assertEquals(lower, ((DrawablePoints) control("drawableBracesDown")).points);
		// Rotate is offered only for a new photo, not when a saved one is adjusted again.
		assertEquals(View.GONE, view(R.id.rotate).getVisibility());
		// Back from step 1 returns to the model screen it came from
		back();
		assertEquals(ViewControl.S_MODEL, activity.viewcontrol.curState);
		assertEquals(View.GONE, view(R.id.next).getVisibility());
	}
}
