/*
 * Tests the editing screen through AppDriver's start, click, drag, settle and view helpers. Each
 * test opens built-in model 0, whitens it, and then checks the bottom bar's compare, undo, save
 * and share buttons, the back key's path between screens, and the outline points written on exit
 * and read back on the next start. The helpers reach ViewControl's private BitmapViewControl and
 * its drawables by reflection, so renaming those fields breaks every test. Reference bitmaps are
 * copied before a step, so drawing on the live image later cannot change them. saved() counts the
 * PNGs that reached the public Pictures folder.
 */
package com.selverel.virtualdentistshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.math.Vector2D;
import com.selverel.utils.BitmapUtils;
import com.selverel.virtualdentist.R;
import com.selverel.virtualdentistshare.drawable.BitmapViewControl;
import com.selverel.virtualdentistshare.drawable.DrawableMain;
import com.selverel.virtualdentistshare.drawable.DrawablePoints;
import com.selverel.virtualdentistshare.utils.UndoControl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 15-20: the bottom bar on an edited picture, the back key, and the points kept on exit. */
@RunWith(RobolectricTestRunner.class)
public class EditingTest extends AppDriver {
	<T> T control(String name) {
		// Reads a private field of the BitmapViewControl owned by the activity's ViewControl. The
		// generic return type lets a caller assign the field to any type, so a wrong type only
		// fails at the cast where the value is used.
		BitmapViewControl bvc = ReflectionHelpers.getField(activity.viewcontrol, "bitmapViewControl");
		return ReflectionHelpers.getField(bvc, name);
	}

	DrawableMain main() {
		return control("drawableMain");
	}

	int state() {
		// Holds one of ViewControl's S_ constants, which the navigation test compares against.
		return activity.viewcontrol.curState;
	}

	void bar(String label) {
		// Clicks the entry with this label inside BottomMenu0, so the tests name bottom buttons by
		// the text they show.
		click(view(R.id.BottomMenu0), label);
	}

	/** The whitening slider moved to the given part of its length. */
	void whiten(float from, float to) {
		// The widget's seekBar field is read by reflection. The drag runs along its vertical
		// middle from from*width to to*width; on a 200 px bar, 0.5 to 0.9 drags from x=100 to
		// x=180.
		View slider = ReflectionHelpers.getField(view(R.id.WidgetsWhitening), "seekBar");
		float y = slider.getHeight() / 2f;
		drag(slider, slider.getWidth() * from, y, slider.getWidth() * to, y);
	}

	/** Built-in model 0 with its teeth whitened. */
	void edited() {
		start();
		((ViewGroup) view(R.id.gallery)).getChildAt(0).performClick();
		settle();
		click(view(R.id.BottomMenu2), "WHITENING");
		whiten(0.5f, 0.9f);
		// Every caller relies on this: if the whitening left the image unchanged, the compare and
		// undo checks could pass without doing anything.
		assertFalse(main().getCurImg().sameAs(main().getOriginImg()));
	}

	/** Metal braces on the upper teeth. */
	void braces() {
		click(view(R.id.BottomMenu2), "BRACES");
		click(view(R.id.BarMenuBarces), "METAL1");
		// Picks item 0 of the dialog that METAL1 opens; settle then lets the resulting work
		// finish.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
	}

	Bitmap shown() {
		// Draws DrawableMain at its own W x H into a new bitmap, so the test sees the frame that
		// would be shown (the original while comparing) rather than the stored current image.
		Bitmap b = Bitmap.createBitmap(main().W, main().H, Bitmap.Config.ARGB_8888);
		main().draw(new Canvas(b));
		return b;
	}

	File[] saved() {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Only files with this prefix and a .png ending count, so other files in Pictures do not
		// affect the counts. listFiles gives null for a missing folder, which becomes an empty
		// array so a length check reads 0.
		File[] files = pictures.listFiles((d, n) -> n.startsWith("Virtual_Destist_") && n.endsWith(".png"));
		return files == null ? new File[0] : files;
	}

