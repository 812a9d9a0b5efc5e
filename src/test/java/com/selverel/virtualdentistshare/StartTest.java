/*
 * Starts MainActivity through AppDriver and checks the start screen and every way a photo enters
 * the editor. Those ways are a built-in model, a camera shot, an album or gallery pick, and
 * deleting saved photos from the gallery strip. Activity results go in through Robolectric's
 * shadow, and settle() lets queued work finish before state is read from
 * activity.viewcontrol.curState. The loaded picture is reached by reflection: ViewControl's
 * bitmapViewControl, then its drawableMain's origin image. Content providers registered before
 * start() answer the media and album lookups the activity makes.
 */
package com.selverel.virtualdentistshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdView;
import com.selverel.libs.PhoneCameraHelper;
import com.selverel.utils.AppKeys;
import com.selverel.virtualdentist.R;
import com.selverel.virtualdentistshare.drawable.DrawableAdjustBounds;
import com.selverel.virtualdentistshare.drawable.DrawableMain;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-5: start, pick a model, take a photo, choose an album photo, delete a saved photo. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppDriver {

	/**
	 * Reads ViewControl's private field by name, so renaming that field breaks every picture check
	 * here.
	 */
	Object control() {
		return ReflectionHelpers.getField(activity.viewcontrol, "bitmapViewControl");
	}

	/**
	 * The unscaled image the editor loaded, used to check sizes and pixels after each load.
	 */
	Bitmap picture() {
		return ((DrawableMain) ReflectionHelpers.getField(control(), "drawableMain")).getOriginImg();
	}

	ViewGroup gallery() {
		return view(R.id.gallery);
	}

	@Test
	public void startShowsTheStartScreen() throws Exception {
		// With one saved PNG present, the gallery must show five cells, the saved one at index 4,
		// which the delete test relies on; start() must leave the file in place.
		File saved = writePng(face(60, 40), new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "1000.png"));
		start();
		assertNotNull(AppKeys.getContext());
		assertEquals("CHOOSE A PHOTO TO START MAKEOVER", ((TextView) view(R.id.button_title_bar)).getText().toString());
		assertEquals("Take a photo", ((TextView) view(R.id.photo)).getText().toString());
		assertEquals("Choose an album photo", ((TextView) view(R.id.album)).getText().toString().replaceAll("\\s+", " ").trim());
		assertEquals(5, gallery().getChildCount());
		assertTrue(((ViewGroup) view(R.id.LinearLayout2)).getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, view(R.id.BottomMenu0).getVisibility());
		assertNotNull(find(view(R.id.BottomMenu0), "NEW PHOTO"));
		assertTrue(saved.exists());
		// the native library is loaded
		Bitmap copy = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		// The call only succeeds if the native library is loaded, and the copy must then match the
		// source pixel for pixel.
		DentistJNI.copyPixels(face(60, 40), copy);
		assertTrue(copy.sameAs(face(60, 40)));
	}

	@Test
	public void pickingAModelOpensItWithItsPoints() {
		start();
		// Child 1 is a built-in model: it must open in the model state, 400 px wide, with eight
		// adjust points.
		gallery().getChildAt(1).performClick();
		settle();
		assertEquals(ViewControl.S_MODEL, activity.viewcontrol.curState);
		assertEquals(View.VISIBLE, view(R.id.BottomMenu2).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.BottomMenu0).getVisibility());
		assertEquals(400, picture().getWidth());
		DrawableAdjustBounds bounds = ReflectionHelpers.getField(control(), "drawableAdjustBounds");
		assertEquals(8, bounds.points.size());
	}

	/** The phone's media store, which turns the camera's file into a media entry for that file. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Every other operation answers empty: no rows, no type, nothing inserted, deleted or
		 * updated.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void aPhotoTakenOpensInTheWizard() throws Exception {
		// Registered under MediaStore.AUTHORITY before start() so the activity's media store calls
		// reach this class.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		start();
		view(R.id.photo).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names where the shot must be written; the test writes its own image to
		// that path later.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		// A cancelled shot must leave the start screen in place.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
		settle();
		assertEquals(ViewControl.S_START, activity.viewcontrol.curState);

		// A 2000x1000 shot is scaled so its width equals defaultMaxPicSize, and the 2:1 ratio puts
		// the height at half that.
		writePng(face(2000, 1000), new File(out.getPath()));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		settle();
		assertEquals(ViewControl.S_ADJUST, activity.viewcontrol.curState);
		assertEquals(PhoneCameraHelper.defaultMaxPicSize, picture().getWidth());
		assertEquals(PhoneCameraHelper.defaultMaxPicSize / 2, picture().getHeight());
	}

	@Test
	public void anAlbumPhotoOpensInTheWizard() throws Exception {
		start();
		view(R.id.album).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		// A result with no data URI must raise the error toast and stay at start.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		settle();
		assertEquals("error getting file", ShadowToast.getTextOfLatestToast());
		assertEquals(ViewControl.S_START, activity.viewcontrol.curState);

		File file = writePng(face(300, 200), new File(activity.getCacheDir(), "album.png"));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		settle();
		assertEquals(ViewControl.S_ADJUST, activity.viewcontrol.curState);
		assertTrue(picture().sameAs(face(300, 200)));
	}

	/** An album app's provider that finds no media row for any of its photos. */
	public static class AlbumProvider extends MediaStoreProvider {
		/**
		 * Returns an empty cursor with the requested columns, so every media lookup finds no row.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
	}

	@Test
	public void anAlbumPhotoWithoutMediaRowIsReadFromItsPathOrFails() throws Exception {
		Robolectric.buildContentProvider(AlbumProvider.class).create("album.example");
		start();
		view(R.id.album).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();

		// No file lies behind this path, so the activity must stay at start.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://album.example/none.png")));
		settle();
		assertEquals(ViewControl.S_START, activity.viewcontrol.curState);
		// no app serves this album: the loading dialog closes again
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos.example/1.png")));
		settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ViewControl.S_START, activity.viewcontrol.curState);

		File file = writePng(face(300, 200), new File(activity.getCacheDir(), "album.png"));
		// The authority followed by the file's absolute path: with no media row, the path part
		// leads to the real file and the wizard opens.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://album.example" + file.getPath())));
		settle();
		assertEquals(ViewControl.S_ADJUST, activity.viewcontrol.curState);
	}

	/** A gallery photo's download waits a moment first: settles until its loading dialog closes. */
	void settleLoading() {
		// At most 20 settles, stopping as soon as the latest dialog is no longer showing.
		for (int i = 0; i < 20 && ShadowDialog.getLatestDialog().isShowing(); i++)
			settle();
	}

	@Test
	public void aGalleryPhotoIsDownloadedUnlessCancelledOrMissing() throws Exception {
		// Both gallery authorities get providers without media rows, so a pick from either must go
		// through the download path.
		for (String authority : new String[] { "com.android.gallery3d.provider", "com.google.android.gallery3d.provider" })
			Robolectric.buildContentProvider(AlbumProvider.class).create(authority);
		start();
		view(R.id.album).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Uri photo = Uri.parse("content://com.android.gallery3d.provider/picasa/item/1");

		// Nothing is registered to read at this URI yet, so the loading dialog must close without
		// opening the wizard.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
		settleLoading();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		File file = writePng(face(300, 200), new File(activity.getCacheDir(), "album.png"));
		// From here on, opening the URI yields the PNG's bytes.
		shadowOf(activity.getContentResolver()).registerInputStream(photo, new FileInputStream(file));
		// cancelled during the short delay before the download
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
		// Cancelling before any settle aborts during the delay, so the download never replaces the
		// start screen.
		ShadowDialog.getLatestDialog().cancel();
		settle();
		assertEquals(ViewControl.S_START, activity.viewcontrol.curState);

		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
		settleLoading();
		assertEquals(ViewControl.S_ADJUST, activity.viewcontrol.curState);
		assertTrue(picture().sameAs(face(300, 200)));
	}

	@Test
	public void aSavedPhotoIsDeletedAfterConfirming() throws Exception {
		File saved = writePng(face(60, 40), new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "1000.png"));
		start();
		View thumb = gallery().getChildAt(4);
		// A down and up 2 px inside the cell's top-right corner hits its close corner, which asks
		// to delete instead of opening the photo.
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			dispatch(thumb, MotionEvent.obtain(t, t, action, thumb.getWidth() - 2, 2, 0));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete this photo?", shadowOf(ask).getMessage().toString());

		// Declining must keep both the cell and the file.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(5, gallery().getChildCount());

		// A lone UP in the corner is enough to ask again; confirming must remove the file and the
		// cell and detach the view.
		dispatch(thumb, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, thumb.getWidth() - 2, 2, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(4, gallery().getChildCount());
		assertFalse(saved.exists());
		assertNull(thumb.getParent());
	}

	@Test
	public void aPhotoAfterADeletedOneOpensAsItself() throws Exception {
		File dir = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
		// Writes 1000.png, 2000.png and 3000.png at widths 220, 240 and 260.
		for (int i = 1; i <= 3; i++)
			writePng(face(200 + 20 * i, 100), new File(dir, i + "000.png"));
		start();
		// Opens a saved photo first so the activity holds one, then returns to the gallery.
		gallery().getChildAt(5).performClick();
		settle();
		activity.onBackPressed();
		View first = gallery().getChildAt(4);
		long t = SystemClock.uptimeMillis();
		dispatch(first, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, first.getWidth() - 2, 2, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		gallery().getChildAt(5).performClick();
		settle();
		// After the cell at index 4 goes, index 5 holds the cell that followed, and it must open
		// the 260-wide image rather than the one index 5 opened before.
		assertTrue(picture().sameAs(face(260, 100)));
	}

	@Test
	public void aClearedGalleryCellRebuildsItsCloseCorner() throws Exception {
		writePng(face(60, 40), new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "1000.png"));
		start();
		ModelImageView thumb = (ModelImageView) gallery().getChildAt(4);
		// After clear(), both a draw and a relayout at double width must rebuild bounds.
		thumb.clear();
		thumb.draw(new Canvas(Bitmap.createBitmap(thumb.getWidth(), thumb.getHeight(), Bitmap.Config.ARGB_8888)));
		assertNotNull(thumb.bounds);
		thumb.clear();
		thumb.layout(0, 0, thumb.getWidth() * 2, thumb.getHeight());
		assertNotNull(thumb.bounds);
	}
}
