/*
 * Opens the first built-in model, applies each treatment through its menu, panel and strokes, and
 * compares the shown picture with the untouched one pixel by pixel. picture() draws every visible
 * BitmapView's drawable onto a 400x300 bitmap, so all checks are in picture coordinates. stroke()
 * maps picture points through the top view's matrix before dispatching them. Counts inside or
 * outside ellipses round (200,185) show whether an effect kept to the teeth, the gums or the
 * mouth. Undo and reset must bring back the earlier picture exactly.
 */
package com.selverel.virtualdentistshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.selverel.virtualdentist.R;
import com.selverel.virtualdentistshare.drawable.DrawablePoints;
import com.selverel.virtualdentistshare.utils.ColorPickerDialog;
import com.selverel.widgets.BitmapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 9-14: each treatment on the first built-in model (400x300: gums an ellipse round (200,185)
 * of 110x52, teeth one of 88x34), checked on the pixels the stacked BitmapViews show.
 */
@RunWith(RobolectricTestRunner.class)
public class TreatmentsTest extends AppDriver {
	/**
	 * The model's gum and teeth fills, expected back as exact pixels after drilling and filling.
	 */
	private static final int GUM = Color.rgb(0xB8, 0x40, 0x4E), TEETH = Color.rgb(0xF3, 0xEC, 0xD2);
	// tooth points of model 1 (points/default_points.xml, groups 0 and 1) in picture pixels
	private static final float[] UPPER = { 134, 174, 160, 170, 187, 168, 213, 168, 240, 170, 266, 174 };
	/**
	 * Same x positions as the upper row, with the y values mirrored below the mouth centre.
	 */
	private static final float[] LOWER = { 134, 196, 160, 200, 187, 202, 213, 202, 240, 200, 266, 196 };
	/**
	 * All stacked layers, bottom to top; this order decides which layer stroke() picks and the
	 * order picture() paints in.
	 */
	private static final int[] LAYERS = { R.id.bitmapview0, R.id.bitmapview1, R.id.bitmapview2, R.id.bitmapview3,
			R.id.bitmapview4, R.id.bitmapview5, R.id.bitmapview6, R.id.bitmapview7 };

	// ---------------------------------------------------------------- 9. braces

	@Test
	public void bracesSitOnTheChosenRowInsideTheMouth() {
		// The untouched model, kept as the baseline for every comparison.
		Bitmap plain = openModel();
		menu("BRACES");
		View bar = view(R.id.BarMenuBarces);

		click(bar, "METAL1");
		// The list dialog's items 0 to 3 are Upper, Lower, Full and None.
		option(0); // Upper
		Bitmap upper = picture();
		assertTrue(changedAt(plain, upper, UPPER) && unchangedAt(plain, upper, LOWER));
		// Nothing may change outside the 114x56 mouth ellipse.
		assertEquals(0, changed(plain, upper, 114, 56, false));
		click(bar, "COLOR");
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog && picker.isShowing());
		picker.dismiss();

		click(bar, "METAL2");
		option(1); // Lower
		Bitmap lower = picture();
		assertTrue(changedAt(plain, lower, LOWER) && unchangedAt(plain, lower, UPPER));
		click(bar, "COLOR");
		// With METAL2 chosen, the colour button refuses with a toast.
		assertEquals("Only Metal1 Can Set Color.", ShadowToast.getTextOfLatestToast());

		click(bar, "CLEAR");
		option(2); // Full
		Bitmap full = picture();
		assertTrue(changedAt(plain, full, UPPER) && changedAt(plain, full, LOWER));
		// a brace dragged out of the mouth is not drawn there
		stroke(134, 174, 100, 174, 60, 174);
		Bitmap dragged = picture();
		assertEquals(plain.getPixel(60, 174), dragged.getPixel(60, 174));
		assertEquals(0, changed(plain, dragged, 114, 56, false));

