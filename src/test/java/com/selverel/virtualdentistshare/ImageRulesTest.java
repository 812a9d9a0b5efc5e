/*
 * Checks the rules under the editing jobs on small synthetic pictures: decoding within a size
 * bound, saving to Pictures, the camera helper's result handling and rotation, and the DentistJNI
 * effects. mouth() and photo() share one 40x30 frame. The mask covers x 10-29 and y 8-21, and
 * inside it the photo has a light teeth block at x 14-25, y 11-18 on a darker mouth colour, with
 * skin colour outside. The tests probe (20,15) for teeth, (11,9) for mouth but not teeth, and
 * (2,2) for outside.
 */
package com.selverel.virtualdentistshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.selverel.libs.PhoneCameraHelper;
import com.selverel.utils.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: picture decoding and saving, the camera helper, the natives. */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest extends AppDriver {
	static final int W = 40, H = 30;

	/** Mouth mask: the middle 20x14 block; the photo's teeth are a light block inside it. */
	static Bitmap mouth() {
		// ALPHA_8 mask: alpha 255 inside the block and 0 everywhere else.
		Bitmap m = Bitmap.createBitmap(W, H, Bitmap.Config.ALPHA_8);
		for (int y = 8; y < 22; y++)
			for (int x = 10; x < 30; x++)
				m.setPixel(x, y, Color.argb(255, 0, 0, 0));
		return m;
	}

	static Bitmap photo() {
		Bitmap p = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		p.eraseColor(Color.rgb(0xE2, 0xB0, 0x8E));
		for (int y = 8; y < 22; y++)
			for (int x = 10; x < 30; x++)
				p.setPixel(x, y, x >= 14 && x < 26 && y >= 11 && y < 19 ? Color.rgb(0xE8, 0xE0, 0xC8) : Color.rgb(0xB8, 0x40, 0x4E));
		return p;
	}

	static int light(int c) {
		// Brightness as the sum of the three channels, 0 to 765, used only to compare before and
		// after.
		return Color.red(c) + Color.green(c) + Color.blue(c);
	}

	Bitmap out() {
		return Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void decodingKeepsTheAspectWithinTheBound() throws Exception {
		File file = writePng(face(900, 300), new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png"));
		// A 900x300 picture under a bound of 200 is limited by its width: 200 wide and 300*200/900
		// = 66.7 high, rounded to 67.
		Bitmap b = BitmapUtils.decodeFile(file.getPath(), Bitmap.Config.ARGB_8888, 200);
		assertEquals(200, b.getWidth());
		assertEquals(67, b.getHeight());
		// decodeBounds reports the file's own size, not the bounded one.
		assertEquals(900, BitmapUtils.decodeBounds(new BitmapUtils.FileReopenableStream(file)).outWidth);
		// A null path gives null rather than throwing.
		assertNull(BitmapUtils.decodeFile(null, Bitmap.Config.ARGB_8888, 200));
	}

	@Test
	public void savingWritesANewPictureThatDecodesToTheSavedOne() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final File[] saved = new File[2];
		Bitmap pic = face(50, 40);
		// Saves the same bitmap twice under the same prefix. Each listener stores its file through
		// its own n, and the first file is checked for its name and for decoding back to identical
		// pixels.
		for (int i = 0; i < 2; i++) {
			final int n = i;
			BitmapUtils.saveToPictures(act, pic, "Virtual_Destist_", new BitmapUtils.OnSaveCompleteListener() {
				@Override
				public void onSaveComplete(File file) {
					saved[n] = file;
				}
			});
		}
		assertTrue(saved[0].getName().startsWith("Virtual_Destist_") && saved[0].getName().endsWith(".png"));
		assertTrue(BitmapFactory.decodeStream(new FileInputStream(saved[0])).sameAs(pic));
	}

	@Test
	public void theCameraHelperClaimsOnlyItsOwnResults() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		PhoneCameraHelper helper = new PhoneCameraHelper();
		// Request code 1 is not the helper's, so it returns false. Its own REQUEST_CAMERA, read by
		// reflection, is claimed even when cancelled, and then no bitmap is kept.
		assertFalse(helper.onActivityResult(act, 1, Activity.RESULT_OK));
		int code = org.robolectric.util.ReflectionHelpers.getStaticField(PhoneCameraHelper.class, "REQUEST_CAMERA");
		assertTrue(helper.onActivityResult(act, code, Activity.RESULT_CANCELED));
		assertNull(helper.getBitmap());
		// A 90 degree turn swaps 30x20 into 20x30.
		Bitmap turned = PhoneCameraHelper.rotate(face(30, 20), 90);
		assertEquals(20, turned.getWidth());
		assertEquals(30, turned.getHeight());
	}

	@Test
	public void copyAndTheTeethMaskFollowThePicture() {
		Bitmap copy = out();
		DentistJNI.copyPixels(photo(), copy);
		assertTrue(copy.sameAs(photo()));
		assertEquals(photo().getPixel(3, 4), DentistJNI.getPixel(photo(), 3, 4));

		Bitmap teeth = Bitmap.createBitmap(W, H, Bitmap.Config.ALPHA_8);
		Bitmap preview = out();
		preview.eraseColor(Color.RED);
		// At amount 0.5 the teeth mask is full on the light block and zero on the rest of the
		// mouth and outside it. The preview was erased red first, so alpha 0 at (2,2) shows the
		// call wrote the preview there too.
		DentistJNI.getTeethMaskForAmount(photo(), mouth(), teeth, preview, 0.5f);
		assertEquals(255, Color.alpha(teeth.getPixel(20, 15)));
		assertEquals(0, Color.alpha(teeth.getPixel(11, 9)));
		assertEquals(0, Color.alpha(teeth.getPixel(2, 2)));
		assertEquals(0, Color.alpha(preview.getPixel(2, 2)));
	}

	@Test
	public void effectsChangeOnlyTheirAreaAndGrowWithTheAmount() {
		Bitmap teeth = Bitmap.createBitmap(W, H, Bitmap.Config.ALPHA_8);
		DentistJNI.getTeethMaskForAmount(photo(), mouth(), teeth, out(), 0.5f);
		Bitmap[] r = { out(), out(), out() };
		// Amount 0.5 leaves the photo unchanged, while 0.7 and 1 brighten the teeth more and more.
		// Mouth pixels outside the teeth stay as they were.
		DentistJNI.whitenTeeth(photo(), teeth, r[0], 0.5f);
		DentistJNI.whitenTeeth(photo(), teeth, r[1], 0.7f);
		DentistJNI.whitenTeeth(photo(), teeth, r[2], 1f);
		assertTrue(r[0].sameAs(photo()));
		assertTrue(light(r[1].getPixel(20, 15)) > light(photo().getPixel(20, 15)));
		assertTrue(light(r[2].getPixel(20, 15)) > light(r[1].getPixel(20, 15)));
		assertEquals(photo().getPixel(11, 9), r[2].getPixel(11, 9));

		Bitmap gums = out();
		// bleachGums at 0 changes nothing. At 1 it brightens the gum area (11,9) but leaves teeth
		// and skin alone.
		DentistJNI.bleachGums(photo(), mouth(), teeth, gums, 0f);
		assertTrue(gums.sameAs(photo()));
		DentistJNI.bleachGums(photo(), mouth(), teeth, gums, 1f);
		assertTrue(light(gums.getPixel(11, 9)) > light(photo().getPixel(11, 9)));
		assertEquals(photo().getPixel(20, 15), gums.getPixel(20, 15));
		assertEquals(photo().getPixel(2, 2), gums.getPixel(2, 2));

		Bitmap shaped = out();
		// reshapeGums at 0 is a plain copy; at 1 something changes, yet skin outside the mask
		// stays the same.
		DentistJNI.reshapeGums(photo(), mouth(), shaped, 0f);
		assertTrue(shaped.sameAs(photo()));
		DentistJNI.reshapeGums(photo(), mouth(), shaped, 1f);
		assertFalse(shaped.sameAs(photo()));
		assertEquals(photo().getPixel(2, 2), shaped.getPixel(2, 2));

		// in place, as the effects chain
		Bitmap chain = photo().copy(Bitmap.Config.ARGB_8888, true);
		// Source and destination are the same bitmap here; the result must match the separate
		// output r[2].
		DentistJNI.whitenTeeth(chain, teeth, chain, 1f);
		assertTrue(chain.sameAs(r[2]));
	}

	@Test
	public void theBlurSpreadsAnEdge() {
		Bitmap m = mouth();
		// A radius 3 blur of the mask keeps the middle at 255, makes the edge at x=10 partial,
		// gives x=8 some alpha from the block two pixels away, and leaves x=0 at zero.
		DentistJNI.boxBlurNative(m, 3);
		int inside = Color.alpha(m.getPixel(20, 15)), edge = Color.alpha(m.getPixel(10, 15)), out = Color.alpha(m.getPixel(8, 15));
		assertEquals(255, inside);
		assertTrue(edge < 255 && edge > out && out > 0);
		assertEquals(0, Color.alpha(m.getPixel(0, 15)));
	}
}
