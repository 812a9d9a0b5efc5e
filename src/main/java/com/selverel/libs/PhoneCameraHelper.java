/*
 * Starts the camera app with an output file under the app's external Pictures folder. When the
 * result comes back, it decodes that file into a bitmap that getBitmap returns. takePhoto and
 * onActivityResult both derive the file from the activity they are given, so they must be paired
 * through the same one.
 */
package com.selverel.libs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.selverel.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;

/**
 * Takes a photo with the phone's camera app, which writes it to a file this helper picks.
 */
public class PhoneCameraHelper {
	private static final String TAG = "PhoneCameraHelper";
	/**
	 * Drawn from RequestCodes when the class loads, so it differs from codes other helpers take
	 * there.
	 */
	static final int REQUEST_CAMERA = RequestCodes.nextCode();

	/** Largest side of a decoded photo, in pixels. */
	public static int defaultMaxPicSize = 1200;

	Bitmap bitmap = null;

	static File photoFile(Activity act) {
		return new File(act.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera.jpg");
	}

	public void takePhoto(Activity act) {
		File file = photoFile(act);
		// Deleted first so that file.exists() in onActivityResult means this capture wrote it, not
		// an earlier one.
		file.delete();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		act.startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * True if the result is the camera's; then getBitmap has the photo, or null if none came.
	 */
	public boolean onActivityResult(Activity act, int requestCode, int resultCode) {
		if (requestCode != REQUEST_CAMERA)
			return false;
		// Cleared before decoding, so a cancelled or failed capture leaves null rather than the
		// previous photo.
		bitmap = null;
		File file = photoFile(act);
		if (resultCode == Activity.RESULT_OK && file.exists()) {
			try {
				bitmap = BitmapUtils.decodeFile(file.getPath(), Bitmap.Config.ARGB_8888, defaultMaxPicSize);
			} catch (IOException e) {
				Log.e(TAG, "can't read the photo", e);
			}
		}
		return true;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public static Bitmap rotate(Bitmap bmp, int degrees) {
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}
}