		click(bar, "METAL1");
		option(3); // None
		// Choosing None must restore the plain picture exactly.
		assertTrue(plain.sameAs(picture()));
	}

	@Test
	public void colorPickerTakesTheShadeShownUnderTheCrosshair() {
		openModel();
		menu("BRACES");
		click(view(R.id.BarMenuBarces), "COLOR");
		Dialog picker = ShadowDialog.getLatestDialog();
		// The picker's hue strip and main field are reached by the ids 3 and 4.
		View hue = picker.findViewById(3), main = picker.findViewById(4);
		// on the 320x470 display the field is 188 px high: its bottom shows black, its middle half
		// the brightness
		tap(main, 200, 187.5f);
		// The field's bottom row must give pure black.
		assertEquals(Color.BLACK, pick(picker));
		tap(main, 245, 94);
		int half = pick(picker);
		// Half brightness must stay far below white's sum of 765.
		assertTrue(light(half) < 300);
		tap(hue, 100, 10); // another hue, the same shade
		// Another hue must change the colour while keeping the shade dark.
		assertNotEquals(half, pick(picker));
		assertTrue(light(pick(picker)) < 300);
	}

	@Test
	public void fullBracesDragALowerBraceWhenNoUpperToothIsSet() {
		openModel();
		// Goes through the adjust wizard and deletes all six upper tooth points, then steps on to
		// its end.
		click(view(R.id.BottomMenu0), "ADJUST");
		view(R.id.next).performClick();
		for (int i = 0; i < UPPER.length / 2; i++)
			view(R.id.textview2).performClick(); // Delete Last Point
		for (int step = 2; step <= 4; step++)
			view(R.id.next).performClick();
		settle();
		menu("BRACES");
		click(view(R.id.BarMenuBarces), "METAL1");
		option(2); // Full
		DrawablePoints lower = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.viewcontrol,
				"bitmapViewControl"), "drawableBracesDown");
		// With no upper teeth, a downward stroke from the first lower tooth point must move the
		// lower brace, so its first point's y grows.
		float y = lower.points.get(0).y;
		stroke(134, 196, 134, 206, 134, 216);
		assertTrue(lower.points.get(0).y > y);
	}

	// ---------------------------------------------------------------- 10. whitening

	@Test
	public void whiteningTurnsOnlyTheTeethWhiterOrYellower() {
		Bitmap plain = openModel();
		menu("WHITENING");
		View panel = view(R.id.WidgetsWhitening);

		// Dragging the slider from the middle to 90% must lighten the centre and a lower-tooth
		// pixel beyond TEETH, leaving the gums and face untouched.
		slide(panel, 0.9f);
		Bitmap white = picture();
		assertTrue(light(white.getPixel(200, 185)) > light(TEETH) && light(white.getPixel(150, 200)) > light(TEETH));
		assertEquals(0, onGums(plain, white));
		assertEquals(0, changed(plain, white, 114, 56, false));

		// The switch is labelled with its current state, so clicking "ON" turns it off.
		click(panel, "ON"); // switched off
		assertTrue(plain.sameAs(picture()));
		click(panel, "OFF"); // and on again
		assertTrue(white.sameAs(picture()));

		slide(panel, 0.1f);
		Bitmap yellow = picture();
		// Yellowing shows as the blue channel falling more than 40 below the teeth colour.
		assertTrue(Color.blue(yellow.getPixel(200, 185)) < Color.blue(TEETH) - 40);
		assertEquals(0, onGums(plain, yellow));

		// Undo returns to the position before the last drag, not to the plain picture.
		undo(); // back to the first slider position
		assertTrue(white.sameAs(picture()));
	}

	// ---------------------------------------------------------------- 11. veneers

	@Test
	public void veneersGoToThePictureCentreInsideTheMouth() {
		Bitmap plain = openModel();
		menu("VENEERS");
		View panel = view(R.id.WidgetsVenners);

		press(panel, "buttonMid");
		Bitmap mid = picture();
		// Row 150 lies between the tooth ellipse's top (185 - 34) and the gum ellipse's top (185 -
		// 52), so the veneer covers gum there.
		assertEquals(0xFFFFFDF5, mid.getPixel(200, 150)); // the veneer's colour over the gum
		assertEquals(plain.getPixel(200, 131), mid.getPixel(200, 131)); // its top lies above the mouth
		assertEquals(0, changed(plain, mid, 114, 56, false));

		for (String button : new String[] { "buttonLeft", "buttonRight" }) {
			press(panel, button);
			Bitmap two = picture();
			assertFalse(mid.sameAs(two));
			// A second veneer must change the picture while row 129, above the mouth, stays plain.
			assertEquals(plain.getPixel(200, 129), two.getPixel(200, 129));
			assertEquals(0, changed(plain, two, 114, 56, false));
			undo(); // only the newest goes
			assertTrue(mid.sameAs(picture()));
		}
		// Undoing the middle veneer as well restores the plain picture.
		undo();
		assertTrue(plain.sameAs(picture()));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void veneerButtonsKeepTheirShapes() {
		openModel();
		menu("VENEERS");
		// Closing and reopening the panel relays it out, and the button shapes must survive that.
		menu("VENEERS"); // closed and opened again
		menu("VENEERS");
		View panel = view(R.id.WidgetsVenners);
		int h = ((View) ReflectionHelpers.getField(panel, "buttonGroup")).getHeight();
		assertEquals(h * 80 / 127, ((View) ReflectionHelpers.getField(panel, "buttonLeft")).getWidth());
		assertEquals(h * 80 / 94, ((View) ReflectionHelpers.getField(panel, "buttonMid")).getWidth());
		assertEquals(h * 80 / 127, ((View) ReflectionHelpers.getField(panel, "buttonRight")).getWidth());
	}

	// ---------------------------------------------------------------- 12. drill and fill

	@Test
	public void drillAndFillStrokesStayInsideTheMouth() {
		Bitmap plain = openModel();
		menu("FILLING");

		view(R.id.filling_btDrill).performClick();
		// The stroke runs from skin through gum into teeth; drill leaves the darkest colour met,
		// so a tooth pixel turns GUM.
		stroke(200, 100, 200, 120, 200, 140, 200, 160, 200, 180, 200, 200); // skin, gum, teeth
		Bitmap drilled = picture();
		assertEquals(GUM, drilled.getPixel(200, 190)); // the darkest colour met
		assertEquals(0, changed(plain, drilled, 114, 56, false));

		view(R.id.filling_btFill).performClick();
		// From teeth out through gum to skin; fill leaves the brightest colour met, so a gum pixel
		// at x 100 turns TEETH.
		stroke(150, 190, 130, 190, 110, 190, 100, 190, 80, 190); // teeth, gum, skin
		Bitmap filled = picture();
		assertEquals(TEETH, filled.getPixel(100, 190)); // the brightest colour met
		assertEquals(0, changed(plain, filled, 114, 56, false));

		// Undo removes only the fill stroke; Clear then removes the drill stroke as well.
		undo();
		assertTrue(drilled.sameAs(picture()));
		click(view(R.id.WidgetsFilling), "Clear");
		assertTrue(plain.sameAs(picture()));
	}

	@Test
	public void drillStrokeUnderTheFingerKeepsTheCanvasClip() {
		openModel();
		menu("FILLING");
		view(R.id.filling_btDrill).performClick();
		// Points are mapped into the layer's view space through its private matrix field before
		// being dispatched.
		BitmapView layer = view(R.id.bitmapview1);
		float[] p = { 150, 190, 250, 190 };
		((Matrix) ReflectionHelpers.getField(layer, "matrix")).mapPoints(p);
		long t = SystemClock.uptimeMillis();
		dispatch(layer, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		dispatch(layer, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
		// the stroke drawn where only the left half may be painted, then more drawing on that canvas
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// Only the left half is clipped in. After the drawable draws, drawColor must still respect
		// that clip: (20,20) turns blue while (240,190) stays transparent.
		c.clipRect(0, 0, 200, 300);
		layer.getDrawable().draw(c);
		c.drawColor(Color.BLUE);
		assertEquals(Color.BLUE, b.getPixel(20, 20));
		assertEquals(0, b.getPixel(240, 190));
	}

	// ---------------------------------------------------------------- 13. gum bleaching

	@Test
	public void gumBleachingLightensTheGumsWithASoftEdge() {
		Bitmap plain = openModel();
		menu("GUM BLEACHING");

		slide(view(R.id.WidgetsGumBleaching), 0.9f);
		Bitmap bleached = picture();
		// Row 142 lies deeper in the gum than row 135; both must be lighter than GUM, and the
		// deeper one lighter still.
		int deep = light(bleached.getPixel(200, 142)), rim = light(bleached.getPixel(200, 135));
		assertTrue(deep > rim && rim > light(GUM));
		assertNotEquals(plain.getPixel(200, 130), bleached.getPixel(200, 130)); // feathered past the edge
		// The 84x30 ellipse covers the teeth and the region outside 126x68 is face; neither may
		// change.
		assertEquals(0, changed(plain, bleached, 84, 30, true)); // teeth stay
		assertEquals(0, changed(plain, bleached, 126, 68, false)); // and the face

		slide(view(R.id.WidgetsGumBleaching), 0.3f);
		assertFalse(bleached.sameAs(picture()));
		// Undo returns to the 90% position, and a second undo returns to plain.
		undo(); // back to the first slider position
		assertTrue(bleached.sameAs(picture()));
		undo();
		assertTrue(plain.sameAs(picture()));
	}

	// ---------------------------------------------------------------- 14. gum reshaping

	@Test
	public void gumReshapingMovesTheGumLineUntilUndoOrReset() {
		Bitmap plain = openModel();
		menu("GUM RESHAPING");
		View panel = view(R.id.WidgetsGumReshaping);

		// a slow drag down on the upper gums
		float[] drag = new float[34];
		// Seventeen points down the centre column from y 140 to 300 in 10 px steps, settled one by
		// one by stroke().
		for (int i = 0; i < drag.length; i += 2) {
			drag[i] = 200;
			drag[i + 1] = 140 + i * 5;
		}
		stroke(drag);
		Bitmap dragged = picture();
		// The gum line must drop by more than one row.
		assertTrue(gumLine(dragged) > gumLine(plain) + 1);
		assertEquals(0, changed(plain, dragged, 114, 56, false));
		click(panel, "Reset");
		assertTrue(plain.sameAs(picture()));

		slide(panel, 1f);
		Bitmap full = picture();
		// A full slider pushes the gum line further than the drag did.
		assertTrue(gumLine(full) > gumLine(dragged));
		// Undo after moving to 75% must return to the full position exactly.
		slide(panel, 0.75f);
		undo();
		assertTrue(full.sameAs(picture()));
		click(panel, "Reset");
		assertTrue(plain.sameAs(picture()));
	}

	// ---------------------------------------------------------------- helpers

	private Bitmap openModel() {
		// Child 0 is the first built-in model; the picture is returned once its load has settled.
		start();
		((ViewGroup) activity.findViewById(R.id.gallery)).getChildAt(0).performClick();
		settle();
		return picture();
	}

	private void menu(String feature) {
		click(view(R.id.BottomMenu2), feature);
	}

	private void undo() {
		// Undo is reached by its label in the bottom menu.
		click(view(R.id.BottomMenu0), "UNDO");
	}

	private void tap(View v, float x, float y) {
		// A single DOWN with equal down and event times, enough for the picker's fields to take a
		// point.
		dispatch(v, MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** The colour the picker's Save button shows. */
	private int pick(Dialog picker) {
		// Finds the button by its text in the dialog's window and reads its ColorDrawable
		// background.
		return ((ColorDrawable) find(picker.getWindow().getDecorView(), "Save Color").getBackground()).getColor();
	}

	/** Taps an item of the list dialog on screen. */
	private void option(int which) {
		// Clicks the item of the latest list dialog, then settles so the choice is applied.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		settle();
	}

	private void press(View panel, String button) {
		((View) ReflectionHelpers.getField(panel, button)).performClick();
		settle();
	}

	/** Drags the panel's slider from its middle to the given fraction of its width. */
	private void slide(View panel, float to) {
		SeekBar bar = ReflectionHelpers.getField(panel, "seekBar");
		// Drags along the vertical middle, from half the width to the fraction given: for a 200 px
		// bar and 0.9, from x 100 to x 180.
		float y = bar.getHeight() / 2f;
		drag(bar, bar.getWidth() / 2f, y, bar.getWidth() * to, y);
	}

	/** A finger stroke through picture points on the top BitmapView, letting each move's work finish. */
	private void stroke(float... xy) {
		// The last visible layer in LAYERS order, which is the topmost.
		BitmapView top = null;
		for (int id : LAYERS)
			if (view(id).getVisibility() == View.VISIBLE)
				top = view(id);
		// The caller's array is cloned so mapPoints cannot alter it.
		float[] p = xy.clone();
		((Matrix) ReflectionHelpers.getField(top, "matrix")).mapPoints(p);
		long t = SystemClock.uptimeMillis();
		// The loop runs one step past the last pair. Step 0 is DOWN, i == p.length is UP at the
		// last point (j clamped to p.length - 2), and the rest are MOVE, 20 ms apart; three points
		// give DOWN, MOVE, MOVE, UP.
		for (int i = 0; i <= p.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == p.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			int j = Math.min(i, p.length - 2);
			dispatch(top, MotionEvent.obtain(t, t + i * 20, action, p[j], p[j + 1], 0));
			settle();
		}
	}

	/** What the stacked BitmapViews show, in picture pixels. */
	private Bitmap picture() {
		// The bitmap is the model's size, and drawables draw in picture coordinates, so no view
		// matrix applies here.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		for (int id : LAYERS) {
			BitmapView v = view(id);
			if (v.getVisibility() == View.VISIBLE && v.getDrawable() != null) {
				// save and restore keep one drawable's canvas changes from reaching the next.
				c.save();
				v.getDrawable().draw(c);
				c.restore();
			}
		}
		return b;
	}

	/** Pixels of a and b that differ inside (or outside) the ellipse rx by ry round the mouth centre. */
	private static int changed(Bitmap a, Bitmap b, float rx, float ry, boolean inside) {
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++) {
				// Normalised offsets: a point is inside when dx² + dy² ≤ 1; with rx 114, (314,185)
				// lies exactly on the edge.
				float dx = (x - 200) / rx, dy = (y - 185) / ry;
				if ((dx * dx + dy * dy <= 1) == inside && a.getPixel(x, y) != b.getPixel(x, y))
					n++;
			}
		return n;
	}

	/** Pixels changed on the gums, between the teeth and the gums' outer edge. */
	private static int onGums(Bitmap a, Bitmap b) {
		// Changes in the ring between the 108x50 ellipse and the 90x36 one.
		return changed(a, b, 108, 50, true) - changed(a, b, 90, 36, true);
	}

	private static boolean changedAt(Bitmap a, Bitmap b, float[] pts) {
		// Fails at the first unchanged point; an empty array counts as changed.
		for (int i = 0; i < pts.length; i += 2)
			if (a.getPixel((int) pts[i], (int) pts[i + 1]) == b.getPixel((int) pts[i], (int) pts[i + 1]))
				return false;
		return true;
	}

	private static boolean unchangedAt(Bitmap a, Bitmap b, float[] pts) {
		for (int i = 0; i < pts.length; i += 2)
			if (a.getPixel((int) pts[i], (int) pts[i + 1]) != b.getPixel((int) pts[i], (int) pts[i + 1]))
				return false;
		return true;
	}

	private static int light(int c) {
		// Sum of the three channels, from 0 to 765.
		return Color.red(c) + Color.green(c) + Color.blue(c);
	}

	/** The first row below the upper gum edge, at the centre column, that looks like tooth. */
	private static int gumLine(Bitmap b) {
		// Walks down the centre column from row 140 until green reaches 0xB0: GUM's 0x40 stays
		// below that and TEETH's 0xEC passes.
		int y = 140;
		while (Color.green(b.getPixel(200, y)) < 0xB0)
			y++;
		return y;
	}
}