	/**
	 * Counts differing pixels over a's size; b must be at least as large or getPixel throws.
	 */
	static int differ(Bitmap a, Bitmap b) {
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getPixel(x, y) != b.getPixel(x, y))
					n++;
		return n;
	}

	@Test
	public void compareShowsTheOriginalThenTheEdit() {
		edited();
		// Copied so the reference stays fixed even if the live bitmap is later drawn over.
		Bitmap edit = main().getCurImg().copy(Bitmap.Config.ARGB_8888, false);
		assertTrue(shown().sameAs(edit));
		// COMPARE toggles: the first press shows the original image, the second press shows the
		// edit again.
		bar("COMPARE");
		assertTrue(shown().sameAs(main().getOriginImg()));
		bar("COMPARE");
		assertTrue(shown().sameAs(edit));
	}

	@Test
	public void undoTakesBackTheLastChange() {
		edited();
		Bitmap first = main().getCurImg().copy(Bitmap.Config.ARGB_8888, false);
		// A second slider move gives two undo steps. The first UNDO returns to the state after the
		// first move, and the second returns to the original and empties undoList.
		whiten(0.9f, 0.6f);
		assertFalse(main().getCurImg().sameAs(first));
		bar("UNDO");
		assertTrue(main().getCurImg().sameAs(first));
		bar("UNDO");
		assertTrue(main().getCurImg().sameAs(main().getOriginImg()));
		assertTrue(UndoControl.undoList.isEmpty());
		// UNDO on an empty list must leave the original in place.
		bar("UNDO");
		assertTrue(main().getCurImg().sameAs(main().getOriginImg()));
	}

	@Test
	public void saveWritesTheEditedPictureWithItsOverlays() throws Exception {
		edited();
		braces();
		Bitmap before = main().getCurImg().copy(Bitmap.Config.ARGB_8888, false);
		// The button is clicked directly, without settling, so the progress dialog can be
		// inspected while the save is still pending.
		find(view(R.id.BottomMenu0), "SAVE").performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertEquals("Saving...", shadowOf((ProgressDialog) progress).getMessage().toString());
		settle();
		assertFalse(progress.isShowing());
		assertEquals(1, saved().length);
		// The third argument bounds the decoded size, as ImageRulesTest's decoding test shows.
		Bitmap file = BitmapUtils.decodeFile(saved()[0].getPath(), null, 1200);
		// Saving composes the overlays only into the file; the live image must not take the
		// braces.
		assertTrue(main().getCurImg().sameAs(before));
		// whitened where the braces leave the teeth bare, braces painted in elsewhere
		int braces = differ(file, before);
		// The file differs from the whitened image only where the braces are painted (over 100
		// pixels). It differs from the original more, because the file also carries the whitening.
		assertTrue(braces > 100);
		assertTrue(braces < differ(file, main().getOriginImg()));
	}

	@Test
	public void shareSavesThenSendsTheFile() {
		edited();
		braces();
		Bitmap before = main().getCurImg().copy(Bitmap.Config.ARGB_8888, false);
		bar("SHARE");
		assertEquals(1, saved().length);
		assertTrue(main().getCurImg().sameAs(before));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share image using", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.fromFile(saved()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void saveAndShareWithNoPictureCloseTheirDialog() {
		edited();
		// With no picture, both buttons must still close the progress dialog they open, and no
		// file may be written.
		activity.viewcontrol.clearAll();
		for (String label : new String[] { "SAVE", "SHARE" }) {
			bar(label);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		assertEquals(0, saved().length);
	}

	@Test
	public void bottomBarAndBackKeyMoveBetweenScreens() {
		edited();
		// NEW PHOTO goes back to the start screen, where the album button is shown.
		bar("NEW PHOTO");
		assertEquals(ViewControl.S_START, state());
		assertEquals(View.VISIBLE, view(R.id.album).getVisibility());
		// on the start screen any bottom button opens the current photo
		bar("SAVE");
		assertEquals(ViewControl.S_MODEL, state());
		assertEquals(0, saved().length);
		bar("ADJUST");
		assertEquals(ViewControl.S_ADJUST, state());
		// Entering ADJUST starts at step 1. Going one step on with next and then pressing back
		// returns to step 1.
		assertEquals(1, (int) ReflectionHelpers.getField(activity.viewcontrol, "adjustStep"));
		view(R.id.next).performClick();
		activity.onBackPressed();
		assertEquals(1, (int) ReflectionHelpers.getField(activity.viewcontrol, "adjustStep"));
		// Back from step 1 leaves ADJUST for the model screen, then goes to the start screen. Only
		// back on the start screen finishes the activity.
		activity.onBackPressed();
		assertEquals(ViewControl.S_MODEL, state());
		activity.onBackPressed();
		assertEquals(ViewControl.S_START, state());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitSavesThePointsAndTheNextStartLoadsThem() throws Exception {
		start();
		// A 400x300 face is written to the cache and returned as the album picker's result, as if
		// the user chose it.
		File photo = writePng(face(400, 300), new File(activity.getCacheDir(), "album.png"));
		view(R.id.album).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		settle();
		// Entry 2 of allPts is copied before the drag, so the assertion below proves the drag
		// moved the adjust outline.
		List<Vector2D> outline = new ArrayList<Vector2D>(DrawablePoints.allPts.get(2));
		drag(view(R.id.MainView), 100, 150, 100, 140, 100, 130);
		assertNotEquals(outline, ((DrawablePoints) control("drawableAdjustBounds")).points);
		outline = new ArrayList<Vector2D>(((DrawablePoints) control("drawableAdjustBounds")).points);
		// Four next clicks go through the remaining adjust steps; the new picture is then the last
		// child of the gallery.
		for (int step = 1; step <= 4; step++)
			view(R.id.next).performClick();
		settle();
		int index = ((ViewGroup) view(R.id.gallery)).getChildCount() - 1;
		// Destroying the activity writes points.xml to external storage. The tag number is
		// index*3+2, so gallery index 5 would need <pts17>.
		controller.pause().stop().destroy();
		File points = new File(Environment.getExternalStorageDirectory(), "points.xml");
		assertTrue(new String(Files.readAllBytes(points.toPath())).contains("<pts" + (index * 3 + 2) + ">"));
		// Clearing the in-memory points forces the second start to read them back from the file.
		DrawablePoints.allPts.clear();
		start();
		((ViewGroup) view(R.id.gallery)).getChildAt(index).performClick();
		settle();
		bar("ADJUST");
		// After reopening that gallery entry, the adjust outline must equal the dragged one.
		assertEquals(outline, ((DrawablePoints) control("drawableAdjustBounds")).points);
	}
}
